/*
 * Lets the user choose the app's language and server region, and test whether the domain for that
 * region can be reached. Choosing a language stores it and recreates the screen. Choosing a region
 * stores a matching domain and the region at once, so the preferences change before any check is
 * run. The domain and region found on the first start survive recreations through the saved state
 * and are compared on leaving. If they changed and no check has succeeded since the last region
 * change, a dialog offers to stay or to restore the old values. The connection check runs off the
 * main thread and reports back through a main-looper handler.
 */
package com.app.lgt.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.google.android.material.button.MaterialButton;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;
import com.lib.locales.RegionUtils;
import com.lib.logger.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RegionalSettingsActivity extends AppCompatActivity {
    private final String Tag = "LGT_Regional_Settings";

    private Toolbar toolbar;
    private AppCompatSpinner langSpinner;
    private ArrayAdapter<String> langAdapter;
    private AppCompatSpinner regionSpinner;
    private ArrayAdapter<String> regionAdapter;
    /**
     * One-based language number from Commons.initLocale; the language spinner uses it minus one as
     * its position.
     */
    private int langType;
    private AppCompatDelegate mDelegate;
    private SharedPreferences settings;
    /**
     * A single editor shared by the region listener and the back dialog; each put is followed by
     * commit, so these writes are synchronous.
     */
    private SharedPreferences.Editor settings_editor;
    private TextView connection_result;
    private MaterialButton checkConnectionButton;
    private LinearLayout customProgress;
    /**
     * True only after a check succeeded and no region has been picked since; it lets the screen
     * close without the warning dialog.
     */
    private boolean is_new_domain_available;
    /**
     * Domain and region in force when the screen was first opened; Cancel in the back dialog
     * restores them, and leaving compares against them.
     */
    private String previous_domain, previous_region;
    /**
     * Set again on each onCreate, so the first selection callback the region spinner fires after
     * its listener is attached is skipped and does not rewrite the preferences.
     */
    private boolean is_first_selection;


    @Override
    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    @NonNull
    @Override
    public AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with the app's locale before the activity uses it, and
        // SplitCompat.installActivity makes code and resources from installed split modules
        // reachable from this activity.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.regional_settings);

        Logger.i(Tag, "onCreate", false);

        toolbar = findViewById(com.lgt.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(com.lgt.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackFromActivity();
            }
        });

        langType = Commons.initLocale(RegionalSettingsActivity.this);

        langSpinner = findViewById(R.id.lang_spinner);
        regionSpinner = findViewById(R.id.region_spinner);
        connection_result = findViewById(R.id.connection_result_text);
        customProgress = findViewById(R.id.customProgress);
        customProgress.setVisibility(View.GONE);
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings_editor = settings.edit();
        // Read before the region spinner is set up; on recreation setRegionSpinner replaces it
        // with the saved first-start value.
        previous_domain = settings.getString("pref_domain", "");
        is_new_domain_available = false;
        is_first_selection = true;

        // Language before region; both read the saved state, and the region spinner also fills
        // previous_region.
        setLangSpinner(savedInstanceState);
        setRegionSpinner(savedInstanceState);

        checkConnectionButton = findViewById(R.id.button_check_connection);
        checkConnectionButton.setOnClickListener(view -> {
            //check connection to the selected domain
            checkConnectionButton.setEnabled(false);
            // The button stays disabled until getCheckResult runs, so this button starts only one
            // check at a time; the flag is cleared so an old success cannot count while the new
            // check is pending.
            connection_result.setVisibility(View.GONE);
            customProgress.setVisibility(View.VISIBLE);
            is_new_domain_available = false;
            checkConnect();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        toolbar.setTitle(R.string.nav_account_region);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    //override system Back button
    @Override
    public void onBackPressed() {
        Logger.i(Tag, "back button pressed", false);
        onBackFromActivity();
    }

    private void onBackFromActivity() {
        String new_domain = settings.getString("pref_domain", "");
        String new_region = settings.getString("pref_region", "");

        Logger.i(Tag, "new domain - " + new_domain + " previous domain - " + previous_domain, false);
        Logger.i(Tag, "new region - " + new_region + " previous region - " + previous_region, false);

        // Both stored values still match the first start, for example ".com" and the same region,
        // so the screen closes at once.
        if (new_domain.equalsIgnoreCase(previous_domain) && new_region.equalsIgnoreCase(previous_region)) {
            super.onBackPressed();
        } else {
            // A changed domain or region that has not passed a check shows the warning: OK only
            // dismisses it and keeps the screen open, while Cancel commits the first-start domain
            // and region back and then leaves.
            if (!is_new_domain_available) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(getString(com.lgt.updater.R.string.warning_title));
                alertDialog.setMessage(getString(R.string.lang_region_alert_dialog_message));
                alertDialog.setPositiveButton(R.string.ok, (dialog, which) -> {
                });
                alertDialog.setNegativeButton(com.lgt.updater.R.string.cancel, (dialog, which) -> {
                    settings_editor.putString("pref_domain", previous_domain).commit();
                    settings_editor.putString("pref_region", previous_region).commit();
                    super.onBackPressed();
                });
                alertDialog.show();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * The spinner positions and the first start's domain and region saved here are read back by
     * setLangSpinner and setRegionSpinner on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (langSpinner != null)
            outState.putInt("lang", langSpinner.getSelectedItemPosition());
        if (regionSpinner != null)
            outState.putInt("region", regionSpinner.getSelectedItemPosition());
        outState.putString("previous_domain", previous_domain);
        outState.putString("previous_region", previous_region);
    }

    private void setLangSpinner(Bundle savedInstanceState) {
        if (langSpinner != null) {
            langAdapter = new ArrayAdapter<>(this, R.layout.spinner_row, getResources().getStringArray(R.array.language_values));
            langSpinner.setAdapter(langAdapter);

            if (savedInstanceState != null) {
                langSpinner.setSelection(savedInstanceState.getInt("lang"));
            } else {
                // Language 1 maps to position 0 and language 3 to position 2.
                langSpinner.setSelection(langType - 1);
            }

            langSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A non-positive langType counts as position 0. A callback for the position
                    // already in use does nothing, so only a real change writes pref_language,
                    // stored one-based (position 2 becomes "3"), and recreates the activity to
                    // apply it.
                    int currentLang = (langType > 0) ? langType - 1 : 0;
                    if (currentLang != position) {
                        // store selected language
                        settings.edit().putString("pref_language", String.valueOf(position + 1)).commit();
                        CustomTools.recreateActivityCompat(RegionalSettingsActivity.this);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    private void setRegionSpinner(Bundle savedInstanceState) {
        if (regionSpinner != null) {
            regionAdapter = new ArrayAdapter<>(this, R.layout.spinner_row, getResources().getStringArray(R.array.regions_values));
            regionSpinner.setAdapter(regionAdapter);

            if (savedInstanceState != null) {
                regionSpinner.setSelection(savedInstanceState.getInt("region"));
                previous_domain = savedInstanceState.getString("previous_domain");
                previous_region = savedInstanceState.getString("previous_region");
            } else {
                // The country falls back to the system locale's country when pref_country is
                // unset, and is used only to derive a default region when pref_region is also
                // unset.
                String country = settings.getString("pref_country", Resources.getSystem().getConfiguration().locale.getCountry());
                // Read here on a fresh start. A recreated screen takes previous_region and
                // previous_domain from its saved state, so both keep the first start's values.
                previous_region = settings.getString("pref_region", RegionUtils.getRegionByCountryCode(country));
                regionSpinner.setSelection(regionAdapter.getPosition(previous_region));
            }

            regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The first callback only clears the flag, leaving the stored domain and
                    // region untouched.
                    if (!is_first_selection) {
                        if (regionSpinner.getAdapter() != null) {
                            String selected_region = regionSpinner.getAdapter().getItem(regionSpinner.getSelectedItemPosition()).toString();
                            // Selecting RegionUtils.RUSSIA stores the domain ".ru"; any other
                            // region stores ".com". The domain is committed before the region
                            // itself.
                            if (selected_region.equalsIgnoreCase(RegionUtils.RUSSIA)) {
                                settings_editor.putString("pref_domain", ".ru").commit();
                            } else {
                                settings_editor.putString("pref_domain", ".com").commit();
                            }
                            settings_editor.putString("pref_region", selected_region).commit();
                        }
                        // Resetting the text and the flag means a new successful check is needed
                        // before the screen can close without the dialog.
                        connection_result.setText(getResources().getString(R.string.lang_region_check_connection));
                        connection_result.setTextColor(Color.WHITE);
                        connection_result.setGravity(Gravity.LEFT);
                        is_new_domain_available = false;
                    } else {
                        is_first_selection = false;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    private void checkConnect() {
        Logger.i(Tag, "check connect to domain", false);
        // A new single-thread executor is made for each check and shut down from the posted
        // runnable once the result has been delivered.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.submit(() -> {
            // The check runs on the executor thread; its result is posted to the main looper
            // because getCheckResult touches views.
            boolean result = CustomTools.checkConnectToDomain(this);
            Runnable runnableCode = () -> {
                Logger.i(Tag, "result = " + result, false);
                getCheckResult(result);
                executor.shutdown();
            };
            handler.post(runnableCode);
        });
    }

    /**
     * Runs on the main thread. In both cases it shows the result text, hides the progress view and
     * re-enables the button; only a success marks the domain available and writes the currently
     * selected region to pref_region, which also covers a check made without changing the region.
     */
    private void getCheckResult(Boolean result) {
        connection_result.setVisibility(View.VISIBLE);
        customProgress.setVisibility(View.GONE);
        checkConnectionButton.setEnabled(true);
        if (result) {
            Logger.i(Tag, "Domain is available", false);
            connection_result.setText(getResources().getString(R.string.lang_region_check_connection_ok));
            connection_result.setTextColor(Color.GREEN);
            connection_result.setGravity(Gravity.CENTER_HORIZONTAL);
            is_new_domain_available = true;

            if (regionSpinner != null) {
                String selected_region = String.valueOf(regionSpinner.getSelectedItem());
                settings.edit().putString("pref_region", selected_region).commit();
            }

        } else {
            Logger.i(Tag, "Domain is not available", false);
            connection_result.setText(getResources().getString(R.string.lang_region_check_connection_fail));
            connection_result.setTextColor(Color.RED);
            connection_result.setGravity(Gravity.CENTER_HORIZONTAL);
            is_new_domain_available = false;
        }
    }
}
