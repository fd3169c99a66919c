/*
 * Builds the request for a consumable payment. The URL is the base URL plus
 * sdk/v2.1/payments/consumable, and the JSON body carries the product id as marketId with the user
 * channel and user key. Both are computed once in the constructor and returned unchanged by getUrl
 * and getBody.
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
 * 서버에 구매정보를 요청하기 위한 데이터들이 모여있다.
 */
class ConsumablePaymentRequest extends MobillRequest {

    private static final String API_VERSION = "v2.1";

    private final URL url;
    private final String body;

    ConsumablePaymentRequest(@NonNull URL baseUrl, @NonNull String appKey, @NonNull String prodId, @NonNull String userId)
            throws MalformedURLException, JSONException {
        super(appKey);
        Uri uri = Uri.parse(baseUrl.toString()).buildUpon()
                .appendPath("sdk").appendPath(API_VERSION).appendPath("payments").appendPath("consumable").build();
        // Converting the built Uri back to java.net.URL is where a malformed combined address
        // raises MalformedURLException, before any body is built.
        this.url = new URL(uri.toString());
        this.body = createBody(prodId, userId);
    }

    @NonNull
    private static String createBody(@NonNull String prodId, @NonNull String userId) throws JSONException {
        JSONObject body = new JSONObject();
        // The product id is sent under the key marketId, not productId; putOpt drops null values,
        // so a null id or user is simply absent from the body.
        body.putOpt("marketId", prodId);
        body.putOpt("userChannel", "GF");
        body.putOpt("userKey", userId);

        return body.toString();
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
