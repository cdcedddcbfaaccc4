/*
 * Sends debug messages and errors to Logcat under one fixed tag; the caller's tag becomes the
 * error message text.
 */
package com.garrilin.streannott.util;

import android.util.Log;

public class Logger {

    private static final String TAG = "Streannott";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void logError(String tag, Throwable error) {
        Log.e(TAG, String.valueOf(tag), error);
    }
}
