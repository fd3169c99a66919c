/*
 * Wraps the Google Play BillingClient so that every request first makes sure a connected client
 * exists. Each async method goes through runWhenReady, which reuses a ready client or builds a new
 * one and waits for its setup. The method then either passes the setup failure to the caller's
 * listener or calls the real client. The blocking methods run on a worker thread, start their
 * async counterpart and wait on a BlockingResultHolder for its callback. Purchase results from the
 * client arrive in onPurchasesUpdated, which clears purchaseInProgress and hands them to the
 * current purchase listener, and endConnection resets all connection state.
 */
package com.pridalio.android.iap.google.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.pridalio.android.iap.IapLog;
import com.pridalio.android.util.UiThreadHelper;
import com.pridalio.android.util.Validate;

import java.util.List;

/**
 * BillingClientWrapper implementation for real Google billing client.
 */
class GoogleBillingClientImpl implements
        PurchasesUpdatedListener,
        BillingClientWrapper {

    private static final String logTag = "GoogleBillingClientImpl";

    /**
     * Value kept in billingVersion until a setup finishes, and whenever the version cannot be read
     * from the client.
     */
    private static final int UNKNOWN_VERSION = -1;

    @NonNull
    private final Context context;

    @NonNull
    private final ProxyActivityWatcher activityWatcher;

    /**
     * Replaced by startBillingClient on every setup attempt and set to null by endConnection, so
     * the ready callbacks check it for null before using it.
     */
    @Nullable
    private BillingClient billingClient;

    /**
     * True only after a setup finished with success; cleared on disconnect and by endConnection,
     * so the next request connects again.
     */
    private boolean ready;

    private int billingVersion = UNKNOWN_VERSION;

    @Nullable
    private PurchasesUpdatedListener purchaseListener;

    /**
     * Set just before a billing flow is launched, and cleared when a purchase result arrives, when
     * the proxy activity is destroyed, or by endConnection; a second launch while it is set
     * throws.
     */
    private boolean purchaseInProgress = false;

    GoogleBillingClientImpl(@NonNull Context context) {
        this(context, null);
    }

    GoogleBillingClientImpl(@NonNull Context context, @Nullable PurchasesUpdatedListener purchaseListener) {
        // Only the application context is kept, so the client built later in createBillingClient
        // is tied to it rather than to the Context passed in, such as an activity.
        this.context = context.getApplicationContext();
        this.purchaseListener = purchaseListener;
        // Its destroy listener is set only in startConnection and cleared in endConnection.
        activityWatcher = new ProxyActivityWatcher();
    }

    @Override
    public int getClientVersion() {
        // Stays at UNKNOWN_VERSION until updateBillingVersion runs at the end of the first setup.
        return billingVersion;
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Cleared before forwarding, so a purchase that the listener starts from inside its
        // callback is not refused as already in progress.
        purchaseInProgress = false;

        // With no listener set, the result is dropped.
        if (purchaseListener != null) {
            purchaseListener.onPurchasesUpdated(billingResult, purchases);
        }
    }

    @Override
    public void startConnection(@NonNull final BillingClientWrapper.ResultCallback callback) {
        log("Starting setup.");

        // Must be called on the UI thread, the same thread that runWhenReady uses for setup.
        Validate.runningOnUiThread();

        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        runWhenReady(new ReadyCallback() {
            @Override
            public void onResult(@NonNull BillingResult billingResult) {
                // When a client is already ready this reports OK without reconnecting; otherwise
                // it carries the result of the new setup.
                callback.onResult(billingResult);
            }
        });

        // A purchase still marked in progress when the proxy activity is destroyed is ended as
        // USER_CANCELED through onPurchasesUpdated, which also clears the flag and notifies the
        // listener.
        activityWatcher.setDestroyListener(new ProxyActivityWatcher.DestroyListener() {
            @Override
            public void onProxyDestroyed() {
                IapLog.i(logTag, "Billing activity has been destroyed.");
                if (purchaseInProgress) {
                    IapLog.d(logTag, "Purchase in progress.");
                    onPurchasesUpdated(BillingErrors.USER_CANCELED, null);
                }
            }
        });
    }

    @Override
    public void endConnection() {
        log("Disposing the billing client.");

        Validate.runningOnUiThread();

        // The destroy listener is removed first, so a later destroy reports nothing; resetting
        // ready makes the next request build a new client.
        activityWatcher.setDestroyListener(null);
        purchaseInProgress = false;
        ready = false;

        if (billingClient != null) {
            billingClient.endConnection();
        }

        billingClient = null;
    }

    @Override
    public void setPurchasesUpdatedListener(@Nullable PurchasesUpdatedListener listener) {
        this.purchaseListener = listener;
    }

    @Override
    public void launchBillingFlow(@NonNull final Activity activity, @NonNull final BillingFlowParams params) {
        runWhenReady(new ReadyCallback() {
            @Override
            public void onResult(@NonNull BillingResult result) {
                // A failed setup goes to the purchase listener with null purchases, and no flow is
                // launched.
                if (BillingResults.isFailure(result)) {
                    if (purchaseListener != null) {
                        purchaseListener.onPurchasesUpdated(result, null);
                    }
                    return;
                }

                if (billingClient == null) {
                    if (purchaseListener != null) {
                        purchaseListener.onPurchasesUpdated(BillingErrors.NOT_INITIALIZED, null);
                    }
                    return;
                }

                log("Launching in-app purchase flow. Replace old SKU? " + (params.getOldSku() != null));

                // The check runs inside the ready callback, so the IllegalStateException is raised
                // wherever that callback runs, not necessarily in the launchBillingFlow call
                // itself.
                if (purchaseInProgress) {
                    throw new IllegalStateException("Billing is already in progress.");
                }

                // Set before launching, so the destroy listener and onPurchasesUpdated treat the
                // flow as open.
                purchaseInProgress = true;
                billingClient.launchBillingFlow(activity, params);
            }
        });
    }

    @WorkerThread
    @NonNull
    @Override
    public List<SkuDetails> querySkuDetails(@NonNull SkuDetailsParams params) throws BillingException, InterruptedException {
        // Must run off the UI thread: the work is posted to the UI thread and this thread then
        // blocks on the holder, so waiting on the UI thread itself could keep that work from
        // running.
        Validate.runningNotOnUiThread();

        final BlockingResultHolder<List<SkuDetails>> holder = new BlockingResultHolder<>();

        querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
                // The result and the list are stored together, and awaitResult returns the stored
                // list.
                holder.set(result, list);
            }
        });

        List<SkuDetails> skuDetailsList = holder.awaitResult();
        // A null list, as sent for setup failures and for NOT_INITIALIZED, becomes a
        // BillingException with UNKNOWN_ERROR.
        if (skuDetailsList == null) {
            throw new BillingException(BillingErrors.UNKNOWN_ERROR);
        }

        return skuDetailsList;
    }

    @Override
    public void querySkuDetailsAsync(@NonNull final SkuDetailsParams params, @NonNull final SkuDetailsResponseListener listener) {
        runWhenReady(new ReadyCallback() {
            @Override
            public void onResult(@NonNull BillingResult result) {
                if (BillingResults.isFailure(result)) {
                    listener.onSkuDetailsResponse(result, null);
                    return;
                }

                if (billingClient == null) {
                    listener.onSkuDetailsResponse(BillingErrors.NOT_INITIALIZED, null);
                    return;
                }

                // The caller's listener is handed straight to the client, so the response comes
                // from the client unchanged.
                billingClient.querySkuDetailsAsync(params, listener);
            }
        });
    }

    @WorkerThread
    @NonNull
    @Override
    public List<Purchase> queryPurchases(@NonNull String productType) throws BillingException, InterruptedException {
        // Same worker-thread rule as querySkuDetails.
        Validate.runningNotOnUiThread();

        final BlockingResultHolder<List<Purchase>> holder = new BlockingResultHolder<>();

        queryPurchasesAsync(productType, new PurchasesCallback() {
            @Override
            public void onPurchasesQueried(@NonNull BillingResult result, @Nullable List<Purchase> purchases) {
                holder.set(result, purchases);
            }
        });

        List<Purchase> purchaseList = holder.awaitResult();
        // A null purchase list is turned into a BillingException with UNKNOWN_ERROR.
        if (purchaseList == null) {
            throw new BillingException(BillingErrors.UNKNOWN_ERROR);
        }

        return purchaseList;
    }

    @Override
    public void queryPurchasesAsync(@NonNull final String productType, @NonNull final PurchasesCallback callback) {
        runWhenReady(new ReadyCallback() {
            @Override
            public void onResult(@NonNull BillingResult result) {
                if (BillingResults.isFailure(result)) {
                    callback.onPurchasesQueried(result, null);
                    return;
                }

                if (billingClient == null) {
                    callback.onPurchasesQueried(BillingErrors.NOT_INITIALIZED, null);
                    return;
                }

                // queryPurchases answers at once, so the callback runs inside this ready callback
                // with the client's result and list.
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(productType);
                callback.onPurchasesQueried(purchasesResult.getBillingResult(), purchasesResult.getPurchasesList());
            }
        });
    }

    @WorkerThread
    @Override
    public void consumePurchase(@NonNull ConsumeParams params) throws BillingException, InterruptedException {
        Validate.runningNotOnUiThread();

        final BlockingResultHolder<String> holder = new BlockingResultHolder<>();

        consumePurchaseAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String purchaseToken) {
                // The purchase token is not kept; only the result is stored, with a null value.
                holder.set(result, null);
            }
        });

        // The returned value is discarded; the call only waits for the consume response.
        holder.awaitResult();
    }

    @Override
    public void consumePurchaseAsync(@NonNull final ConsumeParams params, @NonNull final ConsumeResponseListener listener) {
        runWhenReady(new ReadyCallback() {
            @Override
            public void onResult(@NonNull BillingResult result) {
                if (BillingResults.isFailure(result)) {
                    listener.onConsumeResponse(result, null);
                    return;
                }

                if (billingClient == null) {
                    listener.onConsumeResponse(BillingErrors.NOT_INITIALIZED, null);
                    return;
                }

                // The listener gets the client's consume response directly, including its purchase
                // token.
                billingClient.consumeAsync(params, listener);
            }
        });
    }

    @WorkerThread
    @Override
    public void acknowledgePurchase(@NonNull AcknowledgePurchaseParams params) throws BillingException, InterruptedException {
        Validate.runningNotOnUiThread();

        final BlockingResultHolder<String> holder = new BlockingResultHolder<>();

        acknowledgePurchaseAsync(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult result) {
                holder.set(result, null);
            }
        });

        // Waits for the acknowledge response; the stored value is always null.
        holder.awaitResult();
    }

    @Override
    public void acknowledgePurchaseAsync(@NonNull final AcknowledgePurchaseParams params, @NonNull final AcknowledgePurchaseResponseListener listener) {
        runWhenReady(new ReadyCallback() {
            @Override
            public void onResult(@NonNull BillingResult result) {
                if (BillingResults.isFailure(result)) {
                    listener.onAcknowledgePurchaseResponse(result);
                    return;
                }

                if (billingClient == null) {
                    listener.onAcknowledgePurchaseResponse(BillingErrors.NOT_INITIALIZED);
                    return;
                }

                billingClient.acknowledgePurchase(params, listener);
            }
        });
    }

    private void runWhenReady(@NonNull final ReadyCallback callback) {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With a ready client the callback gets OK at once, and no setup runs.
                if (ready) {
                    callback.onResult(BillingErrors.OK);
                } else {
                    // Otherwise a new client is built, and the callback waits until that client's
                    // setup finishes.
                    startBillingClient(new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(BillingResult billingResult) {
                            log("Setup finished. Response code: " + billingResult.getResponseCode());

                            // Only success marks the client ready, so after a failure the next
                            // request tries setup again.
                            if (BillingResults.isSuccess(billingResult)) {
                                ready = true;
                            }

                            // The version is refreshed after every setup, whether it failed or
                            // not.
                            updateBillingVersion();

                            callback.onResult(billingResult);
                        }

                        @Override
                        public void onBillingServiceDisconnected() {
                            // A dropped service only clears the flag; the client is rebuilt on the
                            // next request.
                            ready = false;
                        }
                    });
                }
            }
        });
    }

    @UiThread
    private void startBillingClient(@NonNull BillingClientStateListener listener) {
        Validate.runningOnUiThread();

        // Closing previous billing client
        if (billingClient != null) {
            billingClient.endConnection();
        }

        log("Creating billing client.");

        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        billingClient = createBillingClient();
        billingClient.startConnection(listener);
    }

    @VisibleForTesting
    BillingClient createBillingClient() {
        Validate.runningOnUiThread();

        // setListener(this) sends every purchase update through onPurchasesUpdated, and
        // enablePendingPurchases lets the client deliver purchases in the pending state.
        return BillingClient.newBuilder(this.context)
                .enablePendingPurchases()
                .setListener(this)
                .build();
    }

    @VisibleForTesting
    void updateBillingVersion() {
        // Starts from UNKNOWN_VERSION, so a missing client or any of the three caught exceptions
        // leaves billingVersion at -1.
        int clientVersion = UNKNOWN_VERSION;

        if (billingClient != null) {
            try {
                clientVersion = BillingClientVersion.detectVersion(billingClient);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        log("Billing version: " + clientVersion);
        this.billingVersion = clientVersion;
    }

    /**
     * Receives OK or the setup result, and each async method checks it before it touches
     * billingClient.
     */
    private interface ReadyCallback {
        void onResult(@NonNull BillingResult result);
    }

    /**
     * Messages passed here are discarded.
     */
    private static void log(String message) {
        // Verbose logging is disabled.
    }

}
