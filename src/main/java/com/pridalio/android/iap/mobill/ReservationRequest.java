package com.pridalio.android.iap.mobill;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializes required data necessary to reserve a purchase request
 * on the purchase reservation API.
 */
class ReservationRequest extends MobillRequest {

    private static final String API_VERSION = "v2.1";
    private static final String RESERVE_PATH = "reserve";
    private static final String USER_CHANNEL = "GF";

    @NonNull
    private final URL url;

    /** JSON 형식의 예약 요청에 대한 데이터를 담고 있다. */
    @NonNull
    private final String body;

    /**
     * Creates HTTP request data for the purchase reservation API.
     *
     * @param baseUrl base IAP Mobill API URL
     * @param appKey IAP Mobill API key
     * @param reserveId reservation ID
     * @param params reservation request parameters
     * @throws MalformedURLException
     * @throws JSONException
     */
    ReservationRequest(@NonNull URL baseUrl, @NonNull String appKey, @NonNull String reserveId, @NonNull ReservationParams params)
            throws MalformedURLException, JSONException {
        super(appKey);

        Uri uri = Uri.parse(baseUrl.toString()).buildUpon()
                .appendPath("sdk").appendPath(API_VERSION).appendPath(RESERVE_PATH).appendPath(reserveId).build();

        this.url = new URL(uri.toString());
        // The body is serialized once here; later changes to params do not affect the request.
        this.body = createBody(params);
    }

    /**
     * Creates a JSON string body for the purchase reservation API.
     *
     * @param params reservation request parameters
     * @return creates JSON string body
     * @throws JSONException
     */
    @NonNull
    private static String createBody(@NonNull ReservationParams params) throws JSONException {
        JSONObject body = new JSONObject();
        body.putOpt("userChannel", USER_CHANNEL);
        // putOpt leaves out any null field, so absent parameters are omitted rather than sent as
        // null.
        body.putOpt("userKey", params.getUserId());
        body.putOpt("price", params.getPrice());
        body.putOpt("currency", params.getPriceCurrencyCode());
        body.putOpt("productId", params.getProductId());
        body.putOpt("location", params.getCountryCode());
        body.putOpt("developerPayload", params.getDeveloperPayload());

        // Serializes any extra parameters as it is.
        Map<String, String> extras = params.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // put with a null value removes the key, so a null extra deletes any earlier field
                // of that name.
                body.put(key, extras.get(key));
            }
        }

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
