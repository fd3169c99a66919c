/*
 * Lets purchase-processing tasks settle the existing purchase of one product.
 * reprocessPurchaseBySku queries the store's purchases of the given SKU type and looks for one
 * whose SKU equals the product id. On a match it reports an event and runs that purchase through
 * processPurchase, which rebuilds its transaction. It returns the processed purchase, or null when
 * nothing matches. Query and processing errors propagate.
 */
package com.pridalio.android.iap.google.task;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.android.billingclient.api.Purchase;
import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapPurchase;
import com.pridalio.android.iap.google.AccountInfo;
import com.pridalio.android.iap.google.BillingContext;
import com.pridalio.android.iap.google.logging.LogReporter;

import java.util.List;

abstract class ReprocessPurchaseTask<T> extends PurchaseProcessingTask<T> {

    ReprocessPurchaseTask(@NonNull final BillingContext billingContext,
                          @NonNull final String taskName,
                          @Nullable final AccountInfo registeredUser) {
        super(billingContext, taskName, registeredUser);
    }

    @VisibleForTesting
    ReprocessPurchaseTask(@NonNull final BillingContext billingContext,
                          @NonNull final String taskName,
                          @Nullable final AccountInfo registeredUser,
                          @NonNull final LogReporter logReporter) {
        super(billingContext, taskName, registeredUser, logReporter);
    }

    @Nullable
    @WorkerThread
    IapPurchase reprocessPurchaseBySku(@NonNull final String productType,
                                       @NonNull final String productId) throws IapException {
        final List<Purchase> purchaseList = queryPurchases(productType);
        // Only the first matching purchase is processed; any later purchase with the same SKU is
        // left untouched, and an empty list gives null.
        for (final Purchase purchase : purchaseList) {
            if (productId.equals(purchase.getSku())) {
                reportEvent("REPROCESS_PURCHASE",
                        "Reprocess purchases(skuType: " + productType + ").");
                return processPurchase(purchase, null);
            }
        }

        return null;
    }
}
