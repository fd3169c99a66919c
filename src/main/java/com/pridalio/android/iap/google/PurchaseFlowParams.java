package com.pridalio.android.iap.google;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reservation that a purchase flow carries through the store: JSON (productType, paymentSeq)
 * encoded in Base64 (NO_WRAP) as the flow's obfuscated profile id, so a purchase names its
 * reservation when it comes back.
 */
public class PurchaseFlowParams {

    private static final String KEY_PRODUCT_TYPE = "productType";
    private static final String KEY_PAYMENT_SEQ = "paymentSeq";
    private static final String KEY_PRODUCT_ID = "productId";

    @NonNull
    private final JSONObject json;
    @NonNull
    private final String profileId;

    /**
     * The JSON and its encoded form are kept together, so getProfileId returns exactly the string
     * the store carries.
     */
    private PurchaseFlowParams(@NonNull JSONObject json, @NonNull String profileId) throws JSONException {
        // These reads are only a check: getString throws JSONException where productType or
        // paymentSeq is absent, so a flow without both is rejected.
        json.getString(KEY_PRODUCT_TYPE);
        json.getString(KEY_PAYMENT_SEQ);
        this.json = json;
        this.profileId = profileId;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    /**
     * @throws IllegalArgumentException when the profile id is not Base64
     * @throws JSONException            when it does not hold the flow's JSON
     */
    @NonNull
    public static PurchaseFlowParams parse(@NonNull String obfuscatedProfileId) throws JSONException {
        // NO_WRAP matches the flag build encodes with. Input that is not Base64 throws
        // IllegalArgumentException, which callers must catch as well as JSONException.
        byte[] decoded = Base64.decode(obfuscatedProfileId, Base64.NO_WRAP);
        // The caller's string is kept as the profile id rather than encoded again, so it stays
        // byte for byte what came back.
        return new PurchaseFlowParams(new JSONObject(new String(decoded, StandardCharsets.UTF_8)), obfuscatedProfileId);
    }

    @NonNull
    public String getProductType() {
        // optString cannot throw here, because the constructor already required the key.
        return json.optString(KEY_PRODUCT_TYPE);
    }

    @NonNull
    public String getPaymentSeq() {
        return json.optString(KEY_PAYMENT_SEQ);
    }

    /**
     * The reserved product, where the flow's JSON names one.
     */
    @Nullable
    public String getProductId() {
        // isNull is true both for an absent key and for JSON null, so either gives null. Builder
        // never writes a productId, so built params always return null.
        return json.isNull(KEY_PRODUCT_ID) ? null : json.optString(KEY_PRODUCT_ID, null);
    }

    /**
     * Whether the reservation is the one with this payment sequence.
     */
    public boolean matches(@Nullable String reservationId) {
        // A null reservationId never matches, since getPaymentSeq never returns null.
        return getPaymentSeq().equals(reservationId);
    }

    /**
     * The encoded form, the flow's obfuscated profile id.
     */
    @NonNull
    public String getProfileId() {
        return profileId;
    }

    @NonNull
    @Override
    public String toString() {
        return "PurchaseFlowParams: " + json;
    }

    public static class Builder {
        private String productType;
        private String paymentSeq;

        public Builder productType(@NonNull String productType) {
            this.productType = productType;
            return this;
        }

        public Builder paymentSeq(@NonNull String paymentSeq) {
            this.paymentSeq = paymentSeq;
            return this;
        }

        public PurchaseFlowParams build() throws JSONException {
            JSONObject json = new JSONObject()
                    .put(KEY_PRODUCT_TYPE, productType)
                    .put(KEY_PAYMENT_SEQ, paymentSeq);
            // NO_WRAP keeps the id on one line with no trailing newline.
            String profileId = Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            return new PurchaseFlowParams(json, profileId);
        }
    }
}
