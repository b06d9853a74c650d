/*
 * Writes debug and error messages to the Android log under the tag infoc. It does so only while
 * the static debug flag is true; otherwise every call does nothing.
 */
package com.cm.base.infoc.util;

import android.util.Log;

public final class Logger {
    private static final String TAG = "infoc";
    public static boolean debug;

    public static void log(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }

    public static void error(String msg) {
        if (debug) {
            Log.e(TAG, msg);
        }
    }

    public static void logException(Exception e) {
        if (debug) {
            Log.e(TAG, e.toString(), e);
        }
    }
}
