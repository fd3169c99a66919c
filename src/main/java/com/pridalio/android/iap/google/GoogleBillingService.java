/*
 * Adapts Google Play Billing to IapService: each request builds a task with GoogleTaskFactory over
 * the shared BillingContext gateway and runs it on a lazily created IapTaskExecutor, and query and
 * purchase results are posted back to the UI thread for the caller's listener. The service
 * registers itself as the gateway's purchase listener, so purchase updates flow through
 * onPurchasesUpdated and an update task before they reach the app's PurchasesUpdatedListener. The
 * current user session is passed to every task. A user set before setup is only stored until setup
 * calls back, and dispose clears the listener and session so later results are dropped.
 */
package com.pridalio.android.iap.google;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.pridalio.android.ServiceZone;
import com.pridalio.android.function.BiConsumer;
import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapLog;
import com.pridalio.android.iap.IapProduct;
import com.pridalio.android.iap.IapProductDetails;
import com.pridalio.android.iap.IapPurchase;
import com.pridalio.android.iap.IapPurchaseFlowParams;
import com.pridalio.android.iap.IapPurchaseResult;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.IapService;
import com.pridalio.android.iap.IapTaskExecutor;
import com.pridalio.android.iap.google.logging.LogReporter;
import com.pridalio.android.iap.google.task.GoogleTaskFactory;
import com.pridalio.android.ttba.SdkUsageLogger;
import com.pridalio.android.util.TextUtil;
import com.pridalio.android.util.UiThreadHelper;
import com.pridalio.android.util.Validate;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * {@link IapService} implementation for Google Play Billing.
 */
class GoogleBillingService extends GoogleIapService implements BillingContext.PurchaseUpdateListener {

    /**
     * Log tag shared with the GoogleIapService name used in the UI-thread check messages.
     */
    private static final String TAG = "GoogleIapService";

    @NonNull
    private final Context context;
    @NonNull
    private final BillingContext billingGateway;

    /**
     * Cleared by dispose; setUserId registers a new user right away only while it is true.
     */
    private boolean setupDone;
    @Nullable
    private IapService.PurchasesUpdatedListener purchasesUpdatedListener;
    @Nullable
    private ExecutorService executor;
    /**
     * Created on first use by getTaskExecutor and kept through dispose.
     */
    @Nullable
    private IapTaskExecutor taskExecutor;
    /**
     * Null means no user; each task takes whatever session is current when the task is created.
     */
    @Nullable
    private AccountInfo userSession;

    /**
     * The gateway gets this service as its listener, which is how billing purchase updates reach
     * onPurchasesUpdated.
     */
    @SuppressWarnings("ConstantConditions")
    GoogleBillingService(@NonNull Context context,
                         @NonNull String appKey,
                         @NonNull IapService.PurchasesUpdatedListener listener,
                         @NonNull ServiceZone serviceZone) {
        this.context = context;
        billingGateway = new BillingContext.BillingGatewayBuilder(context)
                .setAppKey(appKey)
                .setServiceZone(serviceZone)
                .setListener(this)
                .build();

        userSession = null;
        purchasesUpdatedListener = listener;
    }

    @UiThread
    @Override
    public void startSetup(@NonNull final IapService.SetupFinishedListener listener) {
        IapLog.d(TAG, "Start setup the google billing service.\n" +
                "- appKey: " + billingGateway.getAppKey() + "\n" +
                "- serviceZone: " + billingGateway.getServiceZone());
        Validate.runningOnUiThread(
                "GoogleIapService#startSetup() method should be called from the UI thread");

        // The session is captured now, so the setup callback registers the same session the setup
        // task was given, even if setUserId replaced it while setup ran.
        final AccountInfo currentSession = userSession;
        // Runs directly rather than through getTaskExecutor; the outcome reaches the caller
        // through the listener handed to createSetupTask, so the execute callback is empty.
        GoogleTaskFactory.of(billingGateway)
                .createSetupTask(currentSession, new IapService.SetupFinishedListener() {
                    @Override
                    public void onSetupFinished(@NonNull IapResult result) {
                        // Set even when setup fails, and before the caller's listener runs, so a
                        // setUserId call from inside that listener registers at once.
                        setupDone = true;
                        if (currentSession != null) {
                            applyUserSession(currentSession);
                        }
                        listener.onSetupFinished(result);
                    }
                })
                .execute(emptyCallback());
        // Usage is recorded as soon as setup is started, not when it finishes.
        SdkUsageLogger.record(context, "iap-google");
    }

    @UiThread
    @Override
    public void dispose() {
        IapLog.i(TAG, "Dispose the google billing service.");
        Validate.runningOnUiThread(
                "GoogleIapService#dispose() method should be called from the UI thread");

        // Clearing the flag stops setUserId from registering users until setup runs again.
        setupDone = false;
        purchasesUpdatedListener = null;
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        billingGateway.dispose();
        userSession = null;
    }

    @Override
    public void setUserId(@Nullable String userId) {
        IapLog.d(TAG, "Set the user id: " + userId);

        // TextUtils.equals treats two nulls as equal, so repeating the current id, or clearing
        // when no user is set, returns before the session changes or is re-registered.
        final String oldUserId = userSession != null ? userSession.getUserId() : null;
        if (TextUtils.equals(oldUserId, userId)) {
            return;
        }

        // The old session is always cleared, so an empty id or a failed AccountInfo.fromUserId leaves
        // the service with no user.
        userSession = null;
        if (!TextUtil.isEmpty(userId)) {
            try {
                userSession = AccountInfo.fromUserId(userId);
            } catch (IapException e) {
                // The failure is logged with userSession, which is null at this point because the
                // old session was cleared above.
                LogReporter
                        .create(billingGateway)
                        .log("LOGIN", "LOGIN", e.getMessage(), userSession, e);
            }
        }
        // Before setup the new session is only stored; startSetup registers it when setup calls
        // back.
        if (setupDone && userSession != null) {
            applyUserSession(userSession);
        }
    }

    /**
     * Registration goes through the shared task executor and its result is ignored.
     */
    private void applyUserSession(@NonNull AccountInfo userSession) {
        getTaskExecutor().execute(GoogleTaskFactory.of(billingGateway)
                .createRegisterUserTask(userSession), emptyCallback());
    }

    @Nullable
    @Override
    public String getUserId() {
        return userSession != null ? userSession.getUserId() : null;
    }

    @Override
    public void queryProductDetails(@NonNull Activity activity, @NonNull final IapService.ProductDetailsResponseListener listener) {
        IapLog.i(TAG, "Query the product details.");
        getTaskExecutor().execute(GoogleTaskFactory.of(billingGateway)
                .createProductQueryTask(userSession), new BiConsumer<IapResult, Pair<List<IapProductDetails>, List<IapProduct>>>() {
            @Override
            public void accept(@NonNull IapResult result, @Nullable final Pair<List<IapProductDetails>, List<IapProduct>> productDetailsPair) {
                // The listener call is posted to the UI thread, whatever thread the task executor
                // calls back on.
                UiThreadHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null pair hands the listener null for both lists.
                        List<IapProductDetails> productDetails = productDetailsPair != null ? productDetailsPair.first : null;
                        List<IapProduct> products = productDetailsPair != null ? productDetailsPair.second : null;
                        listener.onProductDetailsResponse(
                                result,
                                productDetails,
                                products);
                    }
                });
            }
        });
    }

    @Override
    public void launchPurchaseFlow(@NonNull Activity activity, @NonNull IapPurchaseFlowParams params) {
        IapLog.d(TAG, "Launch the purchase flow: " + params);
        // The session and activity are handed to the purchase task; nothing is returned to the
        // caller directly.
        getTaskExecutor().execute(GoogleTaskFactory.of(billingGateway)
                .createPurchaseTask(activity, userSession, params), new BiConsumer<IapResult, Void>() {
            @Override
            public void accept(IapResult iapResult, Void none) {
                // Only failures are reported here; successful purchases reach the listener later
                // through onPurchasesUpdated and the update purchases task.
                if (iapResult.isFailure()) {
                    // A failure becomes a one-element list carrying just the result, delivered on
                    // the same path as purchase updates.
                    IapPurchaseResult purchaseResult = new IapPurchaseResult(iapResult);
                    notifyPurchasesUpdated(Collections.singletonList(purchaseResult));
                }
            }
        });
    }

    @Override
    public void queryConsumablePurchases(@NonNull Activity activity, @NonNull final IapService.PurchasesResponseListener listener) {
        IapLog.i(TAG, "Query the consumable purchases.");
        // Consumable and activated queries differ only in the task they build; both post the
        // result and list to the UI thread unchanged.
        getTaskExecutor().execute(GoogleTaskFactory.of(billingGateway)
                .createConsumablePurchasesTask(userSession), new BiConsumer<IapResult, List<IapPurchase>>() {
            @Override
            public void accept(final IapResult iapResult, final List<IapPurchase> purchases) {
                UiThreadHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPurchasesResponse(iapResult, purchases);
                    }
                });
            }
        });
    }

    @Override
    public void queryActivatedPurchases(@NonNull Activity activity, @NonNull final IapService.PurchasesResponseListener listener) {
        IapLog.i(TAG, "Query the activated purchases.");
        getTaskExecutor().execute(GoogleTaskFactory.of(billingGateway)
                .createActivatedPurchasesTask(userSession), new BiConsumer<IapResult, List<IapPurchase>>() {
            @Override
            public void accept(final IapResult iapResult, final List<IapPurchase> purchases) {
                UiThreadHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPurchasesResponse(iapResult, purchases);
                    }
                });
            }
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull IapResult result, @Nullable List<BillingContext.PurchaseRecord> purchases) {
        IapLog.d(TAG, "Purchases updated.\n" +
                "- code: " + result.getCode() + "\n" +
                "- message: " + result.getMessage() + "\n" +
                "- purchases: " + purchases);

        // Every update from the gateway, failures included, goes through the update purchases task
        // before it is reported.
        getTaskExecutor().execute(GoogleTaskFactory.of(billingGateway)
                .createUpdatePurchasesTask(userSession, result, purchases), new BiConsumer<IapResult, List<IapPurchaseResult>>() {
            @Override
            public void accept(IapResult iapResult, final List<IapPurchaseResult> results) {
                // The task's overall result is not passed on; the listener sees only the
                // per-purchase results list.
                notifyPurchasesUpdated(results);
            }
        });
    }

    /**
     * The listener is read when the runnable runs on the UI thread, not when it is posted, so a
     * dispose in between drops the update.
     */
    private void notifyPurchasesUpdated(@NonNull final List<IapPurchaseResult> purchases) {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (purchasesUpdatedListener != null) {
                    purchasesUpdatedListener.onPurchasesUpdated(purchases);
                }
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    @NonNull
    private synchronized IapTaskExecutor getTaskExecutor() {
        if (taskExecutor == null) {
            taskExecutor = new IapTaskExecutor();
        }
        return taskExecutor;
    }

    @NonNull
    private static BiConsumer<IapResult, Void> emptyCallback() {
        return new BiConsumer<IapResult, Void>() {
            @Override
            public void accept(IapResult iapResult, Void o) {
                // nothing
            }
        };
    }

}
