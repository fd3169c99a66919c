package com.pridalio.android.logger;

/**
 * Level of a log entry.
 */
public enum LogLevel {
    /**
     * Logger sends the constant's name, so renaming a level changes what the collector receives.
     */
    DEBUG,
    INFO,
    WARN,
    ERROR,
    FATAL
}
