package com.pridalio.android.iap.mobill;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializes required data necessary to request a reserved-item purchase verification
 * on the purchase verification API.
 */
class ReservedVerificationRequest extends MobillRequest {

    private static final String API_VERSION = "v2.1";

    private final URL url;

    /** Contains data for a JSON-formatted purchase verification request. */
    private final String body;

    /**
     * Creates HTTP request data for the reserved-item purchase verification API.
     *
     * @param baseUrl base IAP Mobill API URL
     * @param appKey IAP Mobill API key
     * @param paymentId the reservation ID associated with the request
     * @param params reserved-item purchase request parameters
     * @throws MalformedURLException
     * @throws JSONException
     */
    ReservedVerificationRequest(@NonNull URL baseUrl, @NonNull String appKey,
            @NonNull String paymentId, @NonNull ReservedVerificationParams params)
            throws MalformedURLException, JSONException {
        super(appKey);

        // paymentId is encoded as a single segment: base/sdk/v2.1/verify/{paymentId}.
        Uri uri = buildUri(baseUrl, paymentId);

        this.url = new URL(uri.toString());
        // The body is fixed at construction, so params read later are not reflected.
        this.body = createBody(params);
    }

    /**
     * Creates the URI for the request.
     *
     * @param baseUrl base IAP Mobill API URL
     * @param paymentId reservation ID for the request
     * @return created {@link Uri} for the request
     */
    private static Uri buildUri(@NonNull URL baseUrl, @NonNull String paymentId) {
        return Uri.parse(baseUrl.toString()).buildUpon()
                .appendPath("sdk").appendPath(API_VERSION).appendPath("verify").appendPath(paymentId).build();
    }

    /**
     * Creates the JSON-formatted body for the request.
     *
     * @param params reserved-item purchase request parameters
     * @return created JSON String-formatted request body
     * @throws JSONException
     */
    @NonNull
    private static String createBody(@NonNull ReservedVerificationParams params) throws JSONException {
        JSONObject body = new JSONObject();
        // Each putOpt returns the same object, so the chain fills one body; null values are
        // skipped.
        body.putOpt("userChannel", "GF")
                .putOpt("productId", params.getProductId())
                .putOpt("paymentSeq", params.getPaymentSequence())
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
