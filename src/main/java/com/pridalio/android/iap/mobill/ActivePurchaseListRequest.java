/*
 * Builds the request for the active purchase list. The constructor appends
 * sdk/v2.1/payments/activePurchaseList to the base URL and serializes a JSON body holding the user
 * channel and user key. Both values are fixed once the object exists, the app key goes to
 * MobillRequest, and callers read the result through getUrl and getBody.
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
class ActivePurchaseListRequest extends MobillRequest {
    private static final String API_VERSION = "v2.1";

    private final URL url;
    private final String body;

    ActivePurchaseListRequest(@NonNull URL baseUrl, @NonNull String appKey, @NonNull String userId) throws MalformedURLException, JSONException {
        super(appKey);
        // buildUpon keeps any path already in the base URL and appends each segment after it in
        // order.
        Uri uri = Uri.parse(baseUrl.toString()).buildUpon()
                .appendPath("sdk").appendPath(API_VERSION).appendPath("payments").appendPath("activePurchaseList").build();
        this.url = new URL(uri.toString());
        this.body = createBody(userId);
    }

    @NonNull
    private static String createBody(@NonNull String userId) throws JSONException {
        JSONObject body = new JSONObject();
        // putOpt skips a null value instead of failing, so a null user id would leave userKey out
        // of the body rather than write it as null.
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
