/*
 * Keeps a process-wide registry from project key to Logger in a single static instance. newLogger
 * always constructs a fresh Logger and stores it under the configuration's key, replacing any
 * earlier one, while hasLogger and getLogger only read the map.
 */
package com.pridalio.android.logger;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one {@link Logger} for each project key.
 */
public final class LoggerManager {

    private static final LoggerManager instance = new LoggerManager();

    /**
     * ConcurrentHashMap allows calls from several threads, but hasLogger followed by getLogger or
     * newLogger is not atomic; callers that check then create must hold a lock, as
     * AuditLogger.createClient does.
     */
    private final Map<String, Logger> loggers = new ConcurrentHashMap<>();

    private LoggerManager() {
    }

    @NonNull
    public static LoggerManager getInstance() {
        return instance;
    }

    public boolean hasLogger(@NonNull String projectKey) {
        return loggers.containsKey(projectKey);
    }

    /**
     * Returns null for a key newLogger never stored.
     */
    public Logger getLogger(@NonNull String projectKey) {
        return loggers.get(projectKey);
    }

    /**
     * Creates the logger of the configuration's project key, replacing an earlier one.
     */
    @NonNull
    public Logger newLogger(@NonNull Context context, @NonNull LoggerConfiguration configuration) {
        Logger logger = new Logger(context, configuration);
        loggers.put(configuration.getProjectKey(), logger);
        return logger;
    }
}
