/*
 * Holds the parameters for verifying a reserved purchase, filled only through Builder. The builder
 * writes into a single instance, build checks productId, paymentSequence and purchaseData with
 * Validate, then returns that same instance. Setters called after build still change the object
 * already returned.
 */
package com.pridalio.android.iap.mobill;

import androidx.annotation.NonNull;

import com.pridalio.android.util.Validate;

/**
 * Parameters of the verification of a reserved purchase.
 */
public class ReservedVerificationParams {
    private String productId;
    private String paymentSequence;
    private String purchaseData;
    private String purchaseSignature;

    /**
     * Private so that instances come only from Builder.
     */
    private ReservedVerificationParams() {
    }

    @NonNull
    public String getProductId() {
        return productId;
    }

    @NonNull
    public String getPaymentSequence() {
        return paymentSequence;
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
         * Created once per builder and shared by every setter and by build.
         */
        private final ReservedVerificationParams params = new ReservedVerificationParams();

        private Builder() {
        }

        public Builder setProductId(@NonNull String productId) {
            params.productId = productId;
            return this;
        }

        public Builder setPaymentSequence(@NonNull String paymentSequence) {
            params.paymentSequence = paymentSequence;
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

        public ReservedVerificationParams build() {
            Validate.notNullOrEmpty(params.productId, "Product ID cannot be null or empty.");
            // purchaseSignature is not among the checked fields; if never set it stays null.
            Validate.notNullOrEmpty(params.paymentSequence, "Payment sequence cannot be null or empty.");
            Validate.notNullOrEmpty(params.purchaseData, "Purchase data cannot be null or empty.");
            return params;
        }
    }
}
