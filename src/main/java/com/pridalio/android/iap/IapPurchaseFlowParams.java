/*
 * Carries what one purchase flow buys: the product id plus an optional developer payload and
 * extras. The object is filled in through Builder, which writes into a single instance and returns
 * it from build after checking the product id.
 */
package com.pridalio.android.iap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.util.Validate;

import java.util.Map;

/**
 * What a purchase flow buys: the product, and the developer payload and extras that go with its
 * reservation.
 */
public class IapPurchaseFlowParams {

    private String productId;
    private String developerPayload;
    private Map<String, String> extras;

    private IapPurchaseFlowParams() {
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    @NonNull
    public String getProductId() {
        return productId;
    }

    @Nullable
    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Nullable
    public Map<String, String> getExtras() {
        return extras;
    }

    @NonNull
    @Override
    public String toString() {
        return "IapPurchaseFlowParams{productId=" + productId + ", developerPayload=" + developerPayload
                + ", extras=" + extras + "}";
    }

    public static class Builder {
        /**
         * Builder writes straight into this one instance, so build returns the same object each
         * time, and setters called after build change it.
         */
        private final IapPurchaseFlowParams params = new IapPurchaseFlowParams();

        private Builder() {
        }

        public Builder setProductId(@NonNull String productId) {
            params.productId = productId;
            return this;
        }

        public Builder setDeveloperPayload(@Nullable String developerPayload) {
            params.developerPayload = developerPayload;
            return this;
        }

        public IapPurchaseFlowParams build() {
            // Validate receives the id along with a message for a null or empty id before the
            // object is returned.
            Validate.notNullOrEmpty(params.productId, "Product ID cannot be null or empty.");
            return params;
        }
    }
}
