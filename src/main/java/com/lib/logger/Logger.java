package com.lib.logger;

import android.util.Log;

/**
 * App log. The flag marks lines meant for the log file as well; only android.util.Log is written
 * here.
 */
public class Logger {

    public static void i(String tag, String message, boolean toFile) {
        Log.i(tag, message);
    }

    public static void v(String tag, String message, boolean toFile) {
        Log.v(tag, message);
    }

    public static void e(String tag, String message, boolean toFile) {
        Log.e(tag, message);
    }
}
