package com.pridalio.android.logger;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.ServiceZone;
import com.pridalio.android.crash.CrashDataAdapter;

import java.util.Map;

/**
 * The logger's public entry: initialize creates the service, and each other call forwards to it.
 */
public final class ToastLogger {

    /**
     * Volatile so a service set by initialize on one thread is seen by the unsynchronized calls on
     * other threads.
     */
    @Nullable
    private static volatile LoggerService service;

    private ToastLogger() {
    }

    /**
     * Creates the logger of the project; with crash reporting enabled, uncaught exceptions are
     * sent as crash logs.
     */
    public static synchronized void initialize(@NonNull Context context, @NonNull String projectKey,
                                               @NonNull ServiceZone serviceZone, boolean crashReporterEnabled) {
        // Calling initialize again replaces the service, and every later call goes to the new one.
        service = new LoggerService(context, projectKey, serviceZone, crashReporterEnabled);
    }

    @NonNull
    private static LoggerService service() {
        // Read once into a local so the null check and the return see the same service, even if
        // initialize runs meanwhile.
        LoggerService current = service;
        if (current == null) {
            // Every public call except initialize throws this until initialize has run.
            throw new IllegalStateException("ToastLogger is not initialized.");
        }
        return current;
    }

    public static void log(@NonNull LogEntry log) {
        service().log(log);
    }

    /**
     * Sends a handled exception with its stack trace as a "HANDLED" crash log.
     */
    public static void report(@NonNull Throwable throwable, @Nullable Map<String, Object> extras) {
        service().reportCrash("HANDLED", throwable, extras);
    }

    public static void setUserField(@NonNull String key, @Nullable Object value) {
        service().setUserField(key, value);
    }

    public static void setListener(@Nullable ToastLoggerListener listener) {
        service().setListener(listener);
    }

    public static void setCrashDataAdapter(@Nullable CrashDataAdapter adapter) {
        service().setCrashDataAdapter(adapter);
    }
}
