/*
 * Fixes the URL and JSON body of one consumption call when the object is built, handing the app
 * key to MobillRequest and returning the stored values from both getters.
 */
package com.pridalio.android.iap.mobill;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request of the purchase consumption API: base/sdk/v2.1/consume.
 */
class ConsumptionRequest extends MobillRequest {

    private static final String API_VERSION = "v2.1";

    private final URL url;
    private final String body;

    ConsumptionRequest(@NonNull URL baseUrl, @NonNull String appKey, @NonNull ConsumptionParams params)
            throws MalformedURLException, JSONException {
        super(appKey);
        // The segments go after any path the base URL already has; for example, /api becomes
        // /api/sdk/v2.1/consume.
        Uri uri = Uri.parse(baseUrl.toString()).buildUpon()
                .appendPath("sdk").appendPath(API_VERSION).appendPath("consume").build();
        this.url = new URL(uri.toString());
        // A null payment sequence or access token is dropped from the body by putOpt instead of
        // being sent as JSON null.
        this.body = new JSONObject()
                .putOpt("paymentSeq", params.getPaymentSequence())
                .putOpt("accessToken", params.getAccessToken())
                .toString();
    }

    @Override
    @NonNull
    public URL getUrl() {
        return url;
    }

    @Override
    @Nullable
    public String getBody() {
        return body;
    }
}
