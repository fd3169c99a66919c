/*
 * Builds IapExceptions for the SDK's own failure cases. Three failures with fixed messages are
 * single shared instances, created once when the class loads, so each throw of one reuses the same
 * object. The others come from factory methods that make a new exception with the product id, the
 * product type or the parsing error in its message.
 */
package com.pridalio.android.iap;

import androidx.annotation.NonNull;

/**
 * The SDK's own failures. Codes 3001 and up are the SDK's; 2 is the normalized billing code for
 * an unavailable service.
 */
public final class IapExceptions {

    static final int CODE_NULL_UPDATE_PURCHASES = 3001;
    private static final int CODE_USER_ID_NOT_REGISTERED = 3002;
    private static final int CODE_PURCHASE_PENDING = 3003;
    private static final int CODE_PRODUCT_NOT_ACTIVATED = 3004;
    private static final int CODE_PRODUCT_TYPE_NOT_SUPPORTED = 3005;
    private static final int CODE_JSON_PARSING_ERROR = 3006;
    private static final int CODE_SERVICE_UNAVAILABLE = 2;

    public static final IapException USER_ID_NOT_REGISTERED =
            newException(CODE_USER_ID_NOT_REGISTERED, "The user ID is not registered.", null);

    public static final IapException SERVICE_UNAVAILABLE =
            newException(CODE_SERVICE_UNAVAILABLE, "Service is unavailable.", null);

    public static final IapException PURCHASE_PENDING =
            newException(CODE_PURCHASE_PENDING, "The purchase is pending.", null);

    private IapExceptions() {
    }

    @NonNull
    public static IapException newProductNotActivated(@NonNull String productId) {
        // For example, "premium" gives code 3004 and the message "The product(premium) is not
        // activated."
        return newException(CODE_PRODUCT_NOT_ACTIVATED, "The product(" + productId + ") is not activated.", null);
    }

    @NonNull
    public static IapException newProductTypeNotSupported(@NonNull String productType) {
        return newException(CODE_PRODUCT_TYPE_NOT_SUPPORTED, "The product type(" + productType + ") is not supported.", null);
    }

    @NonNull
    public static IapException newJsonParsingError(@NonNull Exception e) {
        // The parsing exception is kept as the cause, and its message is appended after the
        // prefix.
        return newException(CODE_JSON_PARSING_ERROR, "JSON parsing error: " + e.getMessage(), e);
    }

    private static IapException newException(int code, String message, Throwable cause) {
        return new IapException(new IapResult(code, message, cause));
    }
}
