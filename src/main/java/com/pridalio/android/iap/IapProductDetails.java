/*
 * Adds a store listing to a server product: title, description, price both as a float and in
 * micros, currency code, localized price text, and subscription and trial periods. Objects are
 * made only through Builder. Builder starts from an IapProduct, lets the id be replaced, and on
 * build copies its collected values into a fresh instance; after that the object has no setters.
 */
package com.pridalio.android.iap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A product with its store listing: title, description and price.
 */
public class IapProductDetails extends IapProduct {

    /**
     * These fields are set only by Builder.build right after construction, and any value the
     * builder never received stays null, or 0 for the numbers.
     */
    private String productTitle;
    private String productDescription;
    private float price;
    private long priceAmountMicros;
    private String priceCurrencyCode;
    private String localizedPrice;
    private String subscriptionPeriod;
    private String freeTrialPeriod;

    /**
     * Takes the id separately so the details can carry a different id from the source product
     * while keeping its sequence, type, name and activated flag.
     */
    private IapProductDetails(@NonNull IapProduct product, @NonNull String productId) {
        super(productId, product.getProductSequence(), product.getProductType(), product.getProductName(),
                product.isActivated());
    }

    @Nullable
    public String getProductTitle() {
        return productTitle;
    }

    @Nullable
    public String getProductDescription() {
        return productDescription;
    }

    public float getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    @Nullable
    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    @Nullable
    public String getLocalizedPrice() {
        return localizedPrice;
    }

    @Nullable
    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    @Nullable
    public String getFreeTrialPeriod() {
        return freeTrialPeriod;
    }

    @NonNull
    @Override
    public String toString() {
        // Shows the localized price in place of the activated flag, and prints "null" when no
        // localized price was set.
        return "IapProductDetails{" + getProductId() + ", " + getProductType() + ", " + localizedPrice + "}";
    }

    public static class Builder {
        /**
         * The source product supplies every inherited value except the id.
         */
        private final IapProduct product;
        private String productId;
        private String productTitle;
        private String productDescription;
        private float price;
        private long priceAmountMicros;
        private String priceCurrencyCode;
        private String localizedPrice;
        private String subscriptionPeriod;
        private String freeTrialPeriod;

        public Builder(@NonNull IapProduct product) {
            this.product = product;
            // The id defaults to the product's own, so setProductId is needed only to override it.
            this.productId = product.getProductId();
        }

        public Builder setProductId(@NonNull String productId) {
            this.productId = productId;
            return this;
        }

        public Builder setProductTitle(@Nullable String productTitle) {
            this.productTitle = productTitle;
            return this;
        }

        public Builder setProductDescription(@Nullable String productDescription) {
            this.productDescription = productDescription;
            return this;
        }

        /**
         * price and priceAmountMicros are stored independently and neither is derived from the
         * other here, so callers set both to keep them consistent.
         */
        public Builder setPrice(float price) {
            this.price = price;
            return this;
        }

        public Builder setPriceAmountMicros(long priceAmountMicros) {
            this.priceAmountMicros = priceAmountMicros;
            return this;
        }

        public Builder setPriceCurrencyCode(@Nullable String priceCurrencyCode) {
            this.priceCurrencyCode = priceCurrencyCode;
            return this;
        }

        public Builder setLocalizedPrice(@Nullable String localizedPrice) {
            this.localizedPrice = localizedPrice;
            return this;
        }

        public Builder setSubscriptionPeriod(@Nullable String subscriptionPeriod) {
            this.subscriptionPeriod = subscriptionPeriod;
            return this;
        }

        public Builder setFreeTrialPeriod(@Nullable String freeTrialPeriod) {
            this.freeTrialPeriod = freeTrialPeriod;
            return this;
        }

        /**
         * Each call makes a new instance from the current builder values, so one builder can
         * produce several objects, and later setter calls do not affect objects already built.
         */
        public IapProductDetails build() {
            IapProductDetails details = new IapProductDetails(product, productId);
            details.productTitle = productTitle;
            details.productDescription = productDescription;
            details.price = price;
            details.priceAmountMicros = priceAmountMicros;
            details.priceCurrencyCode = priceCurrencyCode;
            details.localizedPrice = localizedPrice;
            details.subscriptionPeriod = subscriptionPeriod;
            details.freeTrialPeriod = freeTrialPeriod;
            return details;
        }
    }
}
