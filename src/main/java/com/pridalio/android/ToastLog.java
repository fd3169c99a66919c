/*
 * Static wrappers that pass debug and error messages straight to android.util.Log; the class
 * cannot be instantiated.
 */
package com.pridalio.android;

import android.util.Log;

/**
 * Logging utility of the SDK.
 */
public final class ToastLog {

    private ToastLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
