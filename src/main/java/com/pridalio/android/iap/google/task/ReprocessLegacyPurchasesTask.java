/*
 * Retries purchases saved in the legacy local store and clears the ones that are finished. runTask
 * reads all entries and runs each purchase through processPurchase with no known transaction. It
 * wraps each outcome in an IapPurchaseResult, so one failed entry does not stop the others. An
 * entry is removed from the store when it succeeds or fails with result code 8; any other failure
 * keeps it for a later run. The returned list holds one result per entry, in the order the store
 * gave them.
 */
package com.pridalio.android.iap.google.task;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.android.billingclient.api.Purchase;
import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapLog;
import com.pridalio.android.iap.IapPurchase;
import com.pridalio.android.iap.IapPurchaseResult;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.google.AccountInfo;
import com.pridalio.android.iap.google.BillingContext;
import com.pridalio.android.iap.google.legacy.LegacyPurchaseStore;
import com.pridalio.android.iap.google.logging.LogReporter;

import java.util.ArrayList;
import java.util.List;

class ReprocessLegacyPurchasesTask extends PurchaseProcessingTask<List<IapPurchaseResult>> {

    @NonNull
    private final Context context;

    @Override
    @NonNull
    @WorkerThread
    public List<IapPurchaseResult> call() throws IapException {
        return runTask();
    }

    ReprocessLegacyPurchasesTask(@NonNull final BillingContext billingContext,
                                 @NonNull final String taskName,
                                 @Nullable final AccountInfo registeredUser) {
        super(billingContext, taskName, registeredUser);
        // The context is taken once from the billing context and used to open the legacy store on
        // each run.
        this.context = billingContext.getContext();
    }

    @VisibleForTesting
    ReprocessLegacyPurchasesTask(@NonNull final BillingContext billingContext,
                                 @NonNull final String taskName,
                                 @Nullable final AccountInfo registeredUser,
                                 @NonNull final LogReporter logReporter) {
        super(billingContext, taskName, registeredUser, logReporter);
        this.context = billingContext.getContext();
    }

    @WorkerThread
    @NonNull
    public List<IapPurchaseResult> runTask() throws IapException {
        IapLog.d(TAG, "Execute the legacy purchases reprocessing task.");

        final LegacyPurchaseStore legacyPurchaseStore = new LegacyPurchaseStore(context);
        final List<LegacyPurchaseStore.Entry> legacyPurchases = legacyPurchaseStore.getLegacyPurchases();

        // A null list from the store is treated like an empty one: zero is logged and an empty
        // result list is returned.
        IapLog.d(TAG, (legacyPurchases != null ? legacyPurchases.size() : 0) + " legacy purchases exist.");

        final List<IapPurchaseResult> results = new ArrayList<>();
        if (legacyPurchases != null) {
            if (!legacyPurchases.isEmpty()) {
                // One summary event is reported per run, and only when at least one legacy
                // purchase exists.
                reportEvent("REPROCESS_LEGACY_PURCHASES",
                        "Reprocess legacy purchases(" + legacyPurchases.size() + " purchases).");
            }

            for (final LegacyPurchaseStore.Entry entry : legacyPurchases) {
                final Purchase purchase = entry.getPurchase();
                IapLog.d(TAG, "Legacy purchase: " + purchase);

                IapPurchaseResult result;
                try {
                    // Passing null makes processPurchase rebuild the transaction from the purchase
                    // itself.
                    final IapPurchase iapPurchase = processPurchase(purchase, null);
                    result = new IapPurchaseResult(IapResult.newSuccess(), iapPurchase);
                } catch (final IapException e) {
                    IapLog.e(TAG, "Failed to reprocess legacy purchase: " + e);
                    result = new IapPurchaseResult(e);
                }

                // A success or a failure with code 8 deletes the entry; a failure with any other
                // code keeps it, so it is tried again on the next run.
                if (result.isSuccess() || result.getCode() == 8) {
                    final String key = entry.getKey();
                    IapLog.d(TAG, "Delete the legacy purchase(" + key + ") in the database.");
                    reportEvent("REPROCESS_LEGACY_PURCHASES", "Delete the legacy purchase("
                            + key + ") in the database.");

                    legacyPurchaseStore.removeLegacyPurchase(key);
                }

                // Every entry gets a result here, whether or not it was deleted.
                results.add(result);
            }
        }

        IapLog.d(TAG, "Legacy purchases reprocessing task finished: " + results);

        return results;
    }
}
