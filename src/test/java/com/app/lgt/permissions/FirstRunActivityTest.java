/*
 * Drives FirstRunActivity through each screen chosen by the "flag" intent extra: the welcome text
 * with its language spinner, the country picker, the four-step settings wizard and the privacy
 * policy, plus the static startForResult launcher. Each test opens the activity through open() and
 * then clicks views, answers dialogs and presses back. It then checks visible text, finishing
 * state, loaded WebView URLs and the values written to the default SharedPreferences. Those
 * preferences are the state the tests share with the activity, and a test may launch the activity
 * more than once against them.
 */
package com.app.lgt.permissions;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.lib.customtools.Country;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FirstRunActivityTest {

    /**
     * A null flag leaves the extra out, so the activity picks its own default screen, which the
     * first test shows to be the welcome screen. setup() takes the activity through create, start
     * and resume before any view is read.
     */
    private static ActivityController<FirstRunActivity> open(Integer flag) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirstRunActivity.class);
        if (flag != null)
            intent.putExtra("flag", flag);
        ActivityController<FirstRunActivity> controller = Robolectric.buildActivity(FirstRunActivity.class, intent).setup();
        // Robolectric's main looper is paused by default, so work the activity posted during setup
        // runs only when it is idled here.
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    /**
     * The default preferences of the test application, the same store every assertion below reads
     * the activity's choices from.
     */
    private static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView, and
     * NullPointerException if no view has that id.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The language spinner position is zero-based while the stored value is not: picking position
     * 1 must save "2".
     */
    @Test
    public void welcomeScreenShowsMessageAndLanguagePickTranslatesIt() {
        ActivityController<FirstRunActivity> controller = open(null);
        FirstRunActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lang1_layout).getVisibility());
        String description = text(activity, R.id.description);
        assertTrue(description.contains("Tracker records your travels by GPS and shows them on vendor.com."));
        assertTrue(description.contains("points and photos are sent to vendor.com"));
        assertEquals("Agree", text(activity, R.id.agree_button));

        ((Spinner) activity.findViewById(R.id.lang1_spinner)).setSelection(1);
        // The selection callback and the recreation it triggers run only when the looper is
        // drained, so the preference and the translated text are checked after this.
        shadowOf(getMainLooper()).idle();
        assertEquals("2", settings().getString("pref_language", ""));
        // The pick recreates the activity in the new language.
        assertTrue(text(controller.get(), R.id.description).startsWith("Трекер записывает ваши поездки"));

        // controller.get() is read again because recreation replaced the instance. Clicking
        // through the old activity variable would act on the destroyed one.
        controller.get().findViewById(R.id.agree_button).performClick();
        assertTrue(controller.get().isFinishing());
    }

    /**
     * The scan has no break, so the last item with that code is selected. If no item matches, the
     * selection is left as it was and the final preference check fails.
     */
    private static void pickCountryAndPressReady(String code) {
        FirstRunActivity activity = open(FirstRunActivity.FLAG_COUNTRY_SCREEN).get();
        Spinner countries = activity.findViewById(R.id.country_spinner);
        for (int i = 0; i < countries.getCount(); i++) {
            if (((Country) countries.getItemAtPosition(i)).getCode().equals(code))
                countries.setSelection(i);
        }
        Button ready = activity.findViewById(R.id.agree_button);
        assertEquals("Ready", ready.getText().toString());
        ready.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(code, settings().getString("pref_country", ""));
    }

    /**
     * The helper runs twice in one test, so the second launch starts with the values the first one
     * saved and must overwrite the domain: RU gives ".ru", DE gives ".com".
     */
    @Test
    public void countryScreenReadySavesCountryAndItsDomain() {
        pickCountryAndPressReady("RU");
        assertEquals(".ru", settings().getString("pref_domain", ""));
        // The language value is checked here although no language was picked on the country
        // screen.
        assertEquals("1", settings().getString("pref_language", ""));
        pickCountryAndPressReady("DE");
        assertEquals(".com", settings().getString("pref_domain", ""));
    }

    @Test
    public void countryScreenBackAsksAndQuitCloses() {
        FirstRunActivity activity = open(FirstRunActivity.FLAG_COUNTRY_SCREEN).get();
        // Without a stored country the system locale's country (US) is preselected.
        assertEquals("US", ((Country) ((Spinner) activity.findViewById(R.id.country_spinner)).getSelectedItem()).getCode());
        // The dialog text names English and United States because nothing is stored yet and the
        // test locale supplies both.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save language English and country United States?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Drains the looper so the effects of the neutral button, the stored flag and the finish,
        // are in place before they are checked.
        shadowOf(getMainLooper()).idle();
        assertTrue(settings().getBoolean("select_country_dialog", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsWizardRefusesNextUntilStepIsDoneThenReachesTheEnd() {
        // Granted before launch, so the activity finds the background-location permission already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        FirstRunActivity activity = open(FirstRunActivity.FLAG_SETTINGS_SCREEN).get();
        ShadowActivity shadow = shadowOf(activity);
        Button next = activity.findViewById(R.id.agree_button);
        assertEquals("Step 1 of 4", text(activity, R.id.step_title));

        // Pressing next before the step's own button shows a dialog and leaves the wizard on step
        // 1.
        next.performClick();
        assertEquals("First press the button of this step.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals("Step 1 of 4", text(activity, R.id.step_title));

        // One button per step, in order. Each click must start an activity for result, and a
        // RESULT_CANCELED reply with no data is enough for next to advance. Four rounds move
        // through steps 1 to 4 and reach the closing screen.
        int[] buttons = {R.id.set_button, R.id.set1_button, R.id.set2_button, R.id.set3_button};
        for (int step = 0; step < buttons.length; step++) {
            activity.findViewById(buttons[step]).performClick();
            // If the click started nothing, this returns null and reading intent throws, so the
            // test fails at the step that did not launch.
            Intent started = shadow.getNextStartedActivityForResult().intent;
            shadow.receiveResult(started, Activity.RESULT_CANCELED, null);
            next.performClick();
        }
        assertEquals("Complete", next.getText().toString());
        assertTrue(text(activity, R.id.description).startsWith("All set"));
        next.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void policyReadyAsksWhenUntickedAndSavesWhenTicked() {
        FirstRunActivity activity = open(FirstRunActivity.FLAG_POLICY).get();
        WebView webView = activity.findViewById(R.id.webview);
        // With the default English locale and no stored country, the English policy page is
        // loaded.
        assertEquals("file:///android_asset/en_est_policy.html", shadowOf(webView).getLastLoadedUrl());
        activity.findViewById(R.id.agree_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You have not accepted the privacy policy. Leave anyway?", shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());

        ((CheckBox) activity.findViewById(R.id.check_policy)).setChecked(true);
        // The first dialog is left open; this click goes to the activity's own button again, now
        // with the box ticked.
        activity.findViewById(R.id.agree_button).performClick();
        assertTrue(settings().getBoolean("privacy_policy", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "ru")
    public void russianSystemPicksRussianAndBelarusPicksTheRussiaPolicy() {
        // commit() writes synchronously, so the country is stored before onCreate reads it. The
        // lowercase "by" still selects the Russian policy page.
        settings().edit().putString("pref_country", "by").commit();
        FirstRunActivity activity = open(FirstRunActivity.FLAG_POLICY).get();
        assertEquals("Политика конфиденциальности", text(activity, R.id.header));
        assertEquals("file:///android_asset/ru_policy.html", shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void startForResultOpensTheRequestedScreen() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        FirstRunActivity.startForResult(caller, FirstRunActivity.FLAG_POLICY, 7);
        // Advances the paused looper's clock by 100 ms, so a start posted with a delay up to that
        // long also runs before the caller's started activities are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(FirstRunActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(FirstRunActivity.FLAG_POLICY, started.intent.getIntExtra("flag", -1));
        // The request code passed to startForResult reaches the started intent unchanged.
        assertEquals(7, started.requestCode);
    }
}
