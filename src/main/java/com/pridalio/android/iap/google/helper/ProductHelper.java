/*
 * Bridges the app's own product and purchase model with Play Billing types. It maps product type
 * names to a billing SKU type, answers yes/no questions about purchases, and copies SkuDetails
 * fields into an IapProductDetails builder.
 */
package com.pridalio.android.iap.google.helper;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.pridalio.android.iap.IapProduct;
import com.pridalio.android.iap.IapProductDetails;
import com.pridalio.android.iap.IapPurchase;
import com.pridalio.android.iap.util.IapHelper;
import com.pridalio.android.util.TextUtil;

/**
 * 상품과 관련된 헬퍼 클래스입니다.
 */
public class ProductHelper {
    @NonNull
    public static String toStoreProductType(@NonNull String productType) {
        // The match is a case-sensitive String switch, so "consumable" is rejected, and a null
        // argument throws NullPointerException before any case is tested.
        switch (productType) {
            case "CONSUMABLE": // Fall through
            case "NON_CONSUMABLE": // Fall through
            case "NON_RENEWABLE":
                // 정기 결제가 아닌 상품은 모두 인앱 상품으로 처리합니다.
                return BillingClient.SkuType.INAPP;
            case "AUTO_RENEWABLE": // Fall through
            case "CONSUMABLE_AUTO_RENEWABLE":
                // 정기 유형의 상품은 모두 구독 상품으로 처리합니다.
                return BillingClient.SkuType.SUBS;
            // An unknown type name fails immediately, so it never reaches a billing query with a
            // guessed SKU type.
            default:
                throw new IllegalArgumentException(
                        "Unsupported product type(" + productType + ").");
        }
    }

    public static boolean isOrderIdEmpty(@NonNull Purchase purchase) {
        return TextUtil.isEmpty(purchase.getOrderId());
    }

    public static boolean isPromoPurchase(@NonNull IapPurchase purchase) {
        // equalsIgnoreCase returns false for a null argument, so a purchase with no purchase type
        // is never treated as promotional.
        return "Promo".equalsIgnoreCase(purchase.getPurchaseType());
    }

    public static boolean isPurchased(@NonNull Purchase purchase) {
        // Only the PURCHASED state counts, so pending or unspecified purchases return false.
        return purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
    }

    @NonNull
    public static IapProductDetails buildProductDetails(
            @NonNull IapProduct product, @NonNull  SkuDetails skuDetails) {
        // The price is passed twice: as a float converted from micros (millionths of the currency
        // unit, so 1990000 means 1.99) and as the raw micros value, with the store's localized
        // string kept separately.
        return new IapProductDetails.Builder(product)
                .setProductId(skuDetails.getSku())
                .setProductTitle(skuDetails.getTitle())
                .setProductDescription(skuDetails.getDescription())
                .setPrice(IapHelper.priceFloatValueOfMicros(skuDetails.getPriceAmountMicros()))
                .setPriceAmountMicros(skuDetails.getPriceAmountMicros())
                .setPriceCurrencyCode(skuDetails.getPriceCurrencyCode())
                .setLocalizedPrice(skuDetails.getPrice())
                .setSubscriptionPeriod(skuDetails.getSubscriptionPeriod())
                .setFreeTrialPeriod(skuDetails.getFreeTrialPeriod())
                .build();
    }
}
