/*
 * Subclasses supply only the URL and, when needed, a body; the method, headers, timeouts and text
 * form all follow from those two. Because getMethod asks getBody, overriding getBody to return
 * non-null is what turns a request into a POST.
 */
package com.pridalio.android.iap.mobill;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.http.HttpRequest;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the purchase server's requests: the app key goes in a header, a request with a body is
 * a JSON POST and one without is a GET.
 */
abstract class MobillRequest implements HttpRequest {

    static final String APP_KEY_HEADER = "X-App-Key";

    /**
     * Both timeouts are in milliseconds, so each is 10 seconds.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 10000;

    @NonNull
    private final String appKey;

    MobillRequest(@NonNull String appKey) {
        this.appKey = appKey;
    }

    @NonNull
    @Override
    public abstract URL getUrl();

    @Nullable
    @Override
    public String getBody() {
        return null;
    }

    @NonNull
    @Override
    public Map<String, String> getHeaders() {
        // A new map on each call, so a caller may add to it without touching other requests;
        // Content-Type is set even for a GET with no body.
        Map<String, String> headers = new HashMap<>();
        headers.put(APP_KEY_HEADER, appKey);
        headers.put("Content-Type", "application/json; charset=UTF-8");
        return headers;
    }

    @NonNull
    @Override
    public String getMethod() {
        // For example, a subclass whose getBody returns "{}" gives "POST", and the base null gives
        // "GET".
        return getBody() != null ? "POST" : "GET";
    }

    @Override
    public int getConnectTimeout() {
        return CONNECT_TIMEOUT_MS;
    }

    @Override
    public int getReadTimeout() {
        return READ_TIMEOUT_MS;
    }

    @Override
    public String toString() {
        // For a GET the body part prints as the word null.
        return getMethod() + " " + getUrl() + " " + getBody();
    }
}
