/*
 * Returns the consumable purchases of the registered user. runTask checks the user id and checks
 * that the in-app SKU type passes validation. It then gets the list from the inherited
 * queryConsumablePurchases and logs it. An event with the count and the purchases is reported only
 * for a non-empty list. Any IapException from these steps reaches the caller unchanged.
 */
package com.pridalio.android.iap.google.task;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.android.billingclient.api.BillingClient;
import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapLog;
import com.pridalio.android.iap.IapPurchase;
import com.pridalio.android.iap.google.AccountInfo;
import com.pridalio.android.iap.google.BillingContext;
import com.pridalio.android.iap.google.logging.LogParams;
import com.pridalio.android.iap.google.logging.LogReporter;

import java.util.List;

class QueryConsumablePurchasesTask extends ReprocessTask<List<IapPurchase>> {

    @Override
    @NonNull
    @WorkerThread
    public List<IapPurchase> call() throws IapException {
        return runTask();
    }

    QueryConsumablePurchasesTask(@NonNull final BillingContext billingContext,
                                 @Nullable final AccountInfo registeredUser) {
        super(billingContext, "QUERY_CONSUMABLE_PURCHASES", registeredUser);
    }

    @VisibleForTesting
    QueryConsumablePurchasesTask(@NonNull final BillingContext billingContext,
                                 @Nullable final AccountInfo registeredUser,
                                 @NonNull final LogReporter logReporter) {
        super(billingContext, "QUERY_CONSUMABLE_PURCHASES", registeredUser, logReporter);
    }

    @WorkerThread
    @NonNull
    public List<IapPurchase> runTask() throws IapException {
        IapLog.d(TAG, "Execute the consumable purchases query task.");
        checkUserId();
        // Runs before the query, so if the in-app type fails validation and throws, no store query
        // is made.
        validateProductType(BillingClient.SkuType.INAPP);

        final List<IapPurchase> purchaseList = queryConsumablePurchases();

        IapLog.d(TAG, "Consumable purchases query was successful: " + purchaseList);

        // Nothing is reported for an empty list; the list is still returned, possibly empty.
        if (!purchaseList.isEmpty()) {
            final LogParams params = LogParams.builder()
                    .purchases(purchaseList).build();
            reportEvent("QUERY_CONSUMABLE_PURCHASES",
                    "Consumable purchases query was successful(" + purchaseList.size() + " purchases).",
                    params);
        }

        return purchaseList;
    }
}
