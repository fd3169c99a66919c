/*
 * Returns the purchases that are currently active for the registered user. runTask checks the user
 * id and gets the list from the inherited queryActivatedPurchases. It logs the list and reports an
 * event with the count and the purchases only when the list is not empty. Errors from the user
 * check or the query reach the caller unchanged.
 */
package com.pridalio.android.iap.google.task;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapLog;
import com.pridalio.android.iap.IapPurchase;
import com.pridalio.android.iap.google.AccountInfo;
import com.pridalio.android.iap.google.BillingContext;
import com.pridalio.android.iap.google.logging.LogParams;
import com.pridalio.android.iap.google.logging.LogReporter;

import java.util.List;

class QueryActivatedPurchasesTask extends ReprocessTask<List<IapPurchase>> {

    @Override
    @NonNull
    @WorkerThread
    public List<IapPurchase> call() throws IapException {
        return runTask();
    }

    QueryActivatedPurchasesTask(@NonNull final BillingContext billingContext,
                                @Nullable final AccountInfo registeredUser) {
        super(billingContext, "QUERY_ACTIVATED_PURCHASES", registeredUser);
    }

    @VisibleForTesting
    QueryActivatedPurchasesTask(@NonNull final BillingContext billingContext,
                                @Nullable final AccountInfo registeredUser,
                                @NonNull final LogReporter logReporter) {
        super(billingContext, "QUERY_ACTIVATED_PURCHASES", registeredUser, logReporter);
    }

    @WorkerThread
    @NonNull
    public List<IapPurchase> runTask() throws IapException {
        IapLog.d(TAG, "Execute the activated purchase query task.");
        // Runs before the query, so if the user check throws, the store is never queried.
        checkUserId();

        final List<IapPurchase> purchaseList = queryActivatedPurchases();

        IapLog.d(TAG, "Activated purchases query was successful: " + purchaseList);

        // An empty list is returned without a report, so reported events only cover queries that
        // found purchases; for example, three purchases give the message "(3 purchases)".
        if (!purchaseList.isEmpty()) {
            final LogParams params = LogParams.builder()
                    .purchases(purchaseList).build();
            reportEvent("QUERY_ACTIVATED_PURCHASES",
                    "Activated purchases query was successful(" + purchaseList.size() + " purchases).",
                    params);
        }

        return purchaseList;
    }
}
