/*
 * Wrappers around android.util.Log that print only while isOn is true. Nothing in this class sets
 * it, so every call does nothing as written.
 */
package com.dravonex.deerreader.utils;

import android.util.Log;

public class DebugUtils {
    /**
     * The single switch for all four log levels.
     */
    private static boolean isOn = false;

    public static void i(String tag, String message) {
        if (isOn) {
            Log.i(tag, message);
        }
    }

    public static void d(String tag, String message) {
        if (isOn) {
            Log.d(tag, message);
        }
    }

    public static void v(String tag, String message) {
        if (isOn) {
            Log.v(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (isOn) {
            Log.e(tag, message);
        }
    }
}
