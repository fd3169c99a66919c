/*
 * Holds one product as the purchase server lists it: its id, its type, an optional sequence and
 * name, and whether it is activated. Instances are immutable. BillingContext builds them from the
 * server's product list, and IapProductDetails copies every value except the id when it adds store
 * data.
 */
package com.pridalio.android.iap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A product registered on the purchase server.
 */
public class IapProduct {

    @NonNull
    private final String productId;
    @Nullable
    private final String productSequence;
    @NonNull
    private final String productType;
    @Nullable
    private final String productName;
    private final boolean activated;

    public IapProduct(@NonNull String productId, @Nullable String productSequence, @NonNull String productType,
                      @Nullable String productName, boolean activated) {
        this.productId = productId;
        this.productSequence = productSequence;
        this.productType = productType;
        this.productName = productName;
        this.activated = activated;
    }

    @NonNull
    public String getProductId() {
        return productId;
    }

    @Nullable
    public String getProductSequence() {
        return productSequence;
    }

    @NonNull
    public String getProductType() {
        return productType;
    }

    @Nullable
    public String getProductName() {
        return productName;
    }

    public boolean isActivated() {
        return activated;
    }

    @NonNull
    @Override
    public String toString() {
        // Only an inactive product gets a marker, e.g. IapProduct{gem_100, CONSUMABLE, not
        // activated}, while an active one prints as IapProduct{gem_100, CONSUMABLE}.
        return "IapProduct{" + productId + ", " + productType + (activated ? "" : ", not activated") + "}";
    }
}
