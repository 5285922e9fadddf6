package com.app.LiveGPSTracker.app;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.exifinterface.media.ExifInterface;
import androidx.preference.PreferenceManager;

import com.lib.service.ApiCompat;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class Commons {

    /**
     * The 1-based app language from pref_language: 1 English, 2 Russian. When nothing is stored,
     * a Russian system language gives 2 and any other gives 1.
     */
    public static int initLocale(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_language", "");
        if (language.length() == 0)
            return Resources.getSystem().getConfiguration().locale.getLanguage().equals("ru") ? 2 : 1;
        return Integer.parseInt(language);
    }

    /**
     * The language code of the context's configuration, such as "en" or "ru".
     */
    public static String getCurrentLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    /**
     * Reads the file's EXIF before its pixels are rewritten turned by angle, and sets the
     * orientation to normal, since the pixels themselves carry the turn. Null when unreadable.
     */
    public static ExifInterface saveExifOrientation(File file, int angle) {
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            return exif;
        } catch (IOException e) {
            return null;
        }
    }

    public static class ContextUtils {
        /**
         * A context whose configuration carries the app language chosen by initLocale.
         */
        public static Context setLocale(Context context) {
            Locale locale = new Locale(initLocale(context) == 2 ? "ru" : "en");
            Configuration configuration = new Configuration(context.getResources().getConfiguration());
            configuration.setLocales(ApiCompat.createLocaleList(new Locale[]{locale}));
            return context.createConfigurationContext(configuration);
        }
    }
}
