package com.pridalio.android.iap.google.legacy;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.pridalio.android.iap.google.payload.PurchasePayload;
import com.pridalio.android.iap.google.payload.UnreservedPurchasePayload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the plain-JSON developer payload (productType, userId and, where it was kept, the price)
 * that an earlier SDK put on its purchases.
 */
public final class LegacyPayloadFactory {

    private LegacyPayloadFactory() {
    }

    /**
     * @return the payload with the price it carries, or null where it carries none
     */
    @Nullable
    public static PurchasePayload fromPurchase(@NonNull Purchase purchase) {
        JSONObject json = readPayload(purchase);
        // Both price keys must be present. A payload without them gives null, and the two-argument
        // overload is the way to supply a price from elsewhere.
        if (json == null || !json.has("priceAmountMicros") || !json.has("priceCurrencyCode")) {
            return null;
        }
        // optLong gives 0 where priceAmountMicros is present but not a number.
        return new LegacyPurchasePayload(json.optString("productType"), json.optLong("priceAmountMicros"),
                json.optString("priceCurrencyCode"), json.optString("userId"));
    }

    /**
     * @return the payload with the given price, or null where the purchase carries none
     */
    @Nullable
    public static PurchasePayload fromPurchase(@NonNull Purchase purchase, long priceAmountMicros,
                                               @Nullable String priceCurrencyCode) {
        JSONObject json = readPayload(purchase);
        if (json == null) {
            return null;
        }
        // Unlike the one-argument form, this ignores any price kept in the payload.
        return new LegacyPurchasePayload(json.optString("productType"), priceAmountMicros, priceCurrencyCode,
                json.optString("userId"));
    }

    @Nullable
    private static JSONObject readPayload(@NonNull Purchase purchase) {
        String developerPayload = purchase.getDeveloperPayload();
        // A purchase without a developer payload is not a legacy one.
        if (developerPayload == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(developerPayload);
            // Only a JSON object with both productType and userId counts. Malformed JSON also
            // gives null rather than an exception.
            return json.has("productType") && json.has("userId") ? json : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private static class LegacyPurchasePayload extends UnreservedPurchasePayload {
        LegacyPurchasePayload(String productType, long priceAmountMicros, String priceCurrencyCode, String userId) {
            super(productType, priceAmountMicros, priceCurrencyCode, userId);
        }
    }
}
