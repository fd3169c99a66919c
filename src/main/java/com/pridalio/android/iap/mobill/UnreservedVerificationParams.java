/*
 * Holds the parameters for verifying a purchase made with no reservation, filled only through
 * Builder. The builder writes into one instance and build checks productId, userId and
 * purchaseData with Validate before returning that same instance. Later setter calls still change
 * the returned object.
 */
package com.pridalio.android.iap.mobill;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.util.Validate;

/**
 * Parameters of the verification of a purchase made without a reservation.
 */
public class UnreservedVerificationParams {
    private String productId;
    /**
     * Stays 0 when setPrice is never called, since build does not check it.
     */
    private float price;
    private String priceCurrencyCode;
    private String userId;
    private String countryCode;
    private String purchaseData;
    private String purchaseSignature;

    /**
     * Private so that instances come only from Builder.
     */
    private UnreservedVerificationParams() {
    }

    @NonNull
    public String getProductId() {
        return productId;
    }

    public float getPrice() {
        return price;
    }

    @Nullable
    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    @NonNull
    public String getUserId() {
        return userId;
    }

    @Nullable
    public String getCountryCode() {
        return countryCode;
    }

    @NonNull
    public String getPurchaseData() {
        return purchaseData;
    }

    @NonNull
    public String getPurchaseSignature() {
        return purchaseSignature;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Created once per builder; each setter writes here and build returns it.
         */
        private final UnreservedVerificationParams params = new UnreservedVerificationParams();

        private Builder() {
        }

        public Builder setProductId(@NonNull String productId) {
            params.productId = productId;
            return this;
        }

        public Builder setPrice(float price) {
            params.price = price;
            return this;
        }

        public Builder setPriceCurrencyCode(@Nullable String priceCurrencyCode) {
            params.priceCurrencyCode = priceCurrencyCode;
            return this;
        }

        public Builder setUserId(@NonNull String userId) {
            params.userId = userId;
            return this;
        }

        public Builder setCountryCode(@Nullable String countryCode) {
            params.countryCode = countryCode;
            return this;
        }

        public Builder setPurchaseData(@NonNull String purchaseData) {
            params.purchaseData = purchaseData;
            return this;
        }

        public Builder setPurchaseSignature(@NonNull String purchaseSignature) {
            params.purchaseSignature = purchaseSignature;
            return this;
        }

        /**
         * Price, currency, country and signature are not checked, so each may be left at its
         * default of 0 or null.
         */
        public UnreservedVerificationParams build() {
            Validate.notNullOrEmpty(params.productId, "Product ID cannot be null or empty.");
            Validate.notNullOrEmpty(params.userId, "User ID cannot be null or empty.");
            Validate.notNullOrEmpty(params.purchaseData, "Purchase data cannot be null or empty.");
            return params;
        }
    }
}
