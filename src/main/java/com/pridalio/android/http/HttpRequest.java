package com.pridalio.android.http;

import java.net.URL;
import java.util.Map;

/**
 * An HTTP request that {@link HttpClient} executes.
 */
public interface HttpRequest {

    URL getUrl();

    /**
     * May return null, as may getBody. HttpClient then sends none.
     */
    Map<String, String> getHeaders();

    String getMethod();

    String getBody();

    int getConnectTimeout();

    int getReadTimeout();
}
