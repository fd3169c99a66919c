/*
 * Shared base for tasks that settle a store Purchase. Settling means finding the transaction the
 * purchase belongs to, acknowledging it, verifying it, and consuming it when the product is
 * consumable. processPurchase drives this flow. When no transaction is given, resolveTransaction
 * tries sources in order: first the account and profile identifiers stored on the purchase, then a
 * payload recovered from cache, legacy data or product details, and last the product details with
 * the current registered user. The acknowledge, verify, status-change and consume calls are
 * inherited from the parent class.
 */
package com.pridalio.android.iap.google.task;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.Purchase;
import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapExceptions;
import com.pridalio.android.iap.IapProductDetails;
import com.pridalio.android.iap.IapPurchase;
import com.pridalio.android.iap.google.AccountInfo;
import com.pridalio.android.iap.google.BillingContext;
import com.pridalio.android.iap.google.PurchaseFlowParams;
import com.pridalio.android.iap.google.helper.ProductHelper;
import com.pridalio.android.iap.google.legacy.LegacyPayloadFactory;
import com.pridalio.android.iap.google.logging.LogParams;
import com.pridalio.android.iap.google.logging.LogReporter;
import com.pridalio.android.iap.google.payload.CachedPayloadFactory;
import com.pridalio.android.iap.google.payload.PurchasePayload;
import com.pridalio.android.iap.google.payload.ReservedPurchasePayload;
import com.pridalio.android.iap.google.payload.UnreservedPurchasePayload;
import com.pridalio.android.iap.google.transaction.ReservedTransaction;
import com.pridalio.android.iap.google.transaction.Transaction;
import com.pridalio.android.iap.google.transaction.TransactionFactory;
import com.pridalio.android.iap.google.transaction.UnreservedTransaction;
import com.pridalio.android.util.TextUtil;

import org.json.JSONException;

abstract class PurchaseProcessingTask<T> extends GoogleTask<T> {

    PurchaseProcessingTask(@NonNull final BillingContext billingContext,
                           @NonNull final String taskName,
                           @Nullable final AccountInfo registeredUser) {
        super(billingContext, taskName, registeredUser);
    }

    @VisibleForTesting
    PurchaseProcessingTask(@NonNull final BillingContext billingContext,
                           @NonNull final String taskName,
                           @Nullable final AccountInfo registeredUser,
                           @NonNull final LogReporter logReporter) {
        super(billingContext, taskName, registeredUser, logReporter);
    }

    @WorkerThread
    @NonNull
    IapPurchase processPurchase(@NonNull final Purchase purchase,
                                @Nullable Transaction transaction) throws IapException {
        // A caller may pass a known transaction; otherwise it is rebuilt from the purchase, which
        // can mean querying product details.
        if (transaction == null) {
            transaction = resolveTransaction(purchase);
        }

        final String productType = transaction.getProductType();
        // The match ignores case, so "consumable" also counts; the flag is also needed on the
        // verification error path below.
        final boolean isConsumable = "CONSUMABLE".equalsIgnoreCase(productType);
        checkProductType(productType);
        // Pending purchases stop here, before any acknowledgement, verification or consumption.
        checkNotPending(purchase); // throws PURCHASE_PENDING

        // Acknowledgement failures are swallowed so verification still runs; the purchase then
        // stays unacknowledged.
        if (!purchase.isAcknowledged()) {
            try {
                acknowledgePurchase(purchase);
            } catch (final IapException ignored) {
            }
        }

        IapPurchase iapPurchase;
        try {
            iapPurchase = verifyPurchase(purchase, transaction);
        } catch (final IapException e) {
            // On result code 105 a consumable purchase is still consumed before the error is
            // rethrown; other codes and non-consumable products consume nothing. The exception is
            // rethrown in every case.
            if (e.getResult().getCode() == 105 && isConsumable) {
                consumePurchase(purchase);
            }
            throw e;
        }

        // Status is changed before consumption, so if changePurchaseStatus throws, the purchase is
        // left unconsumed.
        if (isConsumable) { // for consumption
            changePurchaseStatus(iapPurchase);
            consumePurchase(purchase);
        }

        return iapPurchase;
    }

    private void checkNotPending(@NonNull final Purchase purchase) throws IapException {
        // Reports the failure with the purchase attached, then throws the shared PURCHASE_PENDING
        // exception.
        if (!ProductHelper.isPurchased(purchase)) {
            final IapException e = IapExceptions.PURCHASE_PENDING;
            reportError("PROCESS_PURCHASE", e, LogParams.builder()
                    .with(purchase).build());
            throw e;
        }
    }

    @VisibleForTesting
    @NonNull
    @WorkerThread
    Transaction resolveTransaction(@NonNull final Purchase purchase) throws IapException {
        // The stored account identifiers win over any payload, and product details are the last
        // resort. The last step also runs when a payload exists but is of a type
        // createTransactionFromPayload does not handle, since that call then returns null.
        Transaction transaction = createTransactionFromAccount(purchase);

        if (transaction == null) {
            final PurchasePayload purchasePayload = resolvePurchasePayload(purchase);
            if (purchasePayload != null) {
                transaction = createTransactionFromPayload(purchase, purchasePayload);
            }
        }

        if (transaction == null) {
            final IapProductDetails productDetails = getProductDetails(purchase.getSku());
            transaction = createTransactionFromDetails(productDetails);
        }

        return transaction;
    }

    @VisibleForTesting
    @Nullable
    ReservedTransaction createTransactionFromAccount(@NonNull final Purchase purchase)
            throws IapException {
        final AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        // Missing, empty or unparsable identifiers give null, not an error, so resolveTransaction
        // moves on to the payload.
        if (accountIdentifiers == null) {
            return null;
        }

        final String obfuscatedAccountId = accountIdentifiers.getObfuscatedAccountId();
        final String obfuscatedProfileId = accountIdentifiers.getObfuscatedProfileId();
        if (TextUtil.isEmpty(obfuscatedAccountId) || TextUtil.isEmpty(obfuscatedProfileId)) {
            return null;
        }

        final PurchaseFlowParams flowParams;
        try {
            // The flow params are parsed from the profile identifier; a JSON or argument error is
            // reported and treated as no match.
            flowParams = PurchaseFlowParams.parse(obfuscatedProfileId);
        } catch (final JSONException | IllegalArgumentException e) {
            reportError("PROCESS_PURCHASE", IapExceptions.newJsonParsingError(e),
                    LogParams.builder().with(purchase).build());
            return null;
        }

        // The account identifier becomes the transaction's account id, and the product id is the
        // purchase's SKU.
        return TransactionFactory.reservedBuilder(flowParams)
                .productId(purchase.getSku())
                .accountId(obfuscatedAccountId)
                .build();
    }

    /**
     * Returns null for payload types other than reserved or unreserved, letting resolveTransaction
     * fall back to product details.
     */
    @VisibleForTesting
    @Nullable
    Transaction createTransactionFromPayload(@NonNull final Purchase purchase,
                                             @NonNull final PurchasePayload purchasePayload)
            throws IapException {
        if (purchasePayload instanceof ReservedPurchasePayload) {
            return convertCachedPurchaseInfo(purchase, (ReservedPurchasePayload) purchasePayload);
        } else if (purchasePayload instanceof UnreservedPurchasePayload) {
            return createTransactionFromPayload(purchase, (UnreservedPurchasePayload) purchasePayload);
        } else {
            return null;
        }
    }

    @NonNull
    @VisibleForTesting
    ReservedTransaction convertCachedPurchaseInfo(@NonNull final Purchase purchase,
                                                  @NonNull final ReservedPurchasePayload purchasePayload)
            throws IapException {
        // Unlike createTransactionFromAccount, a parse failure here is reported and thrown rather than
        // falling back.
        final PurchaseFlowParams flowParams;
        try {
            flowParams = PurchaseFlowParams.builder()
                    .productType(purchasePayload.getProductType())
                    .paymentSeq(purchasePayload.getPaymentSeq())
                    .build();
        } catch (final JSONException e) {
            final IapException iapException = IapExceptions.newJsonParsingError(e);
            reportError("PROCESS_PURCHASE", iapException, LogParams.builder()
                    .with(purchase).build());
            throw iapException;
        }

        // The account comes from the user id saved in the payload, not from the task's current
        // registered user.
        final AccountInfo registeredUser = AccountInfo.fromUserId(purchasePayload.getUserId());

        return TransactionFactory.reservedBuilder(flowParams)
                .productId(purchase.getSku())
                .accountId(registeredUser.getAccountId())
                .build();
    }

    @NonNull
    @VisibleForTesting
    UnreservedTransaction createTransactionFromPayload(@NonNull final Purchase purchase,
                                                       @NonNull final UnreservedPurchasePayload purchasePayload)
            throws IapException {
        // As with reserved payloads, the account comes from the payload's user id; price and type
        // also come from the payload, not from the store.
        final AccountInfo registeredUser = AccountInfo.fromUserId(purchasePayload.getUserId());

        return TransactionFactory.unreservedBuilder(registeredUser)
                .productType(purchasePayload.getProductType())
                .productId(purchase.getSku())
                .priceAmountMicros(purchasePayload.getPriceAmountMicros())
                .priceCurrencyCode(purchasePayload.getPriceCurrencyCode())
                .build();
    }

    @NonNull
    @VisibleForTesting
    UnreservedTransaction createTransactionFromDetails(@NonNull final IapProductDetails productDetails)
            throws IapException {
        // With no stored account to go on, the task's current registered user owns the
        // transaction.
        final AccountInfo registeredUser = getRegisteredUser();

        return TransactionFactory.unreservedBuilder(registeredUser)
                .productType(productDetails.getProductType())
                .productId(productDetails.getProductId())
                .priceAmountMicros(productDetails.getPriceAmountMicros())
                .priceCurrencyCode(productDetails.getPriceCurrencyCode())
                .build();
    }

    @VisibleForTesting
    @Nullable
    @WorkerThread
    PurchasePayload resolvePurchasePayload(@NonNull final Purchase purchase) throws IapException {
        // Tries the cached payload first, then the legacy payload, then one built from the product details.
        final PurchasePayload cachedPayload = CachedPayloadFactory.fromPurchase(purchase);
        if (cachedPayload != null) {
            return cachedPayload;
        }

        final PurchasePayload legacyPayload = LegacyPayloadFactory.fromPurchase(purchase);
        if (legacyPayload != null) {
            return legacyPayload;
        }

        // Product details are fetched only when neither a cached nor a legacy payload exists;
        // their price fields build the new legacy payload.
        final IapProductDetails productDetails = getProductDetails(purchase.getSku());
        return LegacyPayloadFactory.fromPurchase(purchase,
                productDetails.getPriceAmountMicros(),
                productDetails.getPriceCurrencyCode());
    }
}
