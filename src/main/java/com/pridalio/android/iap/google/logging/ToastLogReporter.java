/*
 * Turns each log call into one flat map of named values and hands it to an AuditLogger under the
 * tag "toast-iap". The public log overloads all lead to logInternal, at DEBUG level when no
 * exception is given and at ERROR level when one is. logInternal merges maps built from the
 * transaction details, the error, the account and the billing context. Each map comes from a
 * static helper that returns an empty map for null input. Lists, receipts and payloads are written
 * as JSON text, and when JSON handling fails the exception message is written in place of the
 * text.
 */
package com.pridalio.android.iap.google.logging;

import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapProduct;
import com.pridalio.android.iap.IapProductDetails;
import com.pridalio.android.iap.IapPurchase;
import com.pridalio.android.iap.IapReservation;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.google.AccountInfo;
import com.pridalio.android.iap.google.BillingContext;
import com.pridalio.android.iap.google.PurchaseFlowParams;
import com.pridalio.android.iap.google.billing.BillingException;
import com.pridalio.android.iap.google.helper.ProductHelper;
import com.pridalio.android.iap.mobill.MobillException;
import com.pridalio.android.iap.mobill.MobillResult;
import com.pridalio.android.logger.LogLevel;
import com.pridalio.android.ttba.AuditLogger;
import com.pridalio.android.util.TextUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LogReporter implementation for Toast Logger.
 */
class ToastLogReporter extends LogReporter {

    private static final String logTag = "toast-iap";

    @NonNull
    private final AuditLogger logger;

    @NonNull
    private final BillingContext config;

    ToastLogReporter(@NonNull BillingContext config) {
        // Builds the audit logger from the billing context's Android context; the two-argument
        // constructor takes a ready logger instead.
        this(AuditLogger.createClient(config.getContext()), config);
    }

    ToastLogReporter(@NonNull AuditLogger logger, @NonNull BillingContext config) {
        this.logger = logger;
        this.config = config;
    }

    @Override
    public void log(@NonNull String task,
            @NonNull String action,
            @NonNull String message,
            @Nullable AccountInfo accountInfo) {
        // The cast selects the LogParams overload, because a bare null would match the
        // IapException overload as well.
        log(task, action, message, accountInfo, (LogParams) null);
    }

    @Override
    public void log(@NonNull String task,
            @NonNull String action,
            @NonNull String message,
            @Nullable AccountInfo accountInfo,
            @Nullable LogParams info) {
        // No exception is passed here, so the level is DEBUG and errorParams adds nothing.
        logInternal(LogLevel.DEBUG, task, action, message, accountInfo, null, info);
    }

    @Override
    public void log(@NonNull String task,
            @NonNull String action,
            @NonNull String message,
            @Nullable AccountInfo accountInfo,
            @NonNull IapException e) {
        // Only the six-parameter overload takes this argument list, so the untyped null is not
        // ambiguous here.
        log(task, action, message, accountInfo, e, null);
    }

    @Override
    public void log(@NonNull String task,
            @NonNull String action,
            @NonNull String message,
            @Nullable AccountInfo accountInfo,
            @NonNull IapException e,
            @Nullable LogParams info) {
        logInternal(LogLevel.ERROR, task, action, message, accountInfo, e, info);
    }

    private void logInternal(@NonNull final LogLevel level,
            @NonNull String task,
            @NonNull String action,
            @NonNull String message,
            @Nullable AccountInfo accountInfo,
            @Nullable IapException iapException,
            @Nullable LogParams logParams) {
        // HashMap putAll replaces existing keys, so later groups override earlier ones on a shared
        // key; the helpers shown use separate keys for each group, so the order matters mostly
        // inside transactionParams.
        Map<String, Object> params = new HashMap<>();
        params.putAll(transactionParams(logParams));
        params.putAll(errorParams(iapException));
        params.putAll(accountParams(accountInfo));
        params.put("action", action);
        params.put("task", task);
        params.putAll(configParams(config));

        logger.log(logTag, level, message, params);
    }

    /**
     * Generates configuration information.
     *
     * @param config billing context.
     * @return configuration information.
     */
    @VisibleForTesting
    @NonNull
    static Map<String, Object> configParams(@NonNull BillingContext config) {
        Map<String, Object> params = new HashMap<>();
        params.put("appKey", config.getAppKey());
        // Stores the name of the enum constant rather than the enum value itself.
        params.put("serviceZone", config.getServiceZone().name());
        params.put("storeCode", config.getStoreCode());
        params.put("billingApiVersion", config.getBillingApiVersion());
        return params;
    }

    /**
     * Generates account information.
     *
     * @param accountInfo account information.
     * @return account information.
     */
    @VisibleForTesting
    @NonNull
    static Map<String, Object> accountParams(@Nullable AccountInfo accountInfo) {
        Map<String, Object> params = new HashMap<>();

        // A null account still yields both keys, each as an empty string, so every record carries
        // them.
        String userId = accountInfo != null ? accountInfo.getUserId() : "";
        String obfuscatedAccountId = accountInfo != null ? accountInfo.getAccountId() : "";
        params.put("userID", userId);
        params.put("obfuscatedAccountId", obfuscatedAccountId);

        return params;
    }

    /**
     * Generate a error information.
     *
     * @param iapException IAP exception.
     * @return error information.
     */
    @VisibleForTesting
    @NonNull
    static Map<String, Object> errorParams(@Nullable IapException iapException) {
        Map<String, Object> params = new HashMap<>();

        // Without an exception no error keys are added at all, not even source.
        if (iapException != null) {
            IapResult iapResult = iapException.getResult();
            params.put("errorCode", iapResult.getCode());
            params.put("errorMessage", iapResult.getMessage());
            params.put("txtStackTrace", Log.getStackTraceString(iapException));

            // Default source when the cause is missing or of another type; only a MobillException
            // or BillingException cause adds detailErrorCode and detailErrorMessage.
            String source = "SDK";
            Throwable cause = iapResult.getCause();
            if (cause != null) {
                // Example: a BillingException cause gives source GOOGLE, its response code as
                // detailErrorCode and its debug message, or an empty string, as
                // detailErrorMessage.
                if (cause instanceof MobillException) {
                    MobillResult mobillResult = ((MobillException)cause).getResult();
                    params.put("detailErrorCode", mobillResult.getCode());
                    params.put("detailErrorMessage", TextUtil.emptyStringIfNull(mobillResult.getMessage()));
                    source = "MOBILL";
                } else if (cause instanceof BillingException) {
                    BillingResult billingResult = ((BillingException)cause).getBillingResult();
                    params.put("detailErrorCode", billingResult.getResponseCode());
                    params.put("detailErrorMessage", TextUtil.emptyStringIfNull(billingResult.getDebugMessage()));
                    source = "GOOGLE";
                }
            }
            params.put("source", source);
        }

        return params;
    }


    /**
     * Generates a transaction information.
     *
     * @param logParams transaction information.
     * @return transaction information for logging.
     */
    @NonNull
    private static Map<String, Object> transactionParams(@Nullable LogParams logParams) {
        Map<String, Object> params = new HashMap<>();
        // Helpers run in this order and the last value for a key stays, so productID ends up as
        // the explicit productId if set, else the Google purchase's, then the IapPurchase's, then
        // the reservation's, then the product's.
        if (logParams != null) {
            params.putAll(productParams(logParams.getProduct()));
            params.putAll(reservationParams(logParams.getReservation()));
            params.putAll(purchaseParams(logParams.getPurchase()));
            params.putAll(googlePurchaseParams(logParams.getGooglePurchase()));

            String productId = logParams.getProductId();
            if (productId != null)
                params.put("productID", productId);

            // Each list helper returns null for a null list, and the key is then left out; an
            // empty list gives "[]".
            String productDetails = productDetailsJson(logParams.getProducts());
            if (productDetails != null)
                params.put("products", productDetails);

            String invalidProducts = productsJson(logParams.getInvalidProducts());
            if (invalidProducts != null)
                params.put("invalidProducts", invalidProducts);

            String purchases = purchasesJson(logParams.getPurchases());
            if (purchases != null)
                params.put("txtPurchases", purchases);
        }
        return params;
    }

    @VisibleForTesting
    @NonNull
    static Map<String, Object> productParams(@Nullable IapProduct product) {
        Map<String, Object> params = new HashMap<>();
        // Null input gives an empty map; the productType, productID and productSeq keys here are
        // overwritten by the later helpers that set them.
        if (product != null) {
            params.put("productType", product.getProductType());
            params.put("productID", product.getProductId());
            params.put("productSeq", product.getProductSequence());
            params.put("productActivated", product.isActivated());
        }
        return params;
    }

    @VisibleForTesting
    @NonNull
    static Map<String, Object> reservationParams(@Nullable IapReservation reservation) {
        Map<String, Object> params = new HashMap<>();
        if (reservation != null) {
            params.put("productType", reservation.getProductType());
            params.put("productID", reservation.getProductId());
            params.put("paymentSeq", reservation.getPaymentSeq());
            // emptyStringIfNull keeps the value a string even when toJsonPrettyString returns
            // null.
            params.put("txtReservation", TextUtil.emptyStringIfNull(reservation.toJsonPrettyString()));
        }
        return params;
    }

    @VisibleForTesting
    @NonNull
    static Map<String, Object> purchaseParams(@Nullable IapPurchase purchase) {
        Map<String, Object> params = new HashMap<>();
        if (purchase != null) {
            params.put("productType", purchase.getProductType());
            params.put("productID", purchase.getProductId());
            params.put("productSeq", purchase.getProductSeq());
            params.put("paymentID", TextUtil.emptyStringIfNull(purchase.getPaymentId()));
            params.put("paymentSeq", purchase.getPaymentSequence());
            // isPromotion here comes from ProductHelper.isPromoPurchase; googlePurchaseParams sets
            // the same key another way and wins when both inputs are present.
            params.put("isPromotion", ProductHelper.isPromoPurchase(purchase));
            params.put("txtPurchase", TextUtil.emptyStringIfNull(purchase.toJsonPrettyString()));
        }
        return params;
    }

    @VisibleForTesting
    @NonNull
    static Map<String, Object> googlePurchaseParams(@Nullable Purchase purchase) {
        Map<String, Object> params = new HashMap<>();
        // These keys overwrite the matching keys from purchaseParams, which transactionParams
        // merges just before this map.
        if (purchase != null) {
            params.put("productID", purchase.getSku());
            params.put("paymentID", purchase.getOrderId());
            params.put("isPromotion", ProductHelper.isOrderIdEmpty(purchase));
            params.put("purchaseState", purchaseStateName(purchase.getPurchaseState()));

            String txtReceipt;
            try {
                // Re-indents the receipt JSON with two spaces; if the receipt does not parse, the
                // exception message is logged in its place.
                txtReceipt = new JSONObject(purchase.getOriginalJson()).toString(2/*indentSpaces*/);
            } catch (JSONException e) {
                txtReceipt = e.getMessage();
            }
            params.put("txtReceipt", TextUtil.emptyStringIfNull(txtReceipt));


            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            // txtProfileId is added only when the Google purchase has account identifiers with a
            // non-empty profile id.
            if (accountIdentifiers != null) {
                String obfuscatedProfileId = accountIdentifiers.getObfuscatedProfileId();

                String txtProfileId = obfuscatedProfileId;
                if (!TextUtil.isEmpty(obfuscatedProfileId)) {
                    try {
                        // If the id parses as PurchaseFlowParams, its profileId is logged; if
                        // parsing fails, the raw value stays.
                        PurchaseFlowParams flowParams = PurchaseFlowParams.parse(obfuscatedProfileId);
                        txtProfileId = flowParams.getProfileId();
                    } catch (JSONException | IllegalArgumentException ignored) {
                    }
                    params.put("txtProfileId", TextUtil.emptyStringIfNull(txtProfileId));
                }
            }


            String developerPayload = purchase.getDeveloperPayload();
            // A non-null payload is logged as indented JSON when it decodes from Base64 and
            // parses; otherwise it is logged unchanged, because the reassignment happens only
            // after both steps succeed.
            if (developerPayload != null) {
                try {
                    byte[] decoded = Base64.decode(developerPayload, Base64.NO_WRAP);
                    developerPayload = new JSONObject(new String(decoded)).toString(2/*indentSpaces*/);
                } catch (IllegalArgumentException | JSONException ignored) {
                }
                params.put("developerPayload", developerPayload);
            }
        }
        return params;
    }

    @Nullable
    static String purchasesJson(@Nullable List<IapPurchase> purchases) {
        // putOpt skips null values, so a purchase with no paymentId produces an object without
        // that key.
        if (purchases != null) {
            try {
                JSONArray jsonArray = new JSONArray();
                for (IapPurchase purchase : purchases) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.putOpt("productId", purchase.getProductId());
                    jsonObject.putOpt("paymentId", purchase.getPaymentId());
                    jsonObject.putOpt("originalPaymentId", purchase.getOriginalPaymentId());
                    jsonArray.put(jsonObject);
                }

                return jsonArray.toString();

            } catch (JSONException e) {
                // The whole array is replaced by the exception message.
                return e.getMessage();
            }
        }
        return null;
    }

    @Nullable
    static String productDetailsJson(@Nullable List<IapProductDetails> products) {
        if (products != null) {
            try {
                JSONArray jsonArray = new JSONArray();
                // Elements are read as IapProduct, so only the type, sequence and id fields are
                // written, the same as in productsJson.
                for (IapProduct product : products) {
                    jsonArray.put(productJson(product));
                }

                return jsonArray.toString();

            } catch (JSONException e) {
                return e.getMessage();
            }
        }
        return null;
    }

    @Nullable
    static String productsJson(@Nullable List<IapProduct> products) {
        if (products != null) {
            try {
                JSONArray jsonArray = new JSONArray();
                for (IapProduct product : products) {
                    jsonArray.put(productJson(product));
                }

                return jsonArray.toString();

            } catch (JSONException e) {
                return e.getMessage();
            }
        }
        return null;
    }

    @NonNull
    private static JSONObject productJson(@NonNull IapProduct product) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.putOpt("productType", product.getProductType());
        jsonObject.putOpt("productSeq", product.getProductSequence());
        jsonObject.putOpt("productId", product.getProductId());
        return jsonObject;
    }

    @NonNull
    private static String purchaseStateName(int purchaseState) {
        // Any state other than PURCHASED or PENDING, including the client's unspecified state, is
        // logged as UNSPECIFIED_STATE.
        switch (purchaseState) {
            case Purchase.PurchaseState.PURCHASED:
                return "PURCHASED";
            case Purchase.PurchaseState.PENDING:
                return "PENDING";
            default:
                return "UNSPECIFIED_STATE";
        }
    }
}
