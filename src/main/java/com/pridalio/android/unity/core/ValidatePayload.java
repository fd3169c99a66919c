package com.pridalio.android.unity.core;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Checks a request's payload.
 */
public final class ValidatePayload {

    private ValidatePayload() {
    }

    /**
     * Whether the payload has a non-null value for each key.
     */
    public static boolean hasParameters(@NonNull JSONObject payload, String... keys) {
        for (String key : keys) {
            // isNull is true for a missing key and for JSON null, so both fail; empty strings
            // pass, and no keys gives true.
            if (payload.isNull(key)) {
                return false;
            }
        }
        return true;
    }
}
