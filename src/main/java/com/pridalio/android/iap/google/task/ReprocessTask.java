/*
 * Re-runs purchase processing for purchases found by querying the store instead of by a purchase
 * flow. reprocessAll walks in-app products and then subscriptions through reprocessPurchases and
 * merges the results. reprocessPurchases turns each queried purchase into its own success or
 * failure result, so one bad purchase does not stop the rest. For in-app products it also appends
 * whatever the legacy reprocessor task returns. The concrete result type T is left to subclasses
 * through PurchaseProcessingTask.
 */
package com.pridalio.android.iap.google.task;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapLog;
import com.pridalio.android.iap.IapPurchase;
import com.pridalio.android.iap.IapPurchaseResult;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.google.AccountInfo;
import com.pridalio.android.iap.google.BillingContext;
import com.pridalio.android.iap.google.logging.LogReporter;

import java.util.ArrayList;
import java.util.List;

abstract class ReprocessTask<T> extends PurchaseProcessingTask<T> {

    ReprocessTask(@NonNull final BillingContext context, @NonNull final String taskName,
                  @Nullable final AccountInfo registeredUser) {
        super(context, taskName, registeredUser);
    }

    @VisibleForTesting
    ReprocessTask(@NonNull final BillingContext context, @NonNull final String taskName,
                  @Nullable final AccountInfo registeredUser,
                  @NonNull final LogReporter logReporter) {
        super(context, taskName, registeredUser, logReporter);
    }

    @NonNull
    @WorkerThread
    List<IapPurchaseResult> reprocessAll() {
        final List<IapPurchaseResult> results = new ArrayList<>();

        // In-app types are handled before subscriptions, so in-app results always come first in
        // the merged list.
        for (final String skuType : new String[]{BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
            // If reprocessPurchases throws an IapException, that type contributes no results at
            // all. The other type is still tried, so a failed in-app query does not block
            // subscriptions.
            try {
                results.addAll(reprocessPurchases(skuType));
            } catch (final IapException ignored) {
                // no op.
            }
        }

        return results;
    }

    @NonNull
    @WorkerThread
    List<IapPurchaseResult> reprocessPurchases(@NonNull String skuType) throws IapException {
        final List<Purchase> purchases = queryPurchases(skuType);
        // The event is reported only when the query found something, so an empty store query stays
        // silent.
        if (!purchases.isEmpty())
            reportEvent("REPROCESS_PURCHASES", "Reprocess purchases(skuType: " + skuType + ", " + purchases.size() + " purchases).");

        final List<IapPurchaseResult> results = new ArrayList<>();

        // Each queried purchase yields exactly one result, in query order. For example, with three
        // purchases where the second throws, the list holds success, failure, success, and the
        // loop never aborts.
        for (final Purchase purchase : purchases) {
            IapLog.d(TAG, "Purchase: " + purchase);
            IapPurchaseResult result;
            try {
                // No transaction is passed here, because these purchases are found by query and
                // not by a purchase flow.
                final IapPurchase processed = processPurchase(purchase, null);
                result = new IapPurchaseResult(IapResult.newSuccess(), processed);
            } catch (final IapException e) {
                IapLog.e(TAG, "Failed to reprocess purchase: " + e);
                result = new IapPurchaseResult(e);
            }

            results.add(result);
        }

        // In-app products additionally run the follow-up reprocessing task.
        if (BillingClient.SkuType.INAPP.equals(skuType)) {
            try {
                // Legacy results go after the per-purchase results. If creating or running the
                // legacy task throws, a single failure result is appended in their place and
                // nothing is rethrown.
                results.addAll(createLegacyReprocessor().createTask().call());
            } catch (final IapException e) {
                IapLog.e(TAG, "Failed to reprocess purchase: " + e);
                results.add(new IapPurchaseResult(e));
            }
        }

        return results;
    }

}
