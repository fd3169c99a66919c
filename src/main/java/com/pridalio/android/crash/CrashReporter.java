package com.pridalio.android.crash;

/**
 * Captures crashes of one kind once started.
 */
public interface CrashReporter {

    /**
     * Captured crashes reach the reporter's listener only after this has run.
     */
    void start();
}
