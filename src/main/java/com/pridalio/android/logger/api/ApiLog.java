package com.pridalio.android.logger.api;

import androidx.annotation.NonNull;

import com.pridalio.android.ToastLog;

/**
 * Represents the log for the Logger SDK API.
 */
public class ApiLog {

    /**
     * This is a static flag, so it applies to every logger in the process.
     */
    private static boolean enabled;

    private ApiLog() {
    }

    /**
     * Supports debug logs.
     * <p>
     * If enabled, the log prints out all request and response
     * information communicating with the Toast Logging API.
     * Default is {@code false}.
     *
     * @param enabled enabled
     */
    public static void setEnabled(boolean enabled) {
        ApiLog.enabled = enabled;
    }

    public static void log(@NonNull String tag, @NonNull String msg) {
        if (enabled) {
            ToastLog.d(tag, msg);
        }
    }
}
