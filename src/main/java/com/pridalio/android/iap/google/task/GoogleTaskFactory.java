/*
 * Builds task objects bound to one BillingContext. Each create method returns a new task holding
 * that service plus the caller's account info and arguments. Instances come only from of(),
 * because the constructor is private.
 */
package com.pridalio.android.iap.google.task;

import android.app.Activity;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.iap.IapProduct;
import com.pridalio.android.iap.IapProductDetails;
import com.pridalio.android.iap.IapPurchase;
import com.pridalio.android.iap.IapPurchaseFlowParams;
import com.pridalio.android.iap.IapPurchaseResult;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.IapService;
import com.pridalio.android.iap.IapTask;
import com.pridalio.android.iap.google.AccountInfo;
import com.pridalio.android.iap.google.BillingContext;

import java.util.List;

public class GoogleTaskFactory {

    @NonNull
    private final BillingContext service;

    private GoogleTaskFactory(@NonNull final BillingContext service) {
        this.service = service;
    }

    @NonNull
    public IapTask<Void> createSetupTask(
            @Nullable final AccountInfo accountInfo, @NonNull final IapService.SetupFinishedListener listener) {
        // The setup task receives the listener, so the setup outcome reaches the caller through
        // it.
        return new SetupTask(service, accountInfo, listener);
    }

    @NonNull
    public IapTask<Void> createRegisterUserTask(@Nullable final AccountInfo accountInfo) {
        // The account info may be null and is handed to the task unchecked.
        return new LoginTask(service, accountInfo);
    }

    @NonNull
    public IapTask<Pair<List<IapProductDetails>, List<IapProduct>>> createProductQueryTask(
            @Nullable final AccountInfo accountInfo) {
        return new QueryProductsDetailsTask(service, accountInfo);
    }

    @NonNull
    public IapTask<Void> createPurchaseTask(@NonNull final Activity activity, @Nullable final AccountInfo accountInfo,
                                            @NonNull final IapPurchaseFlowParams params) {
        // Unpacks the flow params into product ID, developer payload and extras; the params object
        // itself is not kept.
        return new LaunchPurchaseTask(service, activity, accountInfo,
                params.getProductId(), params.getDeveloperPayload(), params.getExtras());
    }

    @NonNull
    public IapTask<List<IapPurchaseResult>> createUpdatePurchasesTask(@Nullable final AccountInfo accountInfo,
                                                                      @NonNull final IapResult result,
                                                                      @Nullable final List<BillingContext.PurchaseRecord> purchases) {
        // The billing result and the purchase list, which may be null, are passed on as received.
        return new UpdatePurchasesTask(service, accountInfo, result, purchases);
    }

    @NonNull
    public IapTask<List<IapPurchase>> createConsumablePurchasesTask(@Nullable final AccountInfo accountInfo) {
        return new QueryConsumablePurchasesTask(service, accountInfo);
    }

    @NonNull
    public IapTask<List<IapPurchase>> createActivatedPurchasesTask(@Nullable final AccountInfo accountInfo) {
        return new QueryActivatedPurchasesTask(service, accountInfo);
    }

    public static GoogleTaskFactory of(@NonNull final BillingContext service) {
        // Each call makes a new factory; nothing is cached or shared between calls.
        return new GoogleTaskFactory(service);
    }

}
