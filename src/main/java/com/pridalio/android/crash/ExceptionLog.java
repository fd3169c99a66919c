package com.pridalio.android.crash;

import androidx.annotation.NonNull;

import com.pridalio.android.logger.LogEntry;
import com.pridalio.android.logger.LogLevel;

/**
 * A log entry of the crash reporter, under one of its own log types.
 */
public class ExceptionLog extends LogEntry {

    /**
     * Protected, so only subclasses such as CrashLog and SessionLog choose the log type and level.
     */
    protected ExceptionLog(@NonNull String logType, @NonNull LogLevel logLevel, @NonNull String message) {
        super(logType, logLevel, message);
    }
}
