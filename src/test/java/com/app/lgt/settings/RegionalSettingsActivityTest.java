/*
 * Tests RegionalSettingsActivity's region and language spinners, its back-button handling, its
 * connection check and the instructions page. setUp seeds pref_domain ".com" and pref_region
 * "International", the values the screen preselects and that back restores after an unchecked
 * change. After a successful connection check, back keeps the new region without a dialog. The
 * connection check is run against a local HTTP server on a free port and against a port with no
 * listener, and its result is read from the text and colour of a TextView.
 */
package com.app.lgt.settings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.ServerSocket;

import stubs.MonitoringServer;

@RunWith(RobolectricTestRunner.class)
public class RegionalSettingsActivityTest {
    /**
     * Assigned in setUp before each test and read by every assertion on stored values.
     */
    private SharedPreferences settings;

    @Before
    public void setUp() {
        settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() makes the seeded values visible to the activity's onCreate; setUp is also
        // called mid-test to reseed them.
        settings.edit().putString("pref_domain", ".com").putString("pref_region", "International").commit();
    }

    /**
     * Asserts that the seeded region is preselected, then selects the item equal to the given
     * name. An unknown name leaves "International" selected.
     */
    private ActivityController<RegionalSettingsActivity> openAndPick(String region) {
        ActivityController<RegionalSettingsActivity> controller = Robolectric.buildActivity(RegionalSettingsActivity.class).setup();
        RegionalSettingsActivity activity = controller.get();
        shadowOf(getMainLooper()).idle();
        Spinner regions = activity.findViewById(R.id.region_spinner);
        assertEquals("International", regions.getSelectedItem());
        for (int i = 0; i < regions.getCount(); i++) {
            if (regions.getItemAtPosition(i).equals(region))
                regions.setSelection(i);
        }
        // The selection listener that writes region and domain runs only when the looper is idled.
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    @Test
    public void regionPickWritesRegionAndDomain() {
        openAndPick("Russia");
        assertEquals("Russia", settings.getString("pref_region", ""));
        assertEquals(".ru", settings.getString("pref_domain", ""));
    }

    @Test
    public void languagePickRecreatesTheScreenInThatLanguage() {
        ActivityController<RegionalSettingsActivity> controller = Robolectric.buildActivity(RegionalSettingsActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        ((Spinner) controller.get().findViewById(R.id.lang_spinner)).setSelection(1);
        shadowOf(getMainLooper()).idle();
        // After the language change, controller.get() returns the recreated activity, whose
        // spinner must still show position 1 and whose toolbar title must be translated.
        RegionalSettingsActivity recreated = controller.get();
        assertEquals("2", settings.getString("pref_language", ""));
        assertEquals(1, ((Spinner) recreated.findViewById(R.id.lang_spinner)).getSelectedItemPosition());
        assertEquals("Язык и регион", ((Toolbar) recreated.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void backAfterUncheckedChangeAsksAndCancelRestores() {
        // Picking a region without a connection check is the unchecked change that makes back ask
        // first.
        RegionalSettingsActivity activity = openAndPick("Russia").get();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.lang_region_alert_dialog_message), shadowOf(dialog).getMessage().toString());
        // The negative button puts back the seeded domain and region and still closes the screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(".com", settings.getString("pref_domain", ""));
        assertEquals("International", settings.getString("pref_region", ""));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterRegionThenLanguagePickRestoresTheFirstStartValues() {
        ActivityController<RegionalSettingsActivity> controller = openAndPick("Russia");
        ((Spinner) controller.get().findViewById(R.id.lang_spinner)).setSelection(1);
        shadowOf(getMainLooper()).idle();
        // The region spinner keeps "Russia" across recreation, yet back must restore the values
        // from before the first pick, not those at recreation time.
        RegionalSettingsActivity recreated = controller.get();
        assertEquals("Russia", ((Spinner) recreated.findViewById(R.id.region_spinner)).getSelectedItem());
        recreated.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(".com", settings.getString("pref_domain", ""));
        assertEquals("International", settings.getString("pref_region", ""));
        assertTrue(recreated.isFinishing());
    }

    /**
     * The result view is found before the click; the button stays disabled while the check runs.
     * The loop polls up to 1000 times with 10 ms sleeps, about 10 seconds: sleeping gives the
     * background check time, and idling runs its main-thread callback. If the button never comes
     * back, the view is returned anyway and the caller's text assertion fails.
     */
    private TextView checkConnection(RegionalSettingsActivity activity) throws InterruptedException {
        TextView result = activity.findViewById(R.id.connection_result_text);
        activity.findViewById(R.id.button_check_connection).performClick();
        for (int i = 0; i < 1000 && !activity.findViewById(R.id.button_check_connection).isEnabled(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        return result;
    }

    @Test
    public void checkConnectionReportsServerState() throws Exception {
        // Port 0 lets the system choose a free port, read back through getPort(). pref_server is
        // written before the activity opens.
        MonitoringServer server = new MonitoringServer(0);
        settings.edit().putString("pref_server", "http://127.0.0.1:" + server.getPort()).commit();
        RegionalSettingsActivity activity = openAndPick("Russia").get();
        TextView result = checkConnection(activity);
        assertEquals("Server is available", result.getText().toString());
        assertEquals(Color.GREEN, result.getCurrentTextColor());
        // The server is stopped after the check. Back then closes without a dialog because this
        // change was checked.
        server.stop();
        activity.onBackPressed();
        // A checked change leaves without the dialog, the region saved.
        assertTrue(activity.isFinishing());
        assertEquals("Russia", settings.getString("pref_region", ""));

        // Reseeds domain and region so the second half starts from the same values.
        setUp();
        int closedPort;
        // Opens a socket on a free port only to learn its number and closes it at once, so nothing
        // from this test listens there and the check fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        settings.edit().putString("pref_server", "http://127.0.0.1:" + closedPort).commit();
        result = checkConnection(openAndPick("Russia").get());
        assertEquals("Server is not available", result.getText().toString());
        assertEquals(Color.RED, result.getCurrentTextColor());
    }

    @Test
    public void instructionsShowTheirPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_Instructions.class)
                .putExtra("page", "file:///android_asset/instructions_a8.html");
        Activity_Instructions activity = Robolectric.buildActivity(Activity_Instructions.class, intent).setup().get();
        // The page URL from the "page" extra must be the last one loaded by the WebView, which is
        // the first child of the activity's content frame.
        android.webkit.WebView webView = (android.webkit.WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/instructions_a8.html", shadowOf(webView).getLastLoadedUrl());
    }
}
