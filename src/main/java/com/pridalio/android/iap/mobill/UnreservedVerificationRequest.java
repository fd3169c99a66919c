package com.pridalio.android.iap.mobill;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializes required data necessary to request an unreserved-item purchase verification
 * on the purchase verification API.
 */
class UnreservedVerificationRequest extends MobillRequest {

    private static final String API_VERSION = "v2.1";

    private final URL url;

    /** Contains data for a JSON-formatted purchase verification request. */
    private final String body;

    /**
     * Creates HTTP request data for the unreserved-item purchase verification API.
     *
     * @param baseUrl base IAP Mobill API URL
     * @param appKey IAP Mobill API key
     * @param paymentId reservation ID for this request
     * @param params unreserved-item purchase request parameters
     * @throws MalformedURLException
     * @throws JSONException
     */
    UnreservedVerificationRequest(@NonNull URL baseUrl, @NonNull String appKey,
            @NonNull String paymentId, @NonNull UnreservedVerificationParams params)
            throws MalformedURLException, JSONException {
        super(appKey);

        // This path uses "payment", unlike the reserved flow's "verify":
        // base/sdk/v2.1/payment/{paymentId}.
        Uri uri = buildUri(baseUrl, paymentId);

        this.url = new URL(uri.toString());
        // The body is serialized once here, so the request does not change after construction.
        this.body = createBody(params);
    }

    /**
     * Creates request URI.
     *
     * @param baseUrl base IAP Mobill API URL
     * @param paymentId reservation ID for this request
     * @return created {@link Uri} for this request
     */
    private static Uri buildUri(@NonNull URL baseUrl, @NonNull String paymentId) {
        return Uri.parse(baseUrl.toString()).buildUpon()
                .appendPath("sdk").appendPath(API_VERSION).appendPath("payment").appendPath(paymentId).build();
    }

    /**
     * Creates the JSON-formatted body for the request.
     *
     * @param params unreserved-purchase request parameters
     * @return created JSON string-formatted body for the request
     * @throws JSONException
     */
    @NonNull
    private static String createBody(@NonNull UnreservedVerificationParams params) throws JSONException {
        JSONObject body = new JSONObject();
        // Unlike the reserved flow, this body carries price, currency, user and location, and no
        // paymentSeq.
        body.putOpt("userChannel", "GF")
                .putOpt("productId", params.getProductId())
                .putOpt("price", params.getPrice())
                .putOpt("currency", params.getPriceCurrencyCode())
                .putOpt("userKey", params.getUserId())
                .putOpt("location", params.getCountryCode())
                .putOpt("receipt", params.getPurchaseData())
                .putOpt("signature", params.getPurchaseSignature());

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
