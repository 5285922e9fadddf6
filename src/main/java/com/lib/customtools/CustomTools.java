/*
 * Static helpers: a long toast, activity recreation, a permission check and a blocking
 * reachability probe of the configured server.
 */
package com.lib.customtools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class CustomTools {

    public static void ShowToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void recreateActivityCompat(Activity activity) {
        activity.recreate();
    }

    public static boolean check_permission(Context context, String permission) {
        // Compares with PERMISSION_GRANTED, so a denied permission gives false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only when the server of the chosen domain answers its root page with HTTP 200. Blocks,
     * so it must run off the main thread.
     */
    public static boolean checkConnectToDomain(Context context) {
        try {
            // Probes pref_server plus "/" when that preference is set, otherwise the root of the
            // platform's own site.
            HttpURLConnection connection = (HttpURLConnection) new URL(WebApi.getServerUrl(context) + "/").openConnection();
            connection.setConnectTimeout(5000);
            // Connecting and reading each wait at most 5 seconds before failing.
            connection.setReadTimeout(5000);
            try {
                // Any other status, such as 404 or 500, counts as unreachable.
                return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Connection errors and timeouts arrive as IOException and give false.
            return false;
        }
    }
}
