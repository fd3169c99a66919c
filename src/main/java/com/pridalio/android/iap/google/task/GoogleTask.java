/*
 * Shared base for Google billing tasks. Each helper forwards one call to the BillingContext; on an
 * IapException it logs the error, reports it through the LogReporter under a fixed event name with
 * the task name and account info, then rethrows it. Values pass between helpers: a product and its
 * SkuDetails become IapProductDetails, which reservePurchase turns into an IapReservation.
 * launchPurchaseFlow wraps that reservation in a ReservedTransaction, and verifyPurchase turns a
 * Purchase plus its Transaction into an IapPurchase, whose access token changePurchaseStatus uses.
 * The user ID comes only from the AccountInfo given at construction.
 */
package com.pridalio.android.iap.google.task;

import android.app.Activity;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapExceptions;
import com.pridalio.android.iap.IapLog;
import com.pridalio.android.iap.IapProduct;
import com.pridalio.android.iap.IapProductDetails;
import com.pridalio.android.iap.IapPurchase;
import com.pridalio.android.iap.IapPurchaseResult;
import com.pridalio.android.iap.IapReservation;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.IapService;
import com.pridalio.android.iap.IapTask;
import com.pridalio.android.iap.google.AccountInfo;
import com.pridalio.android.iap.google.BillingContext;
import com.pridalio.android.iap.google.PurchaseFlowParams;
import com.pridalio.android.iap.google.logging.LogParams;
import com.pridalio.android.iap.google.logging.LogReporter;
import com.pridalio.android.iap.google.transaction.ReservedTransaction;
import com.pridalio.android.iap.google.transaction.Transaction;
import com.pridalio.android.iap.google.transaction.TransactionFactory;
import com.pridalio.android.iap.google.transaction.UnreservedTransaction;
import com.pridalio.android.iap.google.helper.ProductHelper;
import com.pridalio.android.iap.util.IapHelper;
import com.pridalio.android.iap.mobill.ChangeStatusParams;
import com.pridalio.android.util.TextUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

abstract class GoogleTask<T> extends IapTask<T> {
    
    /**
     * Log tag for every IapLog call in this class.
     */
    public static final String TAG = "GoogleIapTask";
    
    /**
     * Also handed to the task built by LegacyReprocessor.
     */
    @NonNull
    private final BillingContext service;
    /**
     * Passed as the first argument of every reporter.log call, so log entries from different tasks
     * can be told apart.
     */
    @NonNull
    private final String taskName;
    /**
     * May be null; the user checks then throw USER_ID_NOT_REGISTERED, and reporting passes the
     * null along.
     */
    @Nullable
    private final AccountInfo accountInfo;
    @NonNull
    private final LogReporter reporter;
    
    GoogleTask(@NonNull BillingContext service, @NonNull String taskName, @Nullable AccountInfo accountInfo) {
        // Builds the reporter from the same service; the other constructor lets a reporter be
        // supplied directly.
        this(service, taskName, accountInfo, LogReporter.create(service));
    }
    
    @VisibleForTesting
    GoogleTask(@NonNull BillingContext service, @NonNull String taskName,
               @Nullable AccountInfo accountInfo, @NonNull LogReporter reporter) {
        this.service = service;
        this.taskName = taskName;
        this.accountInfo = accountInfo;
        this.reporter = reporter;
    }
    
    boolean isProductTypeSupported(@NonNull final String productType) {
        return service.isSupportedProductType(productType);
    }
    
    @NonNull
    String[] getSupportedProductTypes() {
        return service.getSupportedProductTypes();
    }
    
    void checkProduct(@NonNull final IapProduct product) throws IapException {
        // Activation is checked before type, so an inactive product whose type is also unsupported
        // reports only the not-activated error.
        checkProductActivated(product);
        checkProductType(product.getProductType());
    }
    
    private void checkProductActivated(@NonNull final IapProduct product) throws IapException {
        if (!product.isActivated()) {
            final IapException e = IapExceptions.newProductNotActivated(product.getProductId());
            // Only this check attaches the product to the log entry; the type checks report the
            // error alone.
            reportError("CHECK_PRODUCT", e, LogParams.builder().with(product).build());
            throw e;
        }
    }
    
    void checkProductType(@NonNull final String productType) throws IapException {
        if (!isProductTypeSupported(productType)) {
            final IapException e = IapExceptions.newProductTypeNotSupported(productType);
            reportError("CHECK_PRODUCT", e);
            throw e;
        }
    }
    
    /**
     * Passes when a supported product type maps to the store's SKU type (INAPP or SUBS).
     */
    void validateProductType(@NonNull final String storeSkuType) throws IapException {
        // Returns at the first supported type whose store mapping equals storeSkuType. If the
        // store reports SUBS and only an in-app type is supported, the loop ends and the error
        // names SUBS, the store's type, not an internal one. An empty list of supported types
        // always throws.
        for (final String productType : getSupportedProductTypes()) {
            if (ProductHelper.toStoreProductType(productType).equals(storeSkuType)) {
                return;
            }
        }
        final IapException e = IapExceptions.newProductTypeNotSupported(storeSkuType);
        reportError("CHECK_PRODUCT", e);
        throw e;
    }

    @NonNull
    String getAppKey() {
        return service.getAppKey();
    }
    
    @NonNull
    AccountInfo getRegisteredUser() throws IapException {
        // Checks only that accountInfo exists, unlike requireUserId, so an account with an empty
        // user ID passes here.
        if (accountInfo == null) {
            // This is the same shared constant that requireUserId throws, so the exception alone
            // does not tell which check failed.
            final IapException e = IapExceptions.USER_ID_NOT_REGISTERED;
            reportError("CHECK_USER_ID", e);
            throw e;
        }
        return accountInfo;
    }
    
    void checkUserId() throws IapException {
        // Runs the check and discards the returned ID.
        requireUserId();
    }
    
    @AnyThread
    @NonNull
    String requireUserId() throws IapException {
        final String userId = findUserId();
        // A null accountInfo makes findUserId return null, so both a missing account and the
        // account's own empty or null ID are tested here.
        if (TextUtil.isEmpty(userId)) {
            final IapException e = IapExceptions.USER_ID_NOT_REGISTERED;
            reportError("CHECK_USER_ID", e);
            throw e;
        }
        
        return userId;
    }
    
    @Nullable
    private String findUserId() {
        return accountInfo != null ? accountInfo.getUserId() : null;
    }
    
    @UiThread
    void startSetup(@NonNull final IapService.SetupFinishedListener listener) {
        // The caller's listener is wrapped so a failed setup is logged and reported as SETUP
        // before the caller sees the result. The caller is notified on success and on failure
        // alike.
        service.startSetup(new IapService.SetupFinishedListener() {
            @Override
            public void onSetupFinished(@NonNull final IapResult result) {
                if (result.isSuccess()) {
                    IapLog.i(TAG, "Billing setup was successful.");
                } else {
                    IapLog.e(TAG, "Failed to billing setup: " + result);
                    IapException e = new IapException(result);
                    reportError("SETUP", e);
                }
                
                listener.onSetupFinished(result);
            }
        });
    }
    
    @NonNull
    @WorkerThread
    List<IapProduct> queryProducts() throws IapException {
        try {
            return service.queryProducts();
        } catch (IapException e) {
            IapLog.e(TAG, "Failed to query product list." + e);
            reportError("QUERY_PRODUCTS", e);
            throw e;
        }
    }
    
    @NonNull
    @WorkerThread
    IapProduct queryProduct(@NonNull String productId) throws IapException {
        try {
            // Looks the product up through the service's cached query; a failure is reported with
            // the product ID attached.
            return service.queryCachedProduct(productId);
        } catch (IapException e) {
            IapLog.e(TAG, "Failed to query product." + e);
            reportError("QUERY_PRODUCT", e, LogParams.builder().with(productId).build());
            throw e;
        }
    }
    
    @NonNull
    @WorkerThread
    SkuDetails queryProductDetails(@NonNull IapProduct product) throws IapException {
        try {
            // Maps the internal product type to the store's type before asking for details.
            final String storeProductType = ProductHelper.toStoreProductType(product.getProductType());
            return service.queryProductDetails(storeProductType, product.getProductId());
        } catch (IapException e) {
            IapLog.e(TAG, "Failed to query product details list." + e);
            reportError("QUERY_PRODUCT_DETAILS", e);
            throw e;
        }
    }
    
    @NonNull
    @WorkerThread
    List<SkuDetails> queryProductDetailsList(@NonNull String productType, @NonNull List<String> productIdList)
            throws IapException {
        try {
            // Unlike queryProductDetails, productType reaches the service as given, with no
            // mapping.
            return service.queryProductDetailsList(productType, productIdList);
        } catch (IapException e) {
            IapLog.e(TAG, "Failed to query product details list." + e);
            reportError("QUERY_PRODUCTS_DETAILS", e);
            throw e;
        }
    }
    
    @NonNull
    @WorkerThread
    IapProductDetails getProductDetails(@NonNull String productId) throws IapException {
        // Two service calls run in turn, and a failure in the first is reported as QUERY_PRODUCT
        // and stops the second. Afterwards, a non-positive price in the SkuDetails makes
        // toProductDetails throw SERVICE_UNAVAILABLE.
        final IapProduct product = queryProduct(productId);
        return toProductDetails(product, queryProductDetails(product));
    }
    
    @NonNull
    @WorkerThread
    List<Purchase> queryPurchases(@NonNull final String productType) throws IapException {
        try {
            // productType is passed to the service unmapped.
            return service.queryPurchases(productType);
        } catch (IapException e) {
            IapLog.e(TAG, "Failed to query purchases: " + e);
            reportError("QUERY_PURCHASES", e);
            throw e;
        }
    }
    
    @NonNull
    @WorkerThread
    IapReservation reservePurchase(@NonNull final IapProduct product, @NonNull final SkuDetails skuDetails,
                                   @Nullable String cpOrderId, @Nullable Map<String, String> extra) throws IapException {
        // Converts first, so the price check in toProductDetails runs before any reservation is
        // made.
        return reservePurchase(toProductDetails(product, skuDetails), cpOrderId, extra);
    }
    
    @NonNull
    @VisibleForTesting
    @WorkerThread
    IapReservation reservePurchase(@NonNull final IapProductDetails product,
                                   @Nullable String cpOrderId, @Nullable Map<String, String> extra) throws IapException {
        // Sits outside the try, so a missing user is reported as CHECK_USER_ID and not also as
        // RESERVE_PURCHASE.
        final String userId = requireUserId();
        try {
            // cpOrderId and extra go to the service as received and may be null.
            final IapReservation reservation = service.reservePurchase(product, userId, cpOrderId, extra);
            IapLog.d(TAG, "Purchase reservation was successful: " + product.getProductId());
            reportEvent("RESERVE_PURCHASE", "Purchase reservation was successful.",
                    LogParams.builder().with(reservation).build());
            return reservation;
        } catch (IapException e) {
            IapLog.e(TAG, "Failed to reserve purchase." + e);
            reportError("RESERVE_PURCHASE", e, LogParams.builder().with(product).build());
            throw e;
        }
    }
    
    @WorkerThread
    void launchPurchaseFlow(@NonNull final Activity activity, @NonNull SkuDetails skuDetails,
                            @NonNull IapReservation reservation) throws IapException {
        // One set of LogParams built from the reservation tags both the start event and any JSON
        // error.
        final LogParams commonLog = LogParams.builder().with(reservation).build();
        // The start is reported before the payload is built, so this event alone does not show
        // that the flow opened.
        reportEvent("LAUNCH_PURCHASE", "Launch purchase flow(" + skuDetails.getSku() + ").", commonLog);
        
        final PurchaseFlowParams payload;
        try {
            payload = PurchaseFlowParams.builder()
                    .productType(reservation.getProductType())
                    .paymentSeq(reservation.getPaymentSeq())
                    .build();
        } catch (JSONException e) {
            // The JSONException is wrapped so callers only ever see IapException from this step.
            final IapException exception = IapExceptions.newJsonParsingError(e);
            reportError("LAUNCH_PURCHASE", exception, commonLog);
            throw exception;
        }
        
        // getRegisteredUser may throw here after the payload is built; the flow is then not
        // launched, and the error is reported as CHECK_USER_ID. The transaction carries the
        // reservation's payment sequence and product ID plus the account ID.
        final ReservedTransaction txn = TransactionFactory.reservedBuilder(payload)
                .productId(reservation.getProductId())
                .accountId(getRegisteredUser().getAccountId())
                .build();
        
        // Failures from this call pass up without being logged or reported here.
        service.launchPurchaseFlow(activity, skuDetails, txn);
    }
    
    @WorkerThread
    void acknowledgePurchase(@NonNull final Purchase purchase) throws IapException {
        final LogParams commonLog = LogParams.builder().with(purchase).build();
        try {
            // Success is logged with the SKU and reported with the purchase; a failure is reported
            // under ACKNOWLEDGE_PURCHASE and rethrown.
            service.acknowledgePurchase(purchase);
            IapLog.d(TAG, "Purchase acknowledgement was successful: " + purchase.getSku());
            reportEvent("ACKNOWLEDGE_PURCHASE", "Purchase acknowledgement was successful.", commonLog);
        } catch (IapException e) {
            IapLog.e(TAG, "Failed to acknowledge purchase: " + e);
            reportError("ACKNOWLEDGE_PURCHASE", e, commonLog);
            throw e;
        }
    }
    
    @NonNull
    @WorkerThread
    IapPurchase verifyPurchase(@NonNull Purchase purchase, @NonNull Transaction txn) throws IapException {
        // Dispatches on the runtime type. Any other Transaction subtype gets an
        // IllegalStateException, which is unchecked and is not reported.
        if (txn instanceof ReservedTransaction) {
            return verifyPurchase(purchase, (ReservedTransaction) txn);
        }
        if (txn instanceof UnreservedTransaction) {
            return verifyPurchase(purchase, (UnreservedTransaction) txn);
        }
        throw new IllegalStateException("Transaction could not be processed.");
    }
    
    @NonNull
    @VisibleForTesting
    @WorkerThread
    IapPurchase verifyPurchase(@NonNull final Purchase purchase, @NonNull ReservedTransaction txn) throws IapException {
        final LogParams commonLog = LogParams.builder().with(purchase).build();
        try {
            // Reserved purchases are verified against the payment sequence stored in the
            // transaction.
            final IapPurchase iapPurchase = service.verifyReservedPurchase(purchase, txn.getPaymentSeq());
            IapLog.d(TAG, "Purchase verification was successful: " + purchase);
            reportEvent("VERIFY_PURCHASE", "Purchase verification was successful.", commonLog);
            return iapPurchase;
        } catch (IapException e) {
            IapLog.e(TAG, "Failed to verify purchase: " + e);
            reportError("VERIFY_PURCHASE", e, commonLog);
            throw e;
        }
    }
    
    @NonNull
    @VisibleForTesting
    @WorkerThread
    IapPurchase verifyPurchase(@NonNull final Purchase purchase, @NonNull UnreservedTransaction txn)
            throws IapException {
        final LogParams commonLog = LogParams.builder().with(purchase).build();
        try {
            // Uses the price, currency and user ID stored in the transaction rather than this
            // task's accountInfo. The micros amount is passed through
            // IapHelper.priceFloatValueOfMicros first.
            final IapPurchase iapPurchase = service.verifyUnreservedPurchase(purchase,
                    IapHelper.priceFloatValueOfMicros(txn.getPriceAmountMicros()), txn.getPriceCurrencyCode(),
                    txn.getUserId());
            IapLog.d(TAG, "Purchase verification was successful: " + purchase);
            reportEvent("VERIFY_PURCHASE", "Purchase verification was successful.", commonLog);
            return iapPurchase;
        } catch (IapException e) {
            IapLog.e(TAG, "Failed to verify purchase: " + e);
            reportError("VERIFY_PURCHASE", e, commonLog);
            throw e;
        }
    }
    
    @WorkerThread
    void changePurchaseStatus(@NonNull final IapPurchase purchase) throws IapException {
        final LogParams commonLog = LogParams.builder().with(purchase).build();
        try {
            // Always requests VERIFY_COMPLETED, keyed by the purchase's access token.
            service.changePurchaseStatus(purchase.getAccessToken(), ChangeStatusParams.PurchaseStatus.VERIFY_COMPLETED);
            IapLog.d(TAG, "Purchase status changing was successful: " + purchase.getProductId());
            reportEvent("CHANGE_PURCHASE_STATUS", "Purchase status changing was successful.", commonLog);
        } catch (IapException e) {
            IapLog.e(TAG, "Failed to change purchase status: " + e);
            // Reported before the result-code check, so a tolerated failure still reaches the log.
            reportError("CHANGE_PURCHASE_STATUS", e, commonLog);
            // A failure with result code 104 is tolerated; any other failure is rethrown.
            if (e.getResult().getCode() != 104) {
                throw e;
            }
        }
    }
    
    @WorkerThread
    void consumePurchase(@NonNull final Purchase purchase) throws IapException {
        final LogParams commonLog = LogParams.builder().with(purchase).build();
        try {
            // Logged and reported the same way as acknowledgement, under CONSUME_PURCHASE.
            service.consumePurchase(purchase);
            IapLog.d(TAG, "Purchase consumption was successful: " + purchase.getSku());
            reportEvent("CONSUME_PURCHASE", "Purchase consumption was successful.", commonLog);
        } catch (IapException e) {
            IapLog.e(TAG, "Failed to consume purchase: " + e);
            reportError("CONSUME_PURCHASE", e, commonLog);
            throw e;
        }
    }
    
    @NonNull
    @WorkerThread
    List<IapPurchase> queryConsumablePurchases() throws IapException {
        // The user ID is required before the query; a missing one is reported as CHECK_USER_ID.
        final String userId = requireUserId();
        try {
            return service.queryConsumablePurchases(userId);
        } catch (IapException e) {
            IapLog.e(TAG, "Failed to query consumable purchases: " + e);
            reportError("QUERY_CONSUMABLE_PURCHASES", e);
            throw e;
        }
    }
    
    @NonNull
    @WorkerThread
    List<IapPurchase> queryActivatedPurchases() throws IapException {
        // As with consumable purchases, a missing user ID stops the query before the service is
        // called.
        final String userId = requireUserId();
        try {
            return service.queryActivatedPurchases(userId);
        } catch (IapException e) {
            IapLog.e(TAG, "Failed to query activated purchases: " + e);
            reportError("QUERY_ACTIVATED_PURCHASES", e);
            throw e;
        }
    }
    
    @NonNull
    IapProductDetails toProductDetails(@NonNull final IapProduct product, @NonNull final SkuDetails skuDetails)
            throws IapException {
        // A zero or negative amount, for example 0 micros, throws the shared SERVICE_UNAVAILABLE
        // constant. Unlike the other checks, this one is not passed to the reporter.
        if (skuDetails.getPriceAmountMicros() <= 0) {
            throw IapExceptions.SERVICE_UNAVAILABLE;
        }
        return ProductHelper.buildProductDetails(product, skuDetails);
    }
    
    void reportEvent(@NonNull final String event, @NonNull final String message) {
        // The account info is passed even when it is null.
        reporter.log(taskName, event, message, accountInfo);
    }
    
    LegacyReprocessor createLegacyReprocessor() {
        // Builds a new reprocessor on each call.
        return new LegacyReprocessor();
    }
    
    void reportEvent(@NonNull final String event, @NonNull final String message, @NonNull final LogParams commonLog) {
        reporter.log(taskName, event, message, accountInfo, commonLog);
    }
    
    private void reportError(@NonNull final String event, @NonNull final IapException e) {
        // This variant has no LogParams; the message comes from the exception.
        reporter.log(taskName, event, e.getMessage(), accountInfo, e);
    }
    
    void reportError(@NonNull final String event, @NonNull final IapException e, @NonNull final LogParams commonLog) {
        reporter.log(taskName, event, e.getMessage(), accountInfo, e, commonLog);
    }
    
    class LegacyReprocessor {
        /**
         * As an inner class, it builds the new task with this task's service and accountInfo. Each
         * call creates a fresh task named REPROCESS_LEGACY_PURCHASES.
         */
        IapTask<List<IapPurchaseResult>> createTask() {
            return new ReprocessLegacyPurchasesTask(service, "REPROCESS_LEGACY_PURCHASES", accountInfo);
        }
    }
    
}
