/*
 * Chooses the API base URL. A non-null system property wins; otherwise ALPHA and BETA map to their
 * own hosts, and every other zone maps to the production host, or to the TACC host when
 * useAccelerator is true.
 */
package com.pridalio.android.iap.mobill;

import androidx.annotation.NonNull;

import com.pridalio.android.ServiceZone;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * mobill api url들을 만든다.
 */
class ApiUrls {
    private static final String ALPHA_BASE_URL = "https://alpha-api-iap.cloud.pridalio.com";
    private static final String BETA_BASE_URL = "https://beta-api-iap.cloud.pridalio.com";
    private static final String PRODUCTION_BASE_URL = "https://api-iap.cloud.pridalio.com";
    private static final String TACC_BASE_URL = "https://api-iaptacc.gslb.toastoven.net";
    /** JVM system property that, when set, is the base URL instead (a server on this machine). */
    static final String BASE_URL_PROPERTY = "pridalio.iap.url";

    static URL getApiUrl(@NonNull ServiceZone zone, boolean useAccelerator) throws MalformedURLException {
        // The built-in constants are well-formed, so MalformedURLException can come only from an
        // override value that does not parse.
        return new URL(getBaseUrl(zone, useAccelerator));
    }

    private static String getBaseUrl(@NonNull ServiceZone zone, boolean useAccelerator) {
        // The override is checked before the zone, so once set it applies to every zone and the
        // accelerator flag has no effect.
        String override = System.getProperty(BASE_URL_PROPERTY);
        if (override != null) {
            return override;
        }
        // equals is called on the constant, so a null zone does not throw here and falls through
        // to the production or TACC branch.
        if (ServiceZone.ALPHA.equals(zone)) {
            return ALPHA_BASE_URL;
        } else if (ServiceZone.BETA.equals(zone)) {
            return BETA_BASE_URL;
        } else {
            return useAccelerator ? TACC_BASE_URL : PRODUCTION_BASE_URL;
        }
    }
}
