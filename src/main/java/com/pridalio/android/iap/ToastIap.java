/*
 * Offers static entry points for the app. initialize builds one GoogleIapService, and every other
 * call reaches it through requireService, which throws until initialize has run. The user id and
 * the update listeners are kept here, outside the service: a user id set at any time reaches the
 * current service, but listeners are dropped each time initialize runs. Purchase updates from the
 * service are fanned out to every registered listener in registration order.
 */
package com.pridalio.android.iap;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.pridalio.android.application.ActivityLifecycleTracker;
import com.pridalio.android.iap.google.GoogleIapService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's public entry: a static facade over one store service.
 */
public final class ToastIap {

    private static final String TAG = "ToastIap";
    private static final String GOOGLE_STORE_CODE = "GG";

    /**
     * A copy-on-write list lets listeners be added while an update is being delivered, because the
     * running loop keeps its own snapshot.
     */
    private static final List<IapService.PurchasesUpdatedListener> listeners = new CopyOnWriteArrayList<>();

    @Nullable
    private static IapService service;
    @Nullable
    private static String userId;

    private ToastIap() {
    }

    /**
     * Creates the store's service and starts its setup; an earlier service is disposed. Only the
     * Google Play store ("GG") is supported.
     */
    @UiThread
    public static synchronized void initialize(@NonNull ToastIapConfiguration configuration) {
        if (!GOOGLE_STORE_CODE.equals(configuration.getStoreCode())) {
            throw new IllegalArgumentException("Unsupported store code: " + configuration.getStoreCode());
        }
        ActivityLifecycleTracker.attach((Application) configuration.getContext().getApplicationContext());
        // Re-initializing disposes the old service and forgets its listeners, so listeners
        // registered earlier must be registered again.
        if (service != null) {
            service.dispose();
        }
        listeners.clear();
        service = GoogleIapService.newService(configuration.getContext(), configuration.getAppKey(),
                new IapService.PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(@NonNull List<IapPurchaseResult> purchaseResults) {
                        // Every listener receives the same list of results, on whatever thread the
                        // service calls back on.
                        for (IapService.PurchasesUpdatedListener listener : listeners) {
                            listener.onPurchasesUpdated(purchaseResults);
                        }
                    }
                }, configuration.getServiceZone());
        // Hands over a user id set before initialize, or null if none was set.
        service.setUserId(userId);
        service.startSetup(new IapService.SetupFinishedListener() {
            @Override
            public void onSetupFinished(@NonNull IapResult result) {
                // The setup result is only logged, so callers are not told whether setup
                // succeeded.
                IapLog.i(TAG, "Setup finished: " + result);
            }
        });
    }

    @NonNull
    private static synchronized IapService requireService() {
        if (service == null) {
            throw new IllegalStateException("ToastIap is not initialized.");
        }
        return service;
    }

    /**
     * Registers the user whose purchases the service handles; a user set before initialize is
     * handed to the service that initialize creates.
     */
    public static synchronized void setUserId(@Nullable String userId) {
        ToastIap.userId = userId;
        if (service != null) {
            service.setUserId(userId);
        }
    }

    public static void registerPurchasesUpdatedListener(@NonNull IapService.PurchasesUpdatedListener listener) {
        // Called only for its check, so registering before initialize throws
        // IllegalStateException; the add itself happens outside the class lock.
        requireService();
        listeners.add(listener);
    }

    public static void launchPurchaseFlow(@NonNull Activity activity, @NonNull IapPurchaseFlowParams params) {
        requireService().launchPurchaseFlow(activity, params);
    }

    public static void queryProductDetails(@NonNull Activity activity,
                                           @NonNull IapService.ProductDetailsResponseListener listener) {
        requireService().queryProductDetails(activity, listener);
    }

    public static void queryConsumablePurchases(@NonNull Activity activity,
                                                @NonNull IapService.PurchasesResponseListener listener) {
        requireService().queryConsumablePurchases(activity, listener);
    }

    public static void queryActivatedPurchases(@NonNull Activity activity,
                                               @NonNull IapService.PurchasesResponseListener listener) {
        requireService().queryActivatedPurchases(activity, listener);
    }
}
