/*
 * Sends SDK audit entries through one shared Logger that LoggerManager holds under a fixed project
 * key. createClient reuses that logger when the manager already has it, and otherwise builds one
 * with default console settings in the REAL zone. Each AuditLogger instance only wraps that
 * logger. log turns a tag, level, message and optional parameters into a single LogEntry.
 */
package com.pridalio.android.ttba;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.ServiceZone;
import com.pridalio.android.logger.LogEntry;
import com.pridalio.android.logger.LogLevel;
import com.pridalio.android.logger.Logger;
import com.pridalio.android.logger.LoggerConfiguration;
import com.pridalio.android.logger.LoggerManager;
import com.pridalio.android.logger.settings.ConsoleSettings;

import java.util.Map;

/**
 * The SDK's own audit logs, sent through a {@link Logger} of the SDK's internal project key.
 */
public class AuditLogger {

    private static final String PROJECT_KEY = "pridalio-sdk-audit";

    @NonNull
    private final Logger logger;

    private AuditLogger(@NonNull Logger logger) {
        this.logger = logger;
    }

    @NonNull
    public static synchronized AuditLogger createClient(@NonNull Context context) {
        LoggerManager manager = LoggerManager.getInstance();
        // The application context is passed rather than the caller's own, so the shared logger is
        // not tied to whatever activity or service called first.
        Logger logger = manager.hasLogger(PROJECT_KEY)
                ? manager.getLogger(PROJECT_KEY)
                : manager.newLogger(context.getApplicationContext(), new LoggerConfiguration.Builder()
                        .setProjectKey(PROJECT_KEY)
                        .setSettings(new ConsoleSettings())
                        .setServiceZone(ServiceZone.REAL)
                        .build());
        return new AuditLogger(logger);
    }

    public void log(@NonNull String tag, @NonNull LogLevel level, @NonNull String message,
                    @Nullable Map<String, Object> params) {
        // The tag is put first as field "tag"; parameters follow, one field each, in the map's
        // iteration order.
        LogEntry entry = new LogEntry(level, message).putField("tag", tag);
        // Null parameters leave the entry with only the tag field.
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                entry.putField(param.getKey(), param.getValue());
            }
        }
        logger.log(entry);
    }
}
