package com.pridalio.android.iap.google.payload;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the payload that a purchase's developer payload carries as Base64 JSON: a reserved one
 * (with appKey and paymentSeq) or an unreserved one.
 */
public final class CachedPayloadFactory {

    private CachedPayloadFactory() {
    }

    /**
     * @return the payload, or null where the purchase carries none or it cannot be read
     */
    @Nullable
    public static PurchasePayload fromPurchase(@NonNull Purchase purchase) {
        String developerPayload = purchase.getDeveloperPayload();
        // An empty payload is treated the same as a missing one.
        if (developerPayload == null || developerPayload.isEmpty()) {
            return null;
        }
        try {
            // A payload that fails to decode or to parse gives null rather than an exception.
            JSONObject json = new JSONObject(new String(Base64.decode(developerPayload, Base64.NO_WRAP),
                    StandardCharsets.UTF_8));
            // appKey together with paymentSeq marks a reserved payload. Any other JSON that parses
            // is taken as unreserved.
            if (json.has("appKey") && json.has("paymentSeq")) {
                // Both payload types get the original encoded string, not the decoded JSON.
                return new ReservedPurchasePayload(developerPayload);
            }
            return new UnreservedPurchasePayload(developerPayload);
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }
}
