package com.pridalio.android.util;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

public final class UiThreadHelper {

    private UiThreadHelper() {
    }

    public static boolean isUiThread() {
        // Compares the calling thread's looper with the main one; a thread that has no looper is
        // never the UI thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs at once on the main thread, else posts to the main looper.
     */
    public static void runOnUiThread(@NonNull Runnable runnable) {
        if (isUiThread()) {
            runnable.run();
        } else {
            // Runs later, after whatever the main looper already has queued.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
