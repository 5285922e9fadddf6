package com.lib.customtools;

import android.content.Context;

import androidx.preference.PreferenceManager;

public class WebApi {

    /**
     * The monitoring platform's domain name for the chosen region: ".com" unless pref_domain says
     * otherwise.
     */
    public static String getMonitoringPlatformName(Context context) {
        return "vendor" + PreferenceManager.getDefaultSharedPreferences(context).getString("pref_domain", ".com");
    }

    /**
     * The server's base URL: pref_server when set, else the platform's own site.
     */
    public static String getServerUrl(Context context) {
        String server = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_server", "");
        return server.length() != 0 ? server : "https://www." + getMonitoringPlatformName(context);
    }
}
