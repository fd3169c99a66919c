/*
 * Each check returns quietly when its condition holds. Otherwise a null value gives
 * NullPointerException, a null or empty string gives IllegalArgumentException, and a call on the
 * wrong thread gives IllegalStateException. UiThreadHelper decides the thread by comparing the
 * current looper with the main one.
 */
package com.pridalio.android.util;

import androidx.annotation.Nullable;

/**
 * Argument and thread checks; a failure is a runtime exception.
 */
public final class Validate {

    private Validate() {
    }

    public static void notNull(@Nullable Object value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }

    /**
     * Empty means zero length through TextUtil.isEmpty, so a string of spaces passes.
     */
    public static void notNullOrEmpty(@Nullable String value, String message) {
        if (TextUtil.isEmpty(value)) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void runningOnUiThread() {
        runningOnUiThread("This method must be called on the UI thread.");
    }

    public static void runningOnUiThread(String message) {
        if (!UiThreadHelper.isUiThread()) {
            throw new IllegalStateException(message);
        }
    }

    public static void runningNotOnUiThread() {
        if (UiThreadHelper.isUiThread()) {
            throw new IllegalStateException("This method must not be called on the UI thread.");
        }
    }
}
