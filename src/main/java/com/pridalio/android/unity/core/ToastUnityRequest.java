/*
 * Parses the JSON text Unity sends into an immutable request with a required URI, an optional
 * transaction id, an optional payload object and an optional callback target. parse is the only
 * way to create one, since the constructor is private.
 */
package com.pridalio.android.unity.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.unity.core.uri.ToastUnityUri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request from Unity: {"uri", "transactionId", "payload": {...}, "callback": {"objectName",
 * "methodName"}}, payload and callback optional.
 */
public class ToastUnityRequest {

    @NonNull
    private final ToastUnityUri requestUri;
    @Nullable
    private final String transactionId;
    /**
     * Set only when "payload" is a JSON object; any other value, such as an array, reads as no
     * payload.
     */
    @Nullable
    private final JSONObject payload;
    @Nullable
    private final UnityCallbackInfo callback;

    private ToastUnityRequest(@NonNull ToastUnityUri requestUri, @Nullable String transactionId,
                              @Nullable JSONObject payload, @Nullable UnityCallbackInfo callback) {
        this.requestUri = requestUri;
        this.transactionId = transactionId;
        this.payload = payload;
        this.callback = callback;
    }

    /**
     * @throws JSONException            when the text is not a JSON object with a "uri"
     * @throws IllegalArgumentException when the uri is not a URI
     */
    @NonNull
    static ToastUnityRequest parse(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        // A callback is kept only when it is an object with both objectName and methodName; if
        // either is missing, the request simply has no callback rather than failing.
        JSONObject callbackJson = json.optJSONObject("callback");
        UnityCallbackInfo callback = null;
        if (callbackJson != null && callbackJson.has("objectName") && callbackJson.has("methodName")) {
            callback = new UnityCallbackInfo(callbackJson.getString("objectName"), callbackJson.getString("methodName"));
        }
        return new ToastUnityRequest(ToastUnityUri.parse(json.getString("uri")),
                json.isNull("transactionId") ? null : json.optString("transactionId", null),
                json.optJSONObject("payload"), callback);
    }

    @NonNull
    public ToastUnityUri getRequestUri() {
        return requestUri;
    }

    @Nullable
    public String getTransactionId() {
        return transactionId;
    }

    @Nullable
    public JSONObject getPayload() {
        return payload;
    }

    @Nullable
    public UnityCallbackInfo getCallback() {
        return callback;
    }
}
