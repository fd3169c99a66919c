package com.pridalio.android.iap.mobill;

import androidx.annotation.NonNull;

import org.json.JSONException;

/**
 * The response carrying a purchase result.
 */
class PurchaseResponse extends MobillResponse {

    /**
     * Creates a new response from a JSON String-formatted response body.
     *
     * @param response JSON String-formatted response body
     * @throws JSONException
     */
    PurchaseResponse(@NonNull String response) throws JSONException {
        super(response);
    }

    /**
     * @return constructed {@link MobillPurchase} object
     * @throws JSONException if there is an invalid or missing entry in this response
     */
    @NonNull
    MobillPurchase getPurchase() throws JSONException {
        // Throws JSONException when "result" is missing or not an object.
        return new MobillPurchase(getJson().getJSONObject("result"));
    }

}
