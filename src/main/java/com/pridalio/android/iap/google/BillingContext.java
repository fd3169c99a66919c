/*
 * Runs the store side of a purchase. Products come from the purchase server and are cached by id,
 * while store listings and owned purchases come from Play Billing; a purchase is reserved on the
 * server before the store's flow starts. Each launched flow leaves a ReservedTransaction in a
 * list, and when the store reports purchases, each one is matched back to its transaction through
 * the payment sequence in its profile id and then handed to the listener. The @WorkerThread
 * methods call both clients in line to verify, acknowledge, consume or change the status of
 * purchases. Every failure from either client leaves as an IapException holding an IapResult.
 */
package com.pridalio.android.iap.google;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.pridalio.android.ServiceZone;
import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapProduct;
import com.pridalio.android.iap.IapProductDetails;
import com.pridalio.android.iap.IapPurchase;
import com.pridalio.android.iap.IapReservation;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.IapService;
import com.pridalio.android.iap.google.billing.BillingClientWrapper;
import com.pridalio.android.iap.google.billing.BillingException;
import com.pridalio.android.iap.google.billing.BillingResults;
import com.pridalio.android.iap.google.helper.ErrorCodes;
import com.pridalio.android.iap.google.transaction.ReservedTransaction;
import com.pridalio.android.iap.google.transaction.Transaction;
import com.pridalio.android.iap.mobill.ChangeStatusParams;
import com.pridalio.android.iap.mobill.MobillClient;
import com.pridalio.android.iap.mobill.MobillException;
import com.pridalio.android.iap.mobill.MobillProductDetails;
import com.pridalio.android.iap.mobill.MobillPurchase;
import com.pridalio.android.iap.mobill.MobillReservation;
import com.pridalio.android.iap.mobill.MobillResult;
import com.pridalio.android.iap.mobill.ReservationParams;
import com.pridalio.android.iap.mobill.ReservedVerificationParams;
import com.pridalio.android.iap.mobill.UnreservedVerificationParams;
import com.pridalio.android.iap.util.IapHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The billing gateway: joins the Play Billing client (through {@link BillingClientWrapper}) and
 * the purchase server's client ({@link MobillClient}), and turns their failures and data into the
 * SDK's.
 */
public class BillingContext {

    /**
     * Sent to the purchase server's client as the store code, and reported by getStoreCode.
     */
    public static final String STORE_CODE = "GG";

    /**
     * isSupportedProductType compares against these exactly, case included, so "consumable" is not
     * supported.
     */
    private static final String[] SUPPORTED_PRODUCT_TYPES = {"CONSUMABLE", "AUTO_RENEWABLE", "CONSUMABLE_AUTO_RENEWABLE"};

    /**
     * Hears the purchases that the store reports after a purchase flow.
     */
    public interface PurchaseUpdateListener {
        /**
         * purchases is null when the store reported null; otherwise it holds one record per store
         * purchase, in the store's order.
         */
        void onPurchasesUpdated(@NonNull IapResult result, @Nullable List<PurchaseRecord> purchases);
    }

    /**
     * A purchase the store reported, with the transaction of the flow that made it, where this
     * gateway launched that flow.
     */
    public static class PurchaseRecord {
        @NonNull
        private final Purchase purchase;
        /**
         * Null when the purchase carries no readable profile id, or when no launched transaction
         * matches its payment sequence.
         */
        @Nullable
        private final Transaction transaction;

        PurchaseRecord(@NonNull Purchase purchase, @Nullable Transaction transaction) {
            this.purchase = purchase;
            this.transaction = transaction;
        }

        @NonNull
        public Purchase getPurchase() {
            return purchase;
        }

        @Nullable
        public Transaction getTransaction() {
            return transaction;
        }

        @NonNull
        @Override
        public String toString() {
            return "PurchaseRecord{" + purchase + ", " + transaction + "}";
        }
    }

    public static class BillingGatewayBuilder {
        private final Context context;
        private String appKey;
        /**
         * Defaults to the real zone; appKey and listener stay null unless set, and build passes
         * them on as they are.
         */
        private ServiceZone serviceZone = ServiceZone.REAL;
        private PurchaseUpdateListener listener;

        public BillingGatewayBuilder(@NonNull Context context) {
            this.context = context;
        }

        public BillingGatewayBuilder setAppKey(@NonNull String appKey) {
            this.appKey = appKey;
            return this;
        }

        public BillingGatewayBuilder setServiceZone(@NonNull ServiceZone serviceZone) {
            this.serviceZone = serviceZone;
            return this;
        }

        public BillingGatewayBuilder setListener(@NonNull PurchaseUpdateListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingContext build() {
            return new BillingContext(context, appKey, serviceZone, listener);
        }
    }

    @NonNull
    private final Context context;
    @NonNull
    private final String appKey;
    @NonNull
    private final ServiceZone serviceZone;
    @NonNull
    private final PurchaseUpdateListener listener;
    @NonNull
    private final BillingClientWrapper billingClient;
    @NonNull
    private final MobillClient mobillClient;
    /**
     * Product cache keyed by product id, replaced as a whole by each queryProducts call.
     */
    private final Map<String, IapProduct> products = new ConcurrentHashMap<>();
    /**
     * Transactions whose flows were launched and whose purchases have not come back yet; iterating
     * the list requires holding a lock on the list itself, as takeTransaction does.
     */
    private final List<ReservedTransaction> launchedTransactions = Collections.synchronizedList(new ArrayList<ReservedTransaction>());

    private BillingContext(@NonNull Context context, @NonNull String appKey, @NonNull ServiceZone serviceZone,
                           @NonNull PurchaseUpdateListener listener) {
        // Keeps the application context, but the billing client and the package name below use the
        // context that was passed in.
        this.context = context.getApplicationContext();
        this.appKey = appKey;
        this.serviceZone = serviceZone;
        this.listener = listener;
        this.billingClient = new BillingClientWrapper.BillingClientBuilder(context)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                        // Every store update goes through onStorePurchasesUpdated, which attaches
                        // transactions before the listener sees the update.
                        onStorePurchasesUpdated(result, purchases);
                    }
                })
                .build();
        this.mobillClient = new MobillClient.Builder()
                .setAppKey(appKey)
                .setStoreCode(STORE_CODE)
                .setPackageName(context.getPackageName())
                .setServiceZone(serviceZone)
                .build();
    }

    @NonNull
    public String getAppKey() {
        return appKey;
    }

    @NonNull
    public ServiceZone getServiceZone() {
        return serviceZone;
    }

    @NonNull
    public String getStoreCode() {
        return STORE_CODE;
    }

    public int getBillingApiVersion() {
        return billingClient.getClientVersion();
    }

    @NonNull
    public Context getContext() {
        return context;
    }

    public boolean isSupportedProductType(@NonNull String productType) {
        return Arrays.asList(SUPPORTED_PRODUCT_TYPES).contains(productType);
    }

    @NonNull
    public String[] getSupportedProductTypes() {
        // Returns a copy, so callers cannot change the array that isSupportedProductType reads.
        return SUPPORTED_PRODUCT_TYPES.clone();
    }

    @UiThread
    public void startSetup(@NonNull final IapService.SetupFinishedListener setupListener) {
        billingClient.startConnection(new BillingClientWrapper.ResultCallback() {
            @Override
            public void onResult(@NonNull BillingResult result) {
                // The connection outcome is converted to an IapResult the same way as every other
                // billing result.
                setupListener.onSetupFinished(toIapResult(result));
            }
        });
    }

    @UiThread
    public void dispose() {
        billingClient.endConnection();
        // Flows still open lose their transactions here, so purchases they report later reach the
        // listener with a null transaction.
        launchedTransactions.clear();
    }

    @NonNull
    private static IapResult toIapResult(@NonNull BillingResult result) {
        // A successful response maps to a fresh success result, and any other response goes to
        // BillingErrorConverter.
        return BillingResults.isSuccess(result) ? IapResult.newSuccess() : BillingErrorConverter.fromBillingResult(result);
    }

    @NonNull
    private static IapException toIapException(@NonNull BillingException e) {
        return new IapException(BillingErrorConverter.fromBillingException(e));
    }

    @NonNull
    private static IapException toIapException(@NonNull MobillException e) {
        // Keeps the server's own code and message, unlike billing failures, which are converted,
        // and attaches the exception as the cause.
        return new IapException(new IapResult(e.getResult().getCode(), e.getResult().getMessage(), e));
    }

    @NonNull
    private static IapException toIapException(@NonNull InterruptedException e) {
        // Restores the interrupt flag that catching the exception cleared, so code further up
        // still sees the thread as interrupted; the failure is reported with the normalized
        // SERVICE_TIMEOUT code.
        Thread.currentThread().interrupt();
        return new IapException(new IapResult(
                ErrorCodes.normalizeCode(BillingClient.BillingResponseCode.SERVICE_TIMEOUT), "Interrupted.", e));
    }

    @NonNull
    private static IapException itemUnavailable(@NonNull String productId) {
        int code = BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
        // The product id is appended to the standard message, e.g. message + " (gem_100)" for
        // product gem_100.
        return new IapException(new IapResult(ErrorCodes.normalizeCode(code),
                ErrorCodes.getErrorMessage(code, null) + " (" + productId + ")", null));
    }

    /**
     * The products registered on the purchase server (only those in use on the real zone); the
     * list is kept for {@link #queryCachedProduct(String)}.
     */
    @NonNull
    @WorkerThread
    public List<IapProduct> queryProducts() throws IapException {
        List<MobillProductDetails> details;
        try {
            // The flag is true only for ServiceZone.REAL, and a server failure throws here before
            // the cache is touched, so the cache keeps its old contents.
            details = mobillClient.queryProductDetails(serviceZone == ServiceZone.REAL);
        } catch (MobillException e) {
            throw toIapException(e);
        }
        List<IapProduct> list = new ArrayList<>();
        for (MobillProductDetails detail : details) {
            // The server's title becomes the product name, and sequence, type and activated flag
            // are copied as given.
            list.add(new IapProduct(detail.getId(), detail.getSequence(), detail.getType(), detail.getTitle(),
                    detail.isActivated()));
        }
        // The cache is cleared only after the whole list is built; if two entries share an id, the
        // later one wins in the cache while the returned list keeps both.
        products.clear();
        for (IapProduct product : list) {
            products.put(product.getProductId(), product);
        }
        return list;
    }

    @NonNull
    @WorkerThread
    public IapProduct queryCachedProduct(@NonNull String productId) throws IapException {
        IapProduct product = products.get(productId);
        if (product == null) {
            // A miss triggers one full refresh, so each lookup of an unknown id costs a server
            // call before it fails with item-unavailable.
            queryProducts();
            product = products.get(productId);
        }
        if (product == null) {
            throw itemUnavailable(productId);
        }
        return product;
    }

    @NonNull
    @WorkerThread
    public SkuDetails queryProductDetails(@NonNull String storeSkuType, @NonNull String productId) throws IapException {
        List<SkuDetails> list = queryProductDetailsList(storeSkuType, Collections.singletonList(productId));
        // Asks for one id only and takes the first entry; an empty answer means the store does not
        // know the id.
        if (list.isEmpty()) {
            throw itemUnavailable(productId);
        }
        return list.get(0);
    }

    @NonNull
    @WorkerThread
    public List<SkuDetails> queryProductDetailsList(@NonNull String skuType, @NonNull List<String> productIds)
            throws IapException {
        try {
            return billingClient.querySkuDetails(SkuDetailsParams.newBuilder()
                    .setSkusList(productIds)
                    .setType(skuType)
                    .build());
        } catch (BillingException e) {
            throw toIapException(e);
        } catch (InterruptedException e) {
            throw toIapException(e);
        }
    }

    @NonNull
    @WorkerThread
    public List<Purchase> queryPurchases(@NonNull String skuType) throws IapException {
        try {
            return billingClient.queryPurchases(skuType);
        } catch (BillingException e) {
            throw toIapException(e);
        } catch (InterruptedException e) {
            throw toIapException(e);
        }
    }

    @NonNull
    @WorkerThread
    public IapReservation reservePurchase(@NonNull IapProductDetails product, @NonNull String userId,
                                          @Nullable String cpOrderId, @Nullable Map<String, String> extra)
            throws IapException {
        try {
            // Reserves on the server with the listing's price converted from micros by IapHelper,
            // the listing's currency, the default locale's country (empty when the locale has
            // none), and cpOrderId as the developer payload.
            MobillReservation reservation = mobillClient.reservePurchase(ReservationParams.newBuilder()
                    .setUserId(userId)
                    .setProductId(product.getProductId())
                    .setPrice(IapHelper.priceFloatValueOfMicros(product.getPriceAmountMicros()))
                    .setPriceCurrencyCode(product.getPriceCurrencyCode())
                    .setCountryCode(Locale.getDefault().getCountry())
                    .setDeveloperPayload(cpOrderId)
                    .setExtras(extra)
                    .build());
            // The product type comes from the store details, not from the server's reply.
            return new IapReservation(reservation.getProductId(), product.getProductType(),
                    reservation.getPaymentSequence(), reservation.getAccessToken());
        } catch (MobillException e) {
            throw toIapException(e);
        }
    }

    /**
     * Launches the store's flow with the transaction's account id and encoded reservation as the
     * flow's obfuscated account and profile ids; the transaction is kept until its purchase comes
     * back.
     */
    public void launchPurchaseFlow(@NonNull Activity activity, @NonNull SkuDetails skuDetails,
                                   @NonNull ReservedTransaction transaction) {
        // Added before the flow starts so the store callback can find the transaction even if it
        // arrives at once; the transaction leaves the list only when a purchase matches it or on
        // dispose.
        launchedTransactions.add(transaction);
        // The account id and the reservation's profile id travel with the purchase as its account
        // identifiers, and takeTransaction reads the profile id back.
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .setObfuscatedAccountId(transaction.getAccountId())
                .setObfuscatedProfileId(transaction.getReservation().getProfileId())
                .build());
    }

    private void onStorePurchasesUpdated(@NonNull BillingResult result, @Nullable List<Purchase> purchases) {
        List<PurchaseRecord> records = null;
        if (purchases != null) {
            records = new ArrayList<>();
            for (Purchase purchase : purchases) {
                // Each purchase claims at most one transaction, which is removed from the list as
                // it is taken.
                records.add(new PurchaseRecord(purchase, takeTransaction(purchase)));
            }
        }
        // The store's result is converted even when purchases is null, so a failure reaches the
        // listener with null records.
        listener.onPurchasesUpdated(toIapResult(result), records);
    }

    @Nullable
    private ReservedTransaction takeTransaction(@NonNull Purchase purchase) {
        AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
        // Without account identifiers or a profile id there is nothing to match against.
        if (identifiers == null || identifiers.getObfuscatedProfileId() == null) {
            return null;
        }
        String paymentSeq;
        try {
            // Only the payment sequence is used from the parsed profile id; text that does not
            // parse yields no transaction instead of an exception.
            paymentSeq = PurchaseFlowParams.parse(identifiers.getObfuscatedProfileId()).getPaymentSeq();
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
        // Iterating a synchronized list requires holding its lock. Returning right after remove
        // means the loop never steps past the removed element, so no
        // ConcurrentModificationException arises.
        synchronized (launchedTransactions) {
            for (ReservedTransaction transaction : launchedTransactions) {
                // The first match wins, so a second purchase with the same payment sequence finds
                // nothing and gets null.
                if (transaction.matchesReservation(paymentSeq)) {
                    launchedTransactions.remove(transaction);
                    return transaction;
                }
            }
        }
        return null;
    }

    @WorkerThread
    public void acknowledgePurchase(@NonNull Purchase purchase) throws IapException {
        try {
            // Identifies the purchase to the store only by its token, and consumePurchase below
            // does the same.
            billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build());
        } catch (BillingException e) {
            throw toIapException(e);
        } catch (InterruptedException e) {
            throw toIapException(e);
        }
    }

    @WorkerThread
    public void consumePurchase(@NonNull Purchase purchase) throws IapException {
        try {
            billingClient.consumePurchase(ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build());
        } catch (BillingException e) {
            throw toIapException(e);
        } catch (InterruptedException e) {
            throw toIapException(e);
        }
    }

    @NonNull
    @WorkerThread
    public IapPurchase verifyReservedPurchase(@NonNull Purchase purchase, @NonNull String paymentSeq) throws IapException {
        try {
            // A reserved purchase is verified by its payment sequence plus the store's original
            // JSON and signature, and the server returns the purchase the SDK exposes.
            return toIapPurchase(mobillClient.verifyReservedPurchase(ReservedVerificationParams.newBuilder()
                    .setProductId(purchase.getSku())
                    .setPaymentSequence(paymentSeq)
                    .setPurchaseData(purchase.getOriginalJson())
                    .setPurchaseSignature(purchase.getSignature())
                    .build()));
        } catch (MobillException e) {
            throw toIapException(e);
        }
    }

    @NonNull
    @WorkerThread
    public IapPurchase verifyUnreservedPurchase(@NonNull Purchase purchase, float price, @NonNull String currencyCode,
                                                @NonNull String userId) throws IapException {
        try {
            // Without a reservation the server has no price or user, so the caller supplies price,
            // currency and user id, and the country again comes from the default locale.
            return toIapPurchase(mobillClient.verifyUnreservedPurchase(UnreservedVerificationParams.newBuilder()
                    .setProductId(purchase.getSku())
                    .setPrice(price)
                    .setPriceCurrencyCode(currencyCode)
                    .setUserId(userId)
                    .setCountryCode(Locale.getDefault().getCountry())
                    .setPurchaseData(purchase.getOriginalJson())
                    .setPurchaseSignature(purchase.getSignature())
                    .build()));
        } catch (MobillException e) {
            throw toIapException(e);
        }
    }

    @WorkerThread
    public void changePurchaseStatus(@NonNull String accessToken, @NonNull String status) throws IapException {
        try {
            // The access token identifies the purchase on the server, and the status is passed
            // through unchecked.
            mobillClient.changePurchaseStatus(ChangeStatusParams.newBuilder()
                    .setAccessToken(accessToken)
                    .setPurchaseStatus(status)
                    .build());
        } catch (MobillException e) {
            throw toIapException(e);
        }
    }

    @NonNull
    @WorkerThread
    public List<IapPurchase> queryConsumablePurchases(@NonNull String userId) throws IapException {
        try {
            // These two queries ask the purchase server for the user's purchases, not the store.
            return toIapPurchases(mobillClient.queryConsumablePurchases(userId));
        } catch (MobillException e) {
            throw toIapException(e);
        }
    }

    @NonNull
    @WorkerThread
    public List<IapPurchase> queryActivatedPurchases(@NonNull String userId) throws IapException {
        try {
            return toIapPurchases(mobillClient.queryActivatedPurchases(userId));
        } catch (MobillException e) {
            throw toIapException(e);
        }
    }

    @NonNull
    private static List<IapPurchase> toIapPurchases(@NonNull List<MobillPurchase> purchases) throws IapException {
        List<IapPurchase> list = new ArrayList<>();
        for (MobillPurchase purchase : purchases) {
            // One unreadable purchase fails the whole list, so no partial list is returned.
            list.add(toIapPurchase(purchase));
        }
        return list;
    }

    @NonNull
    private static IapPurchase toIapPurchase(@NonNull MobillPurchase purchase) throws IapException {
        // The purchase is written compact and parsed back into a JSONObject; a null string is
        // replaced before parsing, and any parse failure becomes PARSING_ERROR with the text in
        // its message.
        String json = purchase.toJsonString(0);
        try {
            return new IapPurchase(new JSONObject(json != null ? json : ""));
        } catch (JSONException e) {
            throw new IapException(new IapResult(MobillResult.PARSING_ERROR, "Unreadable purchase: " + json, e));
        }
    }
}
