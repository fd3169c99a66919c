/*
 * Turns IAP products and product details into the JSON objects handed to Unity. The details
 * overload starts from the product overload's object and adds the detail fields to it, so a
 * details object carries both sets of keys.
 */
package com.pridalio.android.unity.iap;

import androidx.annotation.NonNull;

import com.pridalio.android.iap.IapProduct;
import com.pridalio.android.iap.IapProductDetails;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Products as the JSON that Unity reads.
 */
public final class IapProductExtension {

    private IapProductExtension() {
    }

    @NonNull
    public static JSONObject toJsonObject(@NonNull IapProduct product) {
        try {
            // A key whose value is null is left out of the object, whether it is written with put
            // or putOpt.
            return new JSONObject()
                    .put("productId", product.getProductId())
                    .putOpt("productSeq", product.getProductSequence())
                    .put("productType", product.getProductType())
                    .putOpt("productName", product.getProductName())
                    .put("activated", product.isActivated());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @NonNull
    public static JSONObject toJsonObject(@NonNull IapProductDetails details) {
        try {
            // The cast selects the IapProduct overload; without it, overload resolution would pick
            // this method again and it would call itself.
            return toJsonObject((IapProduct) details)
                    .putOpt("productTitle", details.getProductTitle())
                    .putOpt("productDescription", details.getProductDescription())
                    .put("price", details.getPrice())
                    .put("priceAmountMicros", details.getPriceAmountMicros())
                    .putOpt("priceCurrencyCode", details.getPriceCurrencyCode())
                    .putOpt("localizedPrice", details.getLocalizedPrice())
                    .putOpt("subscriptionPeriod", details.getSubscriptionPeriod())
                    .putOpt("freeTrialPeriod", details.getFreeTrialPeriod());
        } catch (JSONException e) {
            // org.json's put throws JSONException for a non-finite number, such as a NaN price; it
            // is rethrown unchecked so callers need no catch.
            throw new IllegalStateException(e);
        }
    }
}
