/*
 * Wraps the purchase server's JSON for a verified purchase and reads its fields on demand, so any
 * key the server adds stays reachable through toJson. Each getter goes through string, which maps
 * a missing key or a JSON null to Java null.
 */
package com.pridalio.android.iap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the purchase server verified it; the fields are the server's.
 */
public class IapPurchase {

    /**
     * Held as given, not copied, and toJson returns this same object, so changes made through it
     * show up in every getter.
     */
    @NonNull
    private final JSONObject json;

    /**
     * @param json the purchase as the server gave it (productId, productType, productSeq,
     *             paymentId, originalPaymentId, paymentSeq, accessToken, price, currency,
     *             specialPurchaseType, purchaseTimeMillis, developerPayload, ...)
     */
    public IapPurchase(@NonNull JSONObject json) {
        this.json = json;
    }

    @Nullable
    private String string(@NonNull String key) {
        // isNull covers both an absent key and a JSON null; other values, numbers included, come
        // back in their string form from optString.
        return json.isNull(key) ? null : json.optString(key, null);
    }

    @Nullable
    public String getProductId() {
        return string("productId");
    }

    @Nullable
    public String getProductType() {
        return string("productType");
    }

    @Nullable
    public String getProductSeq() {
        return string("productSeq");
    }

    @Nullable
    public String getPaymentId() {
        return string("paymentId");
    }

    @Nullable
    public String getOriginalPaymentId() {
        return string("originalPaymentId");
    }

    @Nullable
    public String getPaymentSequence() {
        return string("paymentSeq");
    }

    @Nullable
    public String getAccessToken() {
        return string("accessToken");
    }

    @Nullable
    public String getPurchaseType() {
        return string("specialPurchaseType");
    }

    @NonNull
    public JSONObject toJson() {
        return json;
    }

    @Nullable
    public String toJsonPrettyString() {
        try {
            // Indents by two spaces, and a JSONException while writing yields null instead of an
            // exception.
            return json.toString(2);
        } catch (JSONException e) {
            return null;
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "IapPurchase: " + json;
    }
}
