/*
 * Builds the log collector's endpoint URL from a service zone and an API version, joining the
 * base, the version path and "log" with slashes.
 */
package com.pridalio.android.logger.api;

import androidx.annotation.NonNull;

import com.pridalio.android.ServiceZone;
import com.pridalio.android.logger.ApiVersion;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * URLs of the log collector: base/{version}/log.
 */
class LoggingUrls {
    private static final String ALPHA_BASE_URL = "https://alpha-api-logger.cloud.pridalio.com";
    private static final String BETA_BASE_URL = "https://beta-api-logger.cloud.pridalio.com";
    private static final String REAL_BASE_URL = "https://api-logger.cloud.pridalio.com";
    /** JVM system property that, when set, is the base URL instead (a collector on this machine). */
    static final String BASE_URL_PROPERTY = "pridalio.logger.url";

    private LoggingUrls() {
    }

    @NonNull
    static URL getUrl(@NonNull ApiVersion apiVersion, @NonNull ServiceZone serviceZone) throws MalformedURLException {
        // For example, zone BETA and a version whose getPath returns "v2" give BETA_BASE_URL
        // followed by "/v2/log"; a malformed override base surfaces here as MalformedURLException.
        return new URL(getBaseUrl(serviceZone) + "/" + apiVersion.getPath() + "/log");
    }

    @NonNull
    private static String getBaseUrl(@NonNull ServiceZone serviceZone) {
        // The system property wins over every zone, so ALPHA, BETA and REAL all go to one base
        // while it is set; it is read on each call, so setting it later takes effect at once.
        String override = System.getProperty(BASE_URL_PROPERTY);
        if (override != null) {
            return override;
        }
        // A null zone throws NullPointerException at this switch, but only when no override is
        // set.
        switch (serviceZone) {
            case ALPHA:
                return ALPHA_BASE_URL;
            case BETA:
                return BETA_BASE_URL;
            // Any zone other than ALPHA and BETA, including REAL, falls to REAL_BASE_URL.
            default:
                return REAL_BASE_URL;
        }
    }
}
