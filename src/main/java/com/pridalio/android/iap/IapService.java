/*
 * Declares what a store backend offers to ToastIap: setup and disposal, the current user id, a
 * product-details query, launching a purchase flow, and two purchase queries. Results arrive
 * through the nested listeners, not return values. launchPurchaseFlow takes no listener, so the
 * outcome of a purchase flow goes to the PurchasesUpdatedListener given when the service is
 * created.
 */
package com.pridalio.android.iap;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * A store's in-app purchase service.
 */
public interface IapService {

    interface SetupFinishedListener {
        void onSetupFinished(@NonNull IapResult result);
    }

    interface PurchasesUpdatedListener {
        void onPurchasesUpdated(@NonNull List<IapPurchaseResult> purchaseResults);
    }

    interface ProductDetailsResponseListener {
        void onProductDetailsResponse(@NonNull IapResult result,
                                      @Nullable List<IapProductDetails> productDetailsList,
                                      @Nullable List<IapProduct> invalidProducts);
    }

    interface PurchasesResponseListener {
        void onPurchasesResponse(@NonNull IapResult result, @Nullable List<IapPurchase> purchases);
    }

    void startSetup(@NonNull SetupFinishedListener listener);

    void dispose();

    void setUserId(@Nullable String userId);

    @Nullable
    String getUserId();

    void queryProductDetails(@NonNull Activity activity, @NonNull ProductDetailsResponseListener listener);

    void launchPurchaseFlow(@NonNull Activity activity, @NonNull IapPurchaseFlowParams params);

    void queryConsumablePurchases(@NonNull Activity activity, @NonNull PurchasesResponseListener listener);

    void queryActivatedPurchases(@NonNull Activity activity, @NonNull PurchasesResponseListener listener);
}
