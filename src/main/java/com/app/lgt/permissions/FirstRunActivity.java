/*
 * Runs one of several first-run screens, chosen by an int "flag" extra: a language and country
 * picker, a welcome text with a language spinner, a privacy-policy viewer with an acceptance
 * checkbox, or a stepwise wizard that sends the user to system settings screens and a
 * background-location request. The wizard keeps its progress in setupStep, maxStepSize,
 * isAgreeButton, lastStepAgree and allSet. The step renderers, the result launchers and the Next
 * and Back handlers all read and change these fields. Choices are written to the default
 * SharedPreferences with commit(). Callers start the screen through startForResult so the result
 * returns with their request code.
 */
package com.app.lgt.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.AlignmentSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.app.ActivityCompat;
import androidx.core.os.ConfigurationCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.app.LiveGPSTracker.databinding.FirstRunActivityLayoutBinding;
import com.app.lgt.settings.Activity_Instructions;
import com.app.lgtlogin.DeviceViewModel;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.Country;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FirstRunActivity extends AppCompatActivity {
    /**
     * Log tag taken from the runtime class name, so a subclass would log under its own name.
     */
    private final String Tag = getClass().getName();
    private SharedPreferences settings;
    private DeviceViewModel viewModel;

    private AppCompatSpinner langSpinner, countrySpinner;
    private TextView header, descripton;
    private CheckBox policyCheck;
    private WebView webView;
    private Button agreeButton, manualButton;
    private ProgressBar progressBar;
    private ScrollView countryLayout;

    public static final int FLAG_COUNTRY_SCREEN = 0;
    public static final int FLAG_FIRST_SCREEN = 1;
    public static final int FLAG_SETTINGS_SCREEN = 2;
    public static final int FLAG_POLICY = 3;
    /**
     * Gap in pixels between each bullet and its text in the welcome list.
     */
    private int gapWidthPx = 40;
    /**
     * Stays FIRST_SCREEN only when the intent has no extras at all; if extras exist without a
     * "flag" key, getInt returns 0, which selects the country screen.
     */
    private int flag = FLAG_FIRST_SCREEN;
    /**
     * Is false only while setLangSpinner installs the adapter and first selection; the spinner
     * listener ignores selections while it is false.
     */
    private boolean isLangSelected = false;
    /**
     * Value returned by Commons.initLocale; it is used as a 1-based index into the language list,
     * so 1 selects spinner item 0.
     */
    private int langType;
    private ArrayAdapter<String> langAdapter;

    /**
     * 1-based index of the wizard step now shown; it goes above maxStepSize once the finish screen
     * is reached.
     */
    private int setupStep = 1;
    /**
     * Total shown in the "step x of y" title; onCreate lowers it to 4 depending on API level and
     * permission state.
     */
    private int maxStepSize = 5;
    /**
     * Step at which Next was last unlocked; Next stays allowed on any step not beyond it, so
     * returning to an already done step does not ask for its action again.
     */
    private int lastStepAgree = 0;

    /**
     * Stays true unless a settings screen could not be opened; finishStep picks the success or the
     * error text from it.
     */
    private boolean allSet = true;

    private FirstRunActivityLayoutBinding binding;
    /**
     * True once the current step's action has returned; Next sets it back to false each time it
     * moves to a step within range.
     */
    private boolean isAgreeButton;

    /**
     * Posts the launch to the calling thread's Looper 100 ms later, so it must be called on a
     * thread that has one, such as the main thread. The result reaches the activity's
     * onActivityResult with requestCode, and the screen opens with a fade-in/fade-out pair.
     */
    public static void startForResult(Activity activity, int flag, int requestCode) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, FirstRunActivity.class);
                intent.putExtra("flag", flag);
                Bundle options = ActivityOptions.makeCustomAnimation(activity, android.R.anim.fade_in, android.R.anim.fade_out).toBundle();
                activity.startActivityForResult(intent, requestCode, options);
            }
        }, 100);
    }

    /**
     * Same delayed launch, started from a Fragment so the result is delivered to that fragment;
     * the context is read when the runnable runs, not when it is posted.
     */
    public static void startForResult(Fragment activity, int flag, int requestCode) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity.getContext(), FirstRunActivity.class);
                intent.putExtra("flag", flag);
                Bundle options = ActivityOptions.makeCustomAnimation(activity.getContext(), android.R.anim.fade_in, android.R.anim.fade_out).toBundle();
                activity.startActivityForResult(intent, requestCode, options);
            }
        }, 100);
    }

    /**
     * Wraps the base context so resources load in the language chosen through Commons; SplitCompat
     * then lets the activity use code and resources from feature modules installed on demand.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    /**
     * On the country screen, Back does not leave at once. A dialog names the selected language and
     * country: Apply saves them like Ready does, Edit only closes the dialog, and Quit sets
     * "select_country_dialog" and finishes without saving. On other screens Back first steps back
     * through the policy WebView's history.
     */
    @Override
    public void onBackPressed() {
        if (flag == FLAG_COUNTRY_SCREEN) {
            new AlertDialog.Builder(this)
                    .setTitle(com.lgt.updater.R.string.warning_title)
                    .setMessage(getString(R.string.setcountry_message, langSpinner != null ? langSpinner.getSelectedItem() : "", countrySpinner != null ? ((Country) countrySpinner.getSelectedItem()).getCountry() : ""))
                    .setPositiveButton(R.string.apply, (dialog, which) -> {
                        // The language is stored as a 1-based string, so spinner position 0 is
                        // saved as "1".
                        settings.edit().putString("pref_language", String.valueOf(langSpinner.getSelectedItemPosition() + 1)).commit();
                        settings.edit().putString("pref_country", ((Country) countrySpinner.getAdapter().getItem(countrySpinner.getSelectedItemPosition())).getCode()).commit();
                        finish();
                    })
                    .setNegativeButton(R.string.edit_button, null)
                    .setNeutralButton(R.string.quit_button, (dialog, which) -> {
                        settings.edit().putBoolean("select_country_dialog", true).commit();
                        finish();
                    })
                    .show();
        } else if (webView != null && webView.getVisibility() == View.VISIBLE && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Any finished step action lands here. Example: after unlocking step 3 (lastStepAgree = 3),
     * Back to step 2 and Next again returns to step 3 with isAgreeButton false, but 3 > 3 fails,
     * so Next still moves on to step 4.
     */
    private void setAgreeButtonEnabled() {
        isAgreeButton = true;
        lastStepAgree = setupStep;
    }

    /**
     * When no activity can handle a step's settings intent, the wizard records the failure,
     * unlocks Next and moves on to the next step, as Next does.
     */
    private void onSettingsScreenFailed() {
        allSet = false;
        setAgreeButtonEnabled();
        showAlert(getString(R.string.no_settings));
        agreeButton.performClick();
    }

    /**
     * Every launcher unlocks Next whatever result code the settings screen returns. They are
     * created as field initializers because the Activity Result API requires registration before
     * the activity is started.
     */
    private final ActivityResultLauncher<Intent> setup3Launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        setAgreeButtonEnabled();
    });

    private final ActivityResultLauncher<Intent> setup2Launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        setAgreeButtonEnabled();
    });

    private final ActivityResultLauncher<Intent> setup1Launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        setAgreeButtonEnabled();
    });

    private final ActivityResultLauncher<Intent> setupLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        setAgreeButtonEnabled();
    });

    /**
     * Hides all five step panels; each caller then shows the one panel it needs.
     */
    private void hideAllSteps() {
        binding.settingsLayout.setVisibility(View.GONE);
        binding.settings1Layout.setVisibility(View.GONE);
        binding.settings2Layout.setVisibility(View.GONE);
        binding.settings3Layout.setVisibility(View.GONE);
        binding.settings4Layout.setVisibility(View.GONE);
    }

    /**
     * Battery-optimization step; isShowStep toggles its panel. Back is made invisible because
     * there is no earlier step. The description must hold at least one "\n\n": the bold,
     * accent-coloured span runs from the first "\n\n" to the start of the last one. For
     * "A\n\nB\n\nC" that is "\n\nB". Without "\n\n", indexOf gives -1 and setSpan throws.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setSetup1(boolean isShowStep) {
        binding.settingsLayout.setVisibility(isShowStep ? View.VISIBLE : View.GONE);
        descripton.setVisibility(View.VISIBLE);
        descripton.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        binding.stepTitle.setText(getString(R.string.step_text, setupStep, maxStepSize));
        binding.stepTitle.setVisibility(View.VISIBLE);
        binding.setTitle.setText(R.string.battery_use);
        String s = getString(R.string.battery_use_desc, getString(com.lib.logger.R.string.app_name));
        SpannableString ss = new SpannableString(s);
        ss.setSpan(new StyleSpan(Typeface.BOLD), s.indexOf("\n\n"), s.lastIndexOf("\n\n"), 0);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), s.indexOf("\n\n"), s.lastIndexOf("\n\n"), 0);
        binding.setDesc.setText(ss);
        manualButton.setVisibility(View.INVISIBLE);
    }

    /**
     * App-optimization step. Its text and target depend on API level: above Q (API 30 and up) it
     * opens this package's app details screen, below that the general settings screen. Back
     * becomes visible from this step on.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setSetup2() {
        binding.settingsLayout.setVisibility(View.GONE);
        binding.settings1Layout.setVisibility(View.VISIBLE);
        manualButton.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            String s = getString(R.string.optimize_use_desc);
            SpannableString ss = new SpannableString(s);
            ss.setSpan(new StyleSpan(Typeface.BOLD), s.indexOf("\n\n"), s.lastIndexOf("\n\n"), 0);
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), s.indexOf("\n\n"), s.lastIndexOf("\n\n"), 0);
            binding.set1Title.setText(R.string.optimize_use);
            binding.set1Desc.setText(ss);
        } else {
            String s = getString(R.string.optimize_use_desc_8);
            SpannableString ss = new SpannableString(s);
            ss.setSpan(new StyleSpan(Typeface.BOLD), s.indexOf("\n\n"), s.lastIndexOf("\n\n"), 0);
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), s.indexOf("\n\n"), s.lastIndexOf("\n\n"), 0);
            binding.set1Title.setText(R.string.optimize_use_8);
            binding.set1Desc.setText(ss);
        }
        // The launcher's callback unlocks Next when the user returns. If no activity can take the
        // intent, launch throws, and onSettingsScreenFailed records the failure and moves on.
        binding.set1Button.setOnClickListener(v -> {
            Intent intent = null;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", this.getPackageName(), null));
            } else
                intent = new Intent(Settings.ACTION_SETTINGS);
            try {
                setup1Launcher.launch(intent);
            } catch (Exception e) {
                onSettingsScreenFailed();
            }
        });
    }

    /**
     * Background-data step; it opens the system screen for this package's background data
     * restrictions and uses the same failure path as the other steps.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setSetup3() {
        binding.settings1Layout.setVisibility(View.GONE);
        binding.settings2Layout.setVisibility(View.VISIBLE);
        binding.set2Title.setText(R.string.background_use);
        String s = getString(R.string.background_use_desc);
        SpannableString ss = new SpannableString(s);
        ss.setSpan(new StyleSpan(Typeface.BOLD), s.indexOf("\n\n"), s.lastIndexOf("\n\n"), 0);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), s.indexOf("\n\n"), s.lastIndexOf("\n\n"), 0);
        binding.set2Desc.setText(ss);
        binding.set2Button.setOnClickListener(v -> {
            Intent intent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            try {
                setup2Launcher.launch(intent);
            } catch (Exception e) {
                onSettingsScreenFailed();
            }
        });
    }

    /**
     * On API 30 and up, shows the permission step, which opens this package's app details screen.
     * Below API 30 it renders the background-location step instead. On those versions that step
     * goes straight to the finish screen, so there step 4 ends the wizard.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setSetup4() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            binding.settings2Layout.setVisibility(View.GONE);
            binding.settings3Layout.setVisibility(View.VISIBLE);
            binding.set3Title.setText(R.string.permission_use);
            String s = getString(R.string.permission_use_desc);
            SpannableString ss = new SpannableString(s);
            ss.setSpan(new StyleSpan(Typeface.BOLD), s.indexOf("\n\n"), s.lastIndexOf("\n\n"), 0);
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), s.indexOf("\n\n"), s.lastIndexOf("\n\n"), 0);
            binding.set3Desc.setText(ss);
            binding.set3Button.setOnClickListener(v -> {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                try {
                    setup3Launcher.launch(intent);
                } catch (Exception e) {
                    onSettingsScreenFailed();
                }
            });
        } else {
            setSetup5();
        }
    }

    /**
     * Shown only on API 30 and up while background location is not granted. Otherwise it replaces
     * the wizard with the finish screen at once, so this step counts only while the permission is
     * missing.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void setSetup5() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && !CustomTools.check_permission(FirstRunActivity.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            binding.settings3Layout.setVisibility(View.GONE);
            binding.settings4Layout.setVisibility(View.VISIBLE);
            binding.set4Title.setText(R.string.permission_bg_use);
            String s = getString(R.string.permission_bg_use_desc);
            SpannableString ss = new SpannableString(s);
            ss.setSpan(new StyleSpan(Typeface.BOLD), s.indexOf("\n\n"), s.lastIndexOf("\n\n"), 0);
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), s.indexOf("\n\n"), s.lastIndexOf("\n\n"), 0);
            binding.set4Desc.setText(ss);
            binding.set4Button.setOnClickListener(v -> {
                // The answer arrives in onRequestPermissionsResult; the request code 5001 is not
                // checked there.
                ActivityCompat.requestPermissions(
                        FirstRunActivity.this,
                        new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        5001);
            });
        } else {
            finishStep();
        }
    }

    /**
     * Any permission result unlocks Next, for any request code, whether granted or denied, so the
     * user can continue after refusing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        setAgreeButtonEnabled();
    }

    /**
     * Replaces the steps with a closing message and changes the main button to Complete, which now
     * just finishes. The text before the first "\n\n" becomes a bold, white, double-size, centred
     * heading, but only on success. On the error path the plain string is shown, and Back is
     * turned into a button that opens the general settings. Both texts must hold "\n\n" because
     * the spans are built before the choice.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void finishStep() {
        hideAllSteps();
        String s = allSet ? getString(R.string.congratulation) : getString(R.string.set_error);
        SpannableString ss = new SpannableString(s);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, s.indexOf("\n\n"), 0);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(com.lgt.updater.R.color.colorWhite)), 0, s.indexOf("\n\n"), 0);
        ss.setSpan(new RelativeSizeSpan(2f), 0, s.indexOf("\n\n"), 0);
        ss.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, s.indexOf("\n\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        descripton.setText(allSet ? ss : s);
        descripton.setVisibility(View.VISIBLE);
        manualButton.setVisibility(View.GONE);
        if (!allSet) {
            manualButton.setVisibility(View.VISIBLE);
            manualButton.setText(R.string.map_settings_go_text);
            // This takes over Back's listener, so Back no longer moves between steps once the
            // finish screen is reached.
            manualButton.setOnClickListener(v -> {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                try {
                    setup1Launcher.launch(intent);
                } catch (Exception e) {
                    showAlert(getString(R.string.no_settings));
                    setAgreeButtonEnabled();
                }
            });
        }
        agreeButton.setText(R.string.complete_button);
        agreeButton.setOnClickListener(v -> {
            finish();
        });
    }

    /**
     * Warning dialog with a single OK button that only closes it.
     */
    private void showAlert(String s) {
        new MaterialAlertDialogBuilder(FirstRunActivity.this)
                .setTitle(com.lgt.updater.R.string.warning_title)
                .setMessage(s)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * The order matters. initLocale runs before inflating so langType is known to the spinners.
     * The views are looked up only after setContentView. The flag is read before any mode-specific
     * wiring. Some ids come from other modules' R classes because the layout includes their views.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        langType = Commons.initLocale(this);

        setContentView((binding = FirstRunActivityLayoutBinding.inflate(getLayoutInflater())).getRoot());

        settings = PreferenceManager.getDefaultSharedPreferences(this);
        descripton = findViewById(R.id.description);
        header = findViewById(com.lgt.updater.R.id.header);
        agreeButton = findViewById(R.id.agree_button);
        manualButton = findViewById(R.id.manual_button);
        webView = findViewById(com.lgt.updater.R.id.webview);
        policyCheck = findViewById(R.id.check_policy);
        progressBar = findViewById(com.vk.sdk.api.R.id.progress);
        countryLayout = findViewById(R.id.country_lang_layout);

        descripton.setText(getString(R.string.first_run_dialog_message, WebApi.getMonitoringPlatformName(this)));

        // The extra replaces the default; an extras bundle without "flag" yields 0, the country
        // screen.
        if (getIntent() != null && getIntent().getExtras() != null) {
            flag = getIntent().getExtras().getInt("flag");
        }

        // Each of the two modes uses its own language spinner; in the policy and settings modes
        // langSpinner stays null, so every later language step is skipped.
        if (flag == FLAG_COUNTRY_SCREEN) {
            langSpinner = findViewById(R.id.lang_spinner);
        } else if (flag == FLAG_FIRST_SCREEN) {
            langSpinner = findViewById(R.id.lang1_spinner);
            RelativeLayout langLayout = findViewById(R.id.lang1_layout);
            langLayout.setVisibility(View.VISIBLE);
        }
        countrySpinner = findViewById(R.id.country_spinner);


        // Default handler for the main button in each mode; the settings wizard replaces it
        // further down.
        agreeButton.setOnClickListener((v) -> {
            if (flag == FLAG_COUNTRY_SCREEN) {
                // Saves the language as a 1-based string, then the selected country. The domain
                // preference follows from the country code: "ru" (any case) gives ".ru", every
                // other code gives ".com". With no country adapter, "ru" and ".ru" are written.
                settings.edit().putString("pref_language", String.valueOf(langSpinner.getSelectedItemPosition() + 1)).commit();
                if (countrySpinner != null && countrySpinner.getAdapter() != null) {
                    String countryCode = ((Country) countrySpinner.getAdapter().getItem(countrySpinner.getSelectedItemPosition())).getCode();
                    SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = shared.edit();
                    editor.putString("pref_country", countryCode).commit();
                    if (countryCode.equalsIgnoreCase("ru"))
                        editor.putString("pref_domain", ".ru").commit();
                    else
                        editor.putString("pref_domain", ".com").commit();
                } else {
                    settings.edit().putString("pref_country", "ru").commit();
                    settings.edit().putString("pref_domain", ".ru").commit();
                }

                finish();
            } else if (flag == FLAG_FIRST_SCREEN) {
                finish();
            } else if (flag == FLAG_POLICY) {
                // Acceptance is stored before the check. Leaving it unchecked opens a confirmation
                // whose agree button finishes with "privacy_policy" still false, and whose cancel
                // keeps the screen open.
                settings.edit().putBoolean("privacy_policy", policyCheck.isChecked()).commit();
                if (!policyCheck.isChecked()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle(com.lgt.updater.R.string.warning_title);
                    alertDialog.setMessage(R.string.policy_dialog_message);
                    alertDialog.setPositiveButton(getString(R.string.agree_button), (dialog, which) -> {
                        finish();
                    });
                    alertDialog.setNegativeButton(getString(com.lgt.updater.R.string.cancel), (dialog, which) -> {
                    });
                    alertDialog.show();
                } else finish();
            } else {
                finish();
            }
        });

        // Mode-specific setup of the texts and controls.
        if (flag == FLAG_COUNTRY_SCREEN) {
            descripton.setVisibility(View.GONE);
            countryLayout.setVisibility(View.VISIBLE);
            setLangSpinner(savedInstanceState);
            // Passing null makes setCountry build the full country list from the platform's ISO
            // country codes.
            setCountry(null);
        } else if (flag == FLAG_FIRST_SCREEN) {
            // The welcome text is formatted with the monitoring platform's name, and three bullet
            // items are appended after it.
            String d = getString(R.string.first_run_message, WebApi.getMonitoringPlatformName(this));

            SpannableStringBuilder ss = new SpannableStringBuilder(d);

            String str1 = getString(R.string.first_run_bul1);
            SpannableString ss1 = new SpannableString(str1);

            String str2 = getString(R.string.first_run_bul2, WebApi.getMonitoringPlatformName(FirstRunActivity.this));
            SpannableString ss2 = new SpannableString(str2);

            String str3 = getString(R.string.first_run_bul3, WebApi.getMonitoringPlatformName(FirstRunActivity.this));
            SpannableString ss3 = new SpannableString(str3);

            // Highlight every occurrence of the app name
            String key = getString(com.lib.logger.R.string.app_name);
            // Colours each occurrence of the app name. Example: with key "App" in "App x App", the
            // first pass colours 0–3, the search resumes at 3 and finds 6, colours 6–9, and the
            // next search returns -1. begin always moves past the last match, so a match is never
            // coloured twice.
            int i = ss.toString().indexOf(key, 0);
            int begin = 0;
            while (i != -1) {
                begin = ss.toString().indexOf(key, begin);
                int end = begin + key.length();
                ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                begin = end;
                i = ss.toString().indexOf(key, begin);
            }

            // The two characters right after the last "\n\n" are drawn as the attention icon, so
            // the text must have at least two characters after it.
            int lastLn = ss.toString().lastIndexOf("\n\n");

            ss.setSpan(new ImageSpan(this, R.drawable.ic_attention), lastLn + 2, lastLn + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The BulletSpan constructor that takes a bullet radius (10 px here) exists only from
            // API 28; older versions get the default bullet size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ss1.setSpan(new BulletSpan(gapWidthPx, getResources().getColor(R.color.colorAccent), 10), 0, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss2.setSpan(new BulletSpan(gapWidthPx, getResources().getColor(R.color.colorAccent), 10), 0, ss2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss3.setSpan(new BulletSpan(gapWidthPx, getResources().getColor(R.color.colorAccent), 10), 0, ss3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                ss1.setSpan(new BulletSpan(gapWidthPx, getResources().getColor(R.color.colorAccent)), 0, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss2.setSpan(new BulletSpan(gapWidthPx, getResources().getColor(R.color.colorAccent)), 0, ss2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss3.setSpan(new BulletSpan(gapWidthPx, getResources().getColor(R.color.colorAccent)), 0, ss3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            ss.append("\n\n");
            ss.append(ss1);
            ss.append(ss2);
            ss.append(ss3);

            setLangSpinner(savedInstanceState);
            descripton.setText(ss);
            // LinkMovementMethod makes any clickable spans in the text respond to taps.
            descripton.setMovementMethod(LinkMovementMethod.getInstance());
        } else if (flag == FLAG_POLICY) {
            // The policy page is a local asset chosen by UI language ("ru" or not) and the stored
            // country. "ru" and "by" pick one file, any other country the other. With no stored
            // country, the system locale's country is used.
            header.setText(R.string.policy_title);
            header.setTextSize(16);
            webView.setVisibility(View.VISIBLE);
            webView.setBackgroundColor(getResources().getColor(com.lgt.updater.R.color.colorScreenSubCard));
            progressBar.setVisibility(View.VISIBLE);
            String lastCountry = settings.getString("pref_country", Resources.getSystem().getConfiguration().locale.getCountry());
            if (Commons.getCurrentLocale(this).equalsIgnoreCase("ru")) {
                if (lastCountry.equalsIgnoreCase("ru") || lastCountry.equalsIgnoreCase("by"))
                    webView.loadUrl("file:///android_asset/" + "ru_policy.html");
                else
                    webView.loadUrl("file:///android_asset/" + "ru_est_policy.html");
            } else {
                if (lastCountry.equalsIgnoreCase("ru") || lastCountry.equalsIgnoreCase("by"))
                    webView.loadUrl("file:///android_asset/" + "en_policy.html");
                else
                    webView.loadUrl("file:///android_asset/" + "en_est_policy.html");
            }
            // Links whose scheme contains "http" open outside in a new task and are not loaded in
            // the WebView; other schemes fall through to the default handling. The deprecated
            // String overload keeps the default behaviour.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Uri url = request.getUrl();
                    if (url.getScheme().contains("http")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, url);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, request);
                }

                // The progress bar shown at load start is hidden once the page has finished
                // loading.
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                    super.onPageFinished(view, url);
                }
            });
            descripton.setVisibility(View.GONE);
            // Restores the stored acceptance; once it is accepted, the checkbox stays checked and
            // can no longer be unticked.
            policyCheck.setChecked(settings.getBoolean("privacy_policy", false));
            if (policyCheck.isChecked()) policyCheck.setClickable(false);
            policyCheck.setVisibility(View.VISIBLE);
            agreeButton.setText(getString(R.string.ready_button));
        } else {
            // Any flag not handled above, including FLAG_SETTINGS_SCREEN, opens the settings
            // wizard. This first Manual listener opens an instructions page chosen by API level.
            // On API 26 and up the button is relabelled Back and this listener is replaced further
            // down.
            manualButton.setVisibility(View.VISIBLE);
            manualButton.setOnClickListener(v -> {
                Intent intent = new Intent(this, Activity_Instructions.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.putExtra("page", "file:///android_asset/" + getString(R.string.intstr_a8_file));
                } else {
                    intent.putExtra("page", "file:///android_asset/" + getString(R.string.intstr_a7_file));
                }
                startActivity(intent);
            });
            header.setText(R.string.foreground_title);
            boolean isO = false;
            String info = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                info = getString(R.string.pref_a8_info_title);
                isO = true;
            } else {
                info = getString(R.string.pref_a7_info_title);
            }
            descripton.setText(getString(R.string.first_run_dialog_message1, info));
            // Steps are counted the same way getting to Next does. Start from 5. Remove one on API
            // 30+ when background location is already granted, and one below API 30. Examples: API
            // 29 gives 4, API 33 with the permission gives 4, API 33 without it gives 5. The two
            // cases never apply together, so the total is 4 or 5.
            if (isO) {
                maxStepSize = 5;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && CustomTools.check_permission(FirstRunActivity.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    maxStepSize -= 1;
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    maxStepSize -= 1;
                }
                binding.stepTitle.setText(getString(R.string.step_text, setupStep, maxStepSize));
                agreeButton.setText(com.lgt.updater.R.string.next);
                manualButton.setText(R.string.back);
                if (setupStep > maxStepSize) {
                    agreeButton.setText(R.string.complete_button);
                }

                descripton.setText(getString(R.string.first_run_dialog_message2));

                boolean finalIsO = isO;
                // Back moves one step down and redraws that step. It cannot go below 1 because
                // step 1 makes Back invisible.
                manualButton.setOnClickListener(v -> {
                    setupStep--;
                    binding.stepTitle.setText(getString(R.string.step_text, setupStep, maxStepSize));
                    hideAllSteps();
                    if (setupStep == 1) {
                        setSetup1(finalIsO);
                    }
                    if (setupStep == 2) {
                        setSetup2();
                    }
                    if (setupStep == 3) {
                        setSetup3();
                    }
                    if (setupStep == 4) {
                        setSetup4();
                    }
                    if (setupStep == 5) {
                        setSetup5();
                    }
                    if (setupStep > maxStepSize) {
                        finishStep();
                    }
                });

                // Next is refused with a warning while the current step's action has not returned
                // and the step lies beyond lastStepAgree. Otherwise it advances. The title is only
                // updated while in range, and going past maxStepSize switches to Complete and
                // shows the finish screen.
                agreeButton.setOnClickListener(v -> {
                    if (!isAgreeButton && setupStep > lastStepAgree) {
                        showAlert(getString(R.string.start_settings_warning));
                    } else {
                        // Example with maxStepSize 4 on API 33 with the permission granted: Next
                        // from step 4 makes setupStep 5. The label becomes Complete, and setSetup5
                        // sees the permission and shows the finish screen, as does the check
                        // below.
                        setupStep += 1;
                        if (setupStep <= maxStepSize) {
                            binding.stepTitle.setText(getString(R.string.step_text, setupStep, maxStepSize));
                        }
                        if (setupStep > maxStepSize) {
                            agreeButton.setText(R.string.complete_button);
                        } else {
                            agreeButton.setText(com.lgt.updater.R.string.next);
                            isAgreeButton = false;
                        }
                        if (setupStep == 1) {
                            setSetup1(finalIsO);
                        }
                        if (setupStep == 2) {
                            setSetup2();
                        }
                        if (setupStep == 3) {
                            setSetup3();
                        }
                        if (setupStep == 4) {
                            setSetup4();
                        }
                        if (setupStep == 5) {
                            setSetup5();
                        }
                    }
                    if (setupStep > maxStepSize) {
                        finishStep();
                    }
                });
                // The battery step's button asks the system to exempt this package from battery
                // optimizations. If the package is already exempt, or below API 23, Next is
                // unlocked and a notice says so. If no activity takes the request, the failure is
                // recorded in allSet.
                binding.setButton.setOnClickListener(v -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String packageName = getPackageName();
                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:" + packageName));
                            try {
                                setupLauncher.launch(intent);
                            } catch (Exception e) {
                                allSet = false;
                                setAgreeButtonEnabled();
                                showAlert(getString(R.string.no_settings));
                            }
                        } else {
                            setAgreeButtonEnabled();
                            showAlert(getString(R.string.settings_alwayes_granted));
                        }
                    } else {
                        setAgreeButtonEnabled();
                        showAlert(getString(R.string.settings_alwayes_granted));
                    }
                });

                // Shows the step held in setupStep when the activity is first created; on a fresh
                // start that is step 1.
                hideAllSteps();
                if (setupStep == 1) {
                    setSetup1(isO);
                }
                if (setupStep == 2) {
                    setSetup2();
                }
                if (setupStep == 3) {
                    setSetup3();
                }
                if (setupStep == 4) {
                    setSetup4();
                }
                if (setupStep == 5) {
                    setSetup5();
                }
                // The help icon opens a web help page in an outside app. The page depends on the
                // API range (26–29 or 30 and up) and on whether the UI language is "ru". If no app
                // can open it, an alert is shown.
                binding.helpIcon.setVisibility(View.VISIBLE);
                binding.helpIcon.setOnClickListener(v -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        Uri intentData;
                        String helpUrl = Commons.getCurrentLocale(this).equals("ru") ? "https://www.vendor.example/forum/viewtopic.php?f=57&t=929&p=5791#p5791" : "https://help.vendor.example/doku.php?id=working_in_the_background_on_android_8_9_10";

                        intentData = Uri.parse(helpUrl);

                        Intent intent = new Intent(Intent.ACTION_VIEW, intentData);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            showAlert(getString(R.string.app_open_error));
                        }
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Uri intentData;
                        String helpUrl = Commons.getCurrentLocale(this).equals("ru") ? "https://www.vendor.example/forum/viewtopic.php?f=57&t=929&p=5791#p7527" : "https://help.vendor.example/doku.php?id=working_in_the_background_on_android_11_12_13";
                        intentData = Uri.parse(helpUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, intentData);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            showAlert(getString(R.string.app_open_error));
                        }
                    }
                });
            }
        }

        // On the country screen the main button reads Ready, set here after the shared setup.
        if (flag == FLAG_COUNTRY_SCREEN)
            agreeButton.setText(R.string.ready_button);

        // A language change is compared with the current one: langType 1 stands for item 0, any
        // other value for item 1. A different choice is saved as a 1-based string, and the
        // activity is recreated so attachBaseContext applies the new locale.
        if (langSpinner != null) {
            langSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int which, long id) {
                    if (isLangSelected) {
                        if ((langType == 1 ? 0 : 1) != which) {
                            settings.edit().putString("pref_language", String.valueOf(which + 1)).commit();
                            CustomTools.recreateActivityCompat(FirstRunActivity.this);
                        }
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    /**
     * Picks the list and the initial position. A stored "pref_country" code is matched first; with
     * none stored, the entry flagged current is used. A null or empty list is replaced by all ISO
     * country codes. If no match is found yet, lists longer than 4 are searched by the stored or
     * system-locale country code, and the last match wins. Shorter lists use langType - 1, and 0
     * is the fallback.
     */
    private void setCountry(ArrayList<Country> countryList) {
        int position = -1;
        int index = 0;
        String countryPrefName = "";

        countryPrefName = settings.getString("pref_country", "");
        if (countryList != null && countryList.size() != 0) {
            Logger.v(Tag, "Country list is not empty.", false);
            for (Country country : countryList) {
                if (countryPrefName.length() != 0) {
                    if (country.getCode().equalsIgnoreCase(countryPrefName)) {
                        position = index;
                        break;
                    }
                } else {
                    if (country.isCurrent()) {
                        position = index;
                        break;
                    }
                }
                index++;
            }
        }

        // With the null passed from onCreate, the first search is skipped, and the position comes
        // from the code match below.
        if (countryList == null) {
            Logger.v(Tag, "Country list: list is null. Create new list", false);
            countryList = new ArrayList<>();
        }

        if (countryList.size() == 0) {
            Logger.v(Tag, "Country list: add default countries.", false);
            String[] countryCodes = Locale.getISOCountries();

            for (String code : countryCodes) {
                // A locale with an empty language and only a country code yields the country's
                // name in the device's default language.
                Locale loc = new Locale("", code);
                String name = loc.getDisplayCountry();
                countryList.add(new Country(code, name, null, null));
            }
        }

        String countryCode = "";
        if (countryPrefName.length() != 0) {
            countryCode = countryPrefName;
        } else {
            // Example: with no stored country and a system locale of de_DE this gives "de", which
            // matches the ISO entry "DE" case-insensitively.
            countryCode = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getCountry().toLowerCase();
        }

        Logger.v(Tag, "Locale: " + countryCode, false);

        if (position == -1) {
            if (countryList.size() > 4) {
                index = 0;
                for (Country country : countryList) {
                    if (country.getCode().equalsIgnoreCase(countryCode)) {
                        position = index;
                    }
                    index++;
                }
            } else {
                if (langType > 0)
                    position = langType - 1;
                else
                    position = 0;
            }
            if (position == -1)
                position = 0;
        }

        Logger.v(Tag, "Country list: set position to " + position, false);
        CountryAdapter countryAdapter = new CountryAdapter(getApplicationContext(), R.layout.spinner_row, countryList);
        countrySpinner.setAdapter(countryAdapter);
        countrySpinner.setSelection(position);
    }

    /**
     * The selection comes from the saved "lang" position when the activity is recreated, for
     * example after a language change. Otherwise it is langType - 1, so langType 1 selects item 0.
     * isLangSelected is false only during this setup.
     */
    private void setLangSpinner(Bundle savedInstanceState) {
        if (langSpinner != null) {
            isLangSelected = false;
            langAdapter = new ArrayAdapter<String>(this, R.layout.spinner_row, getResources().getStringArray(R.array.language_values));
            langSpinner.setAdapter(langAdapter);
            if (savedInstanceState != null) {
                langSpinner.setSelection(savedInstanceState.getInt("lang"));
            } else {
                langSpinner.setSelection(langType - 1);
            }
            isLangSelected = true;
        }
    }

    /**
     * Saves the spinner positions so a recreated activity can restore the language selection
     * through setLangSpinner.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (langSpinner != null)
            outState.putInt("lang", langSpinner.getSelectedItemPosition());
        if (countrySpinner != null)
            outState.putInt("country", countrySpinner.getSelectedItemPosition());
    }

    /**
     * Shows each Country's display name in both the closed spinner and its drop-down. The row
     * layout's root view must be a TextView because of the casts. Recycled views are reused and
     * only their text is replaced.
     */
    public class CountryAdapter extends ArrayAdapter<Country> {
        private List<Country> objects;
        private Context context;
        private int resId;

        public CountryAdapter(Context context, int textViewResourceId, List<Country> objects) {
            super(context, textViewResourceId, objects);
            this.objects = objects;
            this.context = context;
            this.resId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = View.inflate(context, resId, null);
            }
            TextView tv = (TextView) view;
            if (tv != null) {
                tv.setText(objects.get(position).getCountry());
            }
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = View.inflate(context, resId, null);
            }
            TextView tv = (TextView) view;
            if (tv != null) {
                tv.setText(objects.get(position).getCountry());
            }
            return view;
        }
    }
}
