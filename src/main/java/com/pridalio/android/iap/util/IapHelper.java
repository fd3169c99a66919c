/*
 * Static helpers that turn a price in micros into a float and test a product's type string against
 * fixed names.
 */
package com.pridalio.android.iap.util;

import androidx.annotation.NonNull;

import com.pridalio.android.iap.IapProduct;

/**
 * Product type and price helpers.
 */
public final class IapHelper {

    private IapHelper() {
    }

    /**
     * For example 1990000 micros is 1.99.
     */
    public static float priceFloatValueOfMicros(long priceAmountMicros) {
        // The float literal forces float division, so 500000 gives 0.5 rather than the 0 of long
        // division; very large amounts lose digits in a float.
        return priceAmountMicros / 1000000f;
    }

    public static boolean isConsumable(@NonNull IapProduct product) {
        // equals on the literal gives false for a null type instead of throwing; matching is
        // exact, so "CONSUMABLE_AUTO_RENEWABLE" fails here.
        return "CONSUMABLE".equals(product.getProductType());
    }

    public static boolean isAutoRenewable(@NonNull IapProduct product) {
        return "AUTO_RENEWABLE".equals(product.getProductType());
    }

    public static boolean isConsumableAutoRenewable(@NonNull IapProduct product) {
        return "CONSUMABLE_AUTO_RENEWABLE".equals(product.getProductType());
    }
}
