package com.pridalio.android.iap.mobill;

import androidx.annotation.NonNull;

import org.json.JSONException;

/**
 * The response to the purchase reservation API.
 */
class ReservationResponse extends MobillResponse {

    /**
     * Creates a new response from a JSON String-formatted response body.
     *
     * @param response JSON String-formatted response body
     * @throws JSONException
     */
    ReservationResponse(@NonNull String response) throws JSONException {
        super(response);
    }

    /**
     * @return constructed {@link MobillReservation} object
     * @throws JSONException if there is an invalid or missing entry in this response
     */
    @NonNull
    MobillReservation getReservation() throws JSONException {
        // Throws JSONException when "result" is missing or not an object.
        return new MobillReservation(getJson().getJSONObject("result"));
    }

}
