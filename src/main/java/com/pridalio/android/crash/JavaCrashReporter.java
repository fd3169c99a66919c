/*
 * On start, installs itself as the process's default uncaught-exception handler and keeps the
 * handler that was there before. An uncaught throwable becomes crash data for the listener, typed
 * "CRASH", and then the earlier handler gets the same thread and throwable.
 */
package com.pridalio.android.crash;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The default uncaught-exception handler: the crash becomes crash data for the listener, then the
 * previous handler runs.
 */
public class JavaCrashReporter implements CrashReporter, Thread.UncaughtExceptionHandler {

    @NonNull
    private final CrashDataSource source;
    @NonNull
    private final CrashDataListener listener;
    @Nullable
    private Thread.UncaughtExceptionHandler previousHandler;

    private JavaCrashReporter(@NonNull CrashDataSource source, @NonNull CrashDataListener listener) {
        this.source = source;
        this.listener = listener;
    }

    @NonNull
    public static JavaCrashReporter create(@NonNull CrashDataSource source, @NonNull CrashDataListener listener) {
        return new JavaCrashReporter(source, listener);
    }

    @Override
    public void start() {
        // Read before replacing it, so the earlier handler can still be chained.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(@NonNull Thread thread, @NonNull Throwable throwable) {
        try {
            listener.onCrashData("CRASH", source.generate(throwable));
        } finally {
            // In finally, so the earlier handler runs even if generating or delivering the crash
            // data throws; with none saved, nothing is chained.
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        }
    }
}
