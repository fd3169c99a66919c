/*
 * Static wrappers that pass debug, info and error messages straight to android.util.Log; the class
 * cannot be instantiated.
 */
package com.pridalio.android.iap;

import android.util.Log;

/**
 * Logging utility of the IAP module.
 */
public final class IapLog {

    private IapLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
