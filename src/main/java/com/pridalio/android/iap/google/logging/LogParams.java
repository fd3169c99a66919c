/*
 * Carries the subjects of one audit log entry: any mix of an SDK product, reservation and
 * purchase, a Google Play Purchase, a product id, and lists of product details, invalid products
 * and purchases. A Builder fills a single instance through with(...) overloads chosen by argument
 * type, plus named setters for the lists. The getters return each field as it was set, or null
 * where it was never set.
 */
package com.pridalio.android.iap.google.logging;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.pridalio.android.iap.IapProduct;
import com.pridalio.android.iap.IapProductDetails;
import com.pridalio.android.iap.IapPurchase;
import com.pridalio.android.iap.IapReservation;

import java.util.List;

/**
 * What an audit log is about: a product, reservation, purchase or lists of them.
 */
public class LogParams {

    private IapProduct product;
    private IapReservation reservation;
    private IapPurchase purchase;
    /**
     * This is the billing library's own Purchase, kept apart from the SDK's IapPurchase in the
     * purchase field.
     */
    private Purchase googlePurchase;
    private String productId;
    private List<IapProductDetails> products;
    private List<IapProduct> invalidProducts;
    private List<IapPurchase> purchases;

    private LogParams() {
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @Nullable
    public IapProduct getProduct() {
        return product;
    }

    @Nullable
    public IapReservation getReservation() {
        return reservation;
    }

    @Nullable
    public IapPurchase getPurchase() {
        return purchase;
    }

    @Nullable
    public Purchase getGooglePurchase() {
        return googlePurchase;
    }

    @Nullable
    public String getProductId() {
        return productId;
    }

    @Nullable
    public List<IapProductDetails> getProducts() {
        return products;
    }

    @Nullable
    public List<IapProduct> getInvalidProducts() {
        return invalidProducts;
    }

    @Nullable
    public List<IapPurchase> getPurchases() {
        return purchases;
    }

    public static class Builder {
        /**
         * The builder writes into one instance and build returns that same object, so setters
         * called after build still change it, and building twice gives the same instance.
         */
        private final LogParams params = new LogParams();

        private Builder() {
        }

        public Builder with(@Nullable IapProduct product) {
            params.product = product;
            return this;
        }

        /**
         * A bare null literal passed to with is ambiguous among these overloads and does not
         * compile; a typed null variable picks one overload.
         */
        public Builder with(@Nullable String productId) {
            params.productId = productId;
            return this;
        }

        public Builder with(@Nullable IapReservation reservation) {
            params.reservation = reservation;
            return this;
        }

        /**
         * Overloads resolve by static type, so a billing Purchase lands in googlePurchase and an
         * IapPurchase lands in purchase.
         */
        public Builder with(@Nullable Purchase purchase) {
            params.googlePurchase = purchase;
            return this;
        }

        public Builder with(@Nullable IapPurchase purchase) {
            params.purchase = purchase;
            return this;
        }

        public Builder purchases(@Nullable List<IapPurchase> purchases) {
            params.purchases = purchases;
            return this;
        }

        public Builder productDetails(@Nullable List<IapProductDetails> products) {
            params.products = products;
            return this;
        }

        public Builder invalidProducts(@Nullable List<IapProduct> invalidProducts) {
            params.invalidProducts = invalidProducts;
            return this;
        }

        public LogParams build() {
            return params;
        }
    }
}
