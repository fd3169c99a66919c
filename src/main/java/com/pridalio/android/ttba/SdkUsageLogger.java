package com.pridalio.android.ttba;

import android.content.Context;

import androidx.annotation.NonNull;

import com.pridalio.android.logger.LogLevel;

import java.util.Collections;

/**
 * Records the use of an SDK feature in the audit logs.
 */
public final class SdkUsageLogger {

    private SdkUsageLogger() {
    }

    public static void record(@NonNull Context context, @NonNull String feature) {
        // Each call goes through createClient, which takes the AuditLogger lock and reuses the
        // shared logger after the first call.
        AuditLogger.createClient(context).log("SdkUsage", LogLevel.DEBUG, "Feature used.",
                Collections.<String, Object>singletonMap("feature", feature));
    }
}
