package com.pridalio.android.iap.google.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * Wrapper interface of the Billing Client API.
 */
public interface BillingClientWrapper {

    /**
     * Receives the result from the call of {@link #startConnection(ResultCallback)}.
     */
    interface ResultCallback {

        /**
         * Called to notify that setup is complete.
         *
         * @param result The result of the setup process.
         */
        void onResult(@NonNull BillingResult result);

    }

    /**
     * Receives the result from the call of {@link #queryPurchasesAsync(String, PurchasesCallback)}.
     */
    interface PurchasesCallback {

        /**
         * Called to notify that a query purchases operation completed.
         *
         * @param result    The result of the query operation.
         * @param purchases A list of purchases. Can be {@code null}.
         */
        void onPurchasesQueried(@NonNull BillingResult result,
                                @Nullable List<Purchase> purchases);

    }

    final class BillingClientBuilder {

        @NonNull
        private final Context context;
        @Nullable
        private PurchasesUpdatedListener listener;

        public BillingClientBuilder(@NonNull Context context) {
            this.context = context;
        }

        public BillingClientBuilder setListener(@Nullable PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Each call builds a new GoogleBillingClientImpl using the listener set at that moment,
         * which may be null.
         */
        public BillingClientWrapper build() {
            return new GoogleBillingClientImpl(context, listener);
        }

    }

    /**
     * Returns Google Billing Client API version.
     */
    int getClientVersion();

    /**
     * @see BillingClient#querySkuDetailsAsync(SkuDetailsParams, SkuDetailsResponseListener)
     */
    @NonNull
    @WorkerThread
    List<SkuDetails> querySkuDetails(@NonNull SkuDetailsParams params) throws BillingException, InterruptedException;

    /**
     * @see BillingClient#queryPurchases(String)
     * @see BillingClient#queryPurchasesAsync(String, PurchasesResponseListener)
     */
    @NonNull
    @WorkerThread
    List<Purchase> queryPurchases(@NonNull String skuType) throws BillingException, InterruptedException;

    /**
     * @see BillingClient#launchBillingFlow(Activity, BillingFlowParams)
     */
    void launchBillingFlow(@NonNull Activity activity,
                           @NonNull BillingFlowParams params);

    /**
     * @see BillingClient#acknowledgePurchase(AcknowledgePurchaseParams, AcknowledgePurchaseResponseListener)
     */
    @WorkerThread
    void acknowledgePurchase(@NonNull AcknowledgePurchaseParams params) throws BillingException, InterruptedException;

    /**
     * @see BillingClient#acknowledgePurchase(AcknowledgePurchaseParams, AcknowledgePurchaseResponseListener)
     */
    void acknowledgePurchaseAsync(@NonNull AcknowledgePurchaseParams params,
                                  @NonNull AcknowledgePurchaseResponseListener listener);

    /**
     * @see BillingClient#consumeAsync(ConsumeParams, ConsumeResponseListener)
     */
    @WorkerThread
    void consumePurchase(@NonNull ConsumeParams params) throws BillingException, InterruptedException;

    /**
     * @see BillingClient#consumeAsync(ConsumeParams, ConsumeResponseListener)
     */
    void consumePurchaseAsync(@NonNull ConsumeParams params,
                              @NonNull ConsumeResponseListener listener);

    /**
     * Sets the listener of the purchase updates.
     */
    void setPurchasesUpdatedListener(@Nullable PurchasesUpdatedListener listener);

    /**
     * @see BillingClient#querySkuDetailsAsync(SkuDetailsParams, SkuDetailsResponseListener)
     */
    void querySkuDetailsAsync(@NonNull SkuDetailsParams params,
                              @NonNull SkuDetailsResponseListener listener);

    /**
     * @see BillingClient#startConnection(BillingClientStateListener)
     */
    @UiThread
    void startConnection(@NonNull ResultCallback callback);

    /**
     * @see BillingClient#queryPurchasesAsync(String, PurchasesResponseListener)
     */
    void queryPurchasesAsync(@NonNull String skuType,
                             @NonNull PurchasesCallback callback);

    /**
     * @see BillingClient#endConnection()
     */
    @UiThread
    void endConnection();

}
