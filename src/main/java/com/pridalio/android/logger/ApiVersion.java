package com.pridalio.android.logger;

import androidx.annotation.NonNull;

/**
 * Version of the log collector's API; its path is part of the collector's URL.
 */
public enum ApiVersion {
    /**
     * The path becomes part of the collector's URL, so changing it changes where entries go.
     */
    V2("v2");

    @NonNull
    private final String path;

    ApiVersion(@NonNull String path) {
        this.path = path;
    }

    @NonNull
    public String getPath() {
        return path;
    }
}
