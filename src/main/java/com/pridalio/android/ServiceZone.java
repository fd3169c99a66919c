package com.pridalio.android;

import androidx.annotation.Nullable;

/**
 * Server environment the SDK talks to.
 */
public enum ServiceZone {
    ALPHA,
    BETA,
    REAL;

    /**
     * Returns the zone whose name matches, ignoring case, or the default value.
     */
    public static ServiceZone toServiceZone(@Nullable String name, ServiceZone defaultValue) {
        for (ServiceZone zone : values()) {
            if (zone.name().equalsIgnoreCase(name)) {
                return zone;
            }
        }
        return defaultValue;
    }
}
