/*
 * Holds the parameters of one reservation, filled only through Builder. The builder writes
 * straight into a single instance, and build checks userId and productId with Validate before
 * handing that same instance back. Setters called after build still write into the object build
 * returned, and repeated build calls return that one object.
 */
package com.pridalio.android.iap.mobill;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.util.Validate;

import java.util.Map;

/**
 * Parameters of a purchase reservation.
 */
public class ReservationParams {
    private String userId;
    /**
     * Stays 0 when setPrice is never called; build does not check it.
     */
    private float price;
    private String priceCurrencyCode;
    private String productId;
    private String countryCode;
    private String developerPayload;
    /**
     * Stored as the very map given to setExtras, so later changes to that map show here.
     */
    private Map<String, String> extras;

    /**
     * Private so that instances come only from Builder.
     */
    private ReservationParams() {
    }

    @NonNull
    public String getUserId() {
        return userId;
    }

    public float getPrice() {
        return price;
    }

    @Nullable
    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    @NonNull
    public String getProductId() {
        return productId;
    }

    @Nullable
    public String getCountryCode() {
        return countryCode;
    }

    @Nullable
    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Nullable
    public Map<String, String> getExtras() {
        return extras;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Created once per builder; each setter fills it and build returns it.
         */
        private final ReservationParams params = new ReservationParams();

        private Builder() {
        }

        public Builder setUserId(@NonNull String userId) {
            params.userId = userId;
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

        public Builder setProductId(@NonNull String productId) {
            params.productId = productId;
            return this;
        }

        public Builder setCountryCode(@Nullable String countryCode) {
            params.countryCode = countryCode;
            return this;
        }

        public Builder setDeveloperPayload(@Nullable String developerPayload) {
            params.developerPayload = developerPayload;
            return this;
        }

        public Builder setExtras(@Nullable Map<String, String> extras) {
            params.extras = extras;
            return this;
        }

        public ReservationParams build() {
            // Only these two are checked; currency, country, payload and extras may stay null.
            Validate.notNullOrEmpty(params.userId, "User ID cannot be null or empty.");
            Validate.notNullOrEmpty(params.productId, "Product ID cannot be null or empty.");
            return params;
        }
    }
}
