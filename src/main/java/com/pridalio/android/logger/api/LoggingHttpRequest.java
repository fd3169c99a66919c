/*
 * Turns a LoggingRequest into a JSON POST for HttpClient. The constructor serializes the request's
 * list of log maps into a JSON array body once. The getters then return that body, the URL, a JSON
 * content-type header and fixed five-second timeouts. Each log map is flattened so that maps
 * stored under underscore-prefixed keys become top-level fields.
 */
package com.pridalio.android.logger.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.http.HttpRequest;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a Logging API HTTP request.
 */
class LoggingHttpRequest implements HttpRequest {

    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 5000;

    private final URL url;
    private final String body;

    LoggingHttpRequest(@NonNull LoggingRequest request) throws JSONException {
        url = request.getUrl();
        body = toJsonString(request.getData());
    }

    private String toJsonString(@NonNull List<Map<String, Object>> data) throws JSONException {
        final JSONArray json = new JSONArray();
        for (Map<String, Object> map : data) {
            // List order is kept: the i-th map in the request becomes the i-th object of the
            // array.
            json.put(toJsonObject(map));
        }

        return json.toString();
    }

    /*
     * Converts specified data to {@link org.json.JSONObject JSONObject}
     *
     * The entries of any map value whose key starts with '_' are moved into the top level.
     * Such an entry whose key already exists at the top level gets a "reserved_" prefix.
     */
    private JSONObject toJsonObject(@NonNull Map<String, Object> data) throws JSONException {
        // There are two passes: top-level keys are written first so that embedded keys can be
        // checked against them. For example, {"body":"x","_extra":{"body":"y","a b":1}} becomes
        // {"body":"x","reserved_body":"y","a_b":1}.
        final JSONObject json = new JSONObject();
        final List<Map<String, Object>> embeddedMaps = new ArrayList<>();
        for (String key : data.keySet()) {
            Object o = data.get(key);
            // The length check guards charAt against an empty key. An underscore key whose value
            // is not a Map is kept as an ordinary field.
            if (o instanceof Map && key.length() > 0 && key.charAt(0) == '_') {
                //noinspection unchecked
                embeddedMaps.add((Map)o);
            } else {
                // After trimming and replacing spaces, two keys can end up the same; put then
                // keeps the later value.
                json.put(replaceSpaces(key.trim()), o);
            }
        }

        for (Map<String, Object> embeddedMap : embeddedMaps) {
            Set<String> keys = embeddedMap.keySet();
            for (String key : keys) {
                String safeKey = replaceSpaces(key.trim());
                // has() also sees keys added from earlier embedded maps, so a key that repeats
                // across embedded maps gets the prefix too.
                json.put(json.has(safeKey) ? "reserved_" + safeKey : safeKey, embeddedMap.get(key));
            }
        }

        return json;
    }

    private static String replaceSpaces(@NonNull String s) {
        return s.replace(' ', '_');
    }

    @NonNull
    @Override
    public URL getUrl() {
        return url;
    }

    @Nullable
    @Override
    public Map<String, String> getHeaders() {
        final Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");

        return headers;
    }

    @NonNull
    @Override
    public String getMethod() {
        return "POST";
    }

    @Nullable
    @Override
    public String getBody() {
        return body;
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
        try {
            // The body is re-parsed so it prints as an indented array; if parsing fails, the
            // default Object string is returned.
            return new JSONObject()
                .putOpt("url", url)
                .putOpt("body", new JSONArray(body))
                .toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return super.toString();
    }
}
