/*
 * Starts a store purchase flow for one product on a worker thread. runTask checks the user, then
 * looks up and checks the product. It settles any earlier purchase of the same product, fetches
 * the product's store details and reserves a purchase with the developer payload and extra params.
 * Only then does it open the flow on the given activity. An IapException from any step stops the
 * sequence before the launch. The task returns null on success, so its result says nothing about
 * how the purchase itself ends.
 */
package com.pridalio.android.iap.google.task;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapLog;
import com.pridalio.android.iap.IapProduct;
import com.pridalio.android.iap.IapReservation;
import com.pridalio.android.iap.google.AccountInfo;
import com.pridalio.android.iap.google.BillingContext;
import com.pridalio.android.iap.google.logging.LogReporter;
import com.pridalio.android.iap.util.IapHelper;

import java.util.Map;

class LaunchPurchaseTask extends ReprocessPurchaseTask<Void> {

    private static final String TAG = "LaunchPurchaseFlowTask";

    /**
     * Activity that hosts the purchase flow; the task keeps a reference to it until the launch.
     */
    @NonNull
    private final Activity activity;
    @NonNull
    private final String productId;
    @Nullable
    private final String developerPayload;
    /**
     * Optional extra key-value pairs passed to reservePurchase together with the developer
     * payload; may be null.
     */
    @Nullable
    private final Map<String, String> params;

    @Override
    @NonNull
    @WorkerThread
    public Void call() throws IapException {
        return runTask();
    }

    LaunchPurchaseTask(@NonNull final BillingContext billingContext,
                       @NonNull final Activity activity,
                       @Nullable final AccountInfo registeredUser,
                       @NonNull final String productId,
                       @Nullable final String developerPayload,
                       @Nullable final Map<String, String> params) {
        super(billingContext, "LAUNCH_PURCHASE", registeredUser);
        this.activity = activity;
        this.productId = productId;
        this.developerPayload = developerPayload;
        this.params = params;
    }

    /**
     * Same as the main constructor but takes the log reporter as a parameter, so tests can observe
     * reported events and errors.
     */
    @VisibleForTesting
    LaunchPurchaseTask(@NonNull final BillingContext billingContext,
                       @NonNull final LogReporter logReporter,
                       @NonNull final Activity activity,
                       @Nullable final AccountInfo registeredUser,
                       @NonNull final String productId,
                       @Nullable final String developerPayload,
                       @Nullable final Map<String, String> params) {
        super(billingContext, "LAUNCH_PURCHASE", registeredUser, logReporter);
        this.activity = activity;
        this.productId = productId;
        this.developerPayload = developerPayload;
        this.params = params;
    }

    @WorkerThread
    @NonNull
    public Void runTask() throws IapException {
        IapLog.d(TAG, "Execute the purchase flow launching task.\nproductId: " + productId
                + "\ndeveloperPayload: " + developerPayload);
        checkUserId();

        final IapProduct iapProduct = queryProduct(productId);
        checkProduct(iapProduct);
        // Runs before the details query and the new reservation, so an earlier purchase of the
        // same product is settled first.
        reprocessExistingPurchase(iapProduct);

        final SkuDetails skuDetails = queryProductDetails(iapProduct);
        final IapReservation reservation = reservePurchase(iapProduct, skuDetails,
                developerPayload, params);

        launchPurchaseFlow(activity, skuDetails, reservation);

        IapLog.i(TAG, "Purchase flow launching was successful.");

        return null;
    }

    // Reprocesses an existing purchase of the same product before a new purchase flow starts.
    @VisibleForTesting
    @WorkerThread
    void reprocessExistingPurchase(@NonNull final IapProduct iapProduct) throws IapException {
        // Consumable products: any IapException from reprocessing is ignored and the launch goes
        // on.
        if (IapHelper.isConsumable(iapProduct)) {// consumable
            try {
                reprocessPurchaseBySku(BillingClient.SkuType.INAPP, iapProduct.getProductId());
            } catch (final IapException ignored) {
            }
        } else if (IapHelper.isAutoRenewable(iapProduct)
                || IapHelper.isConsumableAutoRenewable(iapProduct)) { // auto-renewable or consumable auto-renewable
            // Subscription types: unlike the consumable branch, a reprocessing failure propagates
            // and runTask stops before querying details. Any other product type reprocesses
            // nothing.
            reprocessPurchaseBySku(BillingClient.SkuType.SUBS, iapProduct.getProductId());
        }
    }
}
