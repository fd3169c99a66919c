/*
 * Converts the outcome of a purchase-update callback, and the records that came with it, into a
 * list of per-purchase results. The constructor takes the overall result and the records. runTask
 * logs and reports them, then decides in a fixed order. A failed overall result wins first, then a
 * null record list, and only then is each record processed against its own transaction. Every path
 * returns a list rather than throwing for a single bad record.
 */
package com.pridalio.android.iap.google.task;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapLog;
import com.pridalio.android.iap.IapPurchase;
import com.pridalio.android.iap.IapPurchaseResult;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.IapResults;
import com.pridalio.android.iap.google.AccountInfo;
import com.pridalio.android.iap.google.BillingContext;
import com.pridalio.android.iap.google.logging.LogReporter;

import java.util.ArrayList;
import java.util.List;

class UpdatePurchasesTask extends PurchaseProcessingTask<List<IapPurchaseResult>> {

    /**
     * The overall outcome of the update. When it is a failure, the records are never looked at.
     */
    @NonNull
    private final IapResult result;
    /**
     * Null and empty lists are kept apart. Null gives one result built from NULL_UPDATE_PURCHASES,
     * while an empty list gives an empty results list.
     */
    @Nullable
    private final List<BillingContext.PurchaseRecord> updatedPurchases;

    UpdatePurchasesTask(@NonNull final BillingContext context, @Nullable final AccountInfo registeredUser,
                        @NonNull final IapResult result,
                        @Nullable final List<BillingContext.PurchaseRecord> updatedPurchases) {
        super(context, "UPDATE_PURCHASES", registeredUser);
        this.result = result;
        this.updatedPurchases = updatedPurchases;
    }

    @VisibleForTesting
    UpdatePurchasesTask(@NonNull final BillingContext context, @Nullable final AccountInfo registeredUser,
                        @NonNull final LogReporter reporter,
                        @NonNull final IapResult result,
                        @Nullable final List<BillingContext.PurchaseRecord> updatedPurchases) {
        super(context, "UPDATE_PURCHASES", registeredUser, reporter);
        this.result = result;
        this.updatedPurchases = updatedPurchases;
    }

    @Override
    @NonNull
    @WorkerThread
    public List<IapPurchaseResult> call() throws IapException {
        return runTask();
    }

    @NonNull
    @WorkerThread
    public List<IapPurchaseResult> runTask() throws IapException {
        IapLog.d(TAG, String.format(
            "Execute the purchases updating task.\n" +
                "resultCode: %s\n" +
                "resultMessage: %s\n" +
                "updatedPurchases: %s",
            result.getCode(), result.getMessage(), updatedPurchases
        ));

        // A null record list is reported as 0 purchases, so the message is built without
        // dereferencing it.
        reportEvent("UPDATE_PURCHASES", "Update purchase(code: " + result.getCode()
                + ", message: " + result.getMessage() + ", "
                + (updatedPurchases != null ? updatedPurchases.size() : 0) + " purchases).");

        final List<IapPurchaseResult> results = new ArrayList<>();

        // The failure check runs before the null check. A failed result that arrives with null
        // records therefore returns that failure, not the NULL_UPDATE_PURCHASES result.
        if (result.isFailure()) {
            results.add(new IapPurchaseResult(result));
            return results;
        }

        if (updatedPurchases == null) {
            results.add(new IapPurchaseResult(IapResults.NULL_UPDATE_PURCHASES));
            return results;
        }

        // Produces one result per record, in the same order, with each IapException caught and
        // wrapped. For example, two records where the first fails give a list of failure, then
        // success.
        for (final BillingContext.PurchaseRecord updatedPurchase : updatedPurchases) {
            IapLog.d(TAG, "Updated purchase: " + updatedPurchase);
            IapPurchaseResult result;
            try {
                // Each record carries its transaction, so every purchase is processed against the
                // flow that started it.
                final IapPurchase purchase = processPurchase(updatedPurchase.getPurchase(), updatedPurchase.getTransaction());
                // This uses the shared IapResults.SUCCESS constant rather than building a new
                // success result.
                result = new IapPurchaseResult(IapResults.SUCCESS, purchase);
            } catch (final IapException e) {
                IapLog.e(TAG, "Failed to purchase: " + e);
                result = new IapPurchaseResult(e);
            }

            results.add(result);
        }

        IapLog.d(TAG, "Purchases updating task finished: " + results);
        return results;
    }

}
