package com.pridalio.android.crash;

import androidx.annotation.NonNull;

/**
 * Receives the data of a crash that a reporter captured.
 */
public interface CrashDataListener {

    /**
     * crashType becomes the log type, for example "CRASH" from JavaCrashReporter.
     */
    void onCrashData(@NonNull String crashType, @NonNull byte[] crashData);
}
