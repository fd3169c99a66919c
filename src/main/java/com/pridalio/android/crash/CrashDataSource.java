package com.pridalio.android.crash;

import androidx.annotation.NonNull;

/**
 * Turns a crash into the crash data that is sent.
 */
public interface CrashDataSource {

    /**
     * JavaCrashReporter calls this on the thread whose exception went uncaught.
     */
    @NonNull
    byte[] generate(@NonNull Throwable throwable);
}
