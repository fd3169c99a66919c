package com.pridalio.android.unity.core;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.pridalio.android.util.UiThreadHelper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Runs plug-in work on the UI thread.
 */
public final class Dispatcher {

    private Dispatcher() {
    }

    /**
     * Runs the work on the UI thread and returns when it has run; what it throws is thrown here.
     */
    public static void postSync(@NonNull Runnable runnable) throws InterruptedException {
        // Already on the UI thread: run inline, since posting and then waiting here would block
        // the very thread that has to run the task.
        if (UiThreadHelper.isUiThread()) {
            runnable.run();
            return;
        }
        FutureTask<Void> task = new FutureTask<>(runnable, null);
        new Handler(Looper.getMainLooper()).post(task);
        try {
            // An interrupt while waiting throws InterruptedException, but the posted task still
            // runs later.
            task.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // Runtime exceptions are rethrown as they are; errors and other throwables are wrapped
            // in IllegalStateException.
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        }
    }
}
