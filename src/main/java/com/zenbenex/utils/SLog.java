/*
 * Thin static wrappers over android.util.Log at the debug, error and info levels. Prefixing the
 * message with an empty string turns a null message into the text "null" instead of passing null
 * on.
 */
package com.zenbenex.utils;

import android.util.Log;

/**
 * Log wrapper used across the app.
 */
public class SLog {

    public static void d(String tag, String msg) {
        Log.d(tag, "" + msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, "" + msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, "" + msg);
    }
}
