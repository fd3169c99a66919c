/*
 * Translates Play Billing response codes into readable messages and into a compact numeric scale.
 * getErrorMessage prefers a message the caller already has and falls back to a fixed English text
 * for each code. normalizeCode maps the same twelve codes onto the range -3 to 8, and anything
 * else onto 9999. Both switches list the same codes, so a code added to only one of them is
 * reported as unknown by the other.
 */
package com.pridalio.android.iap.google.helper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.pridalio.android.util.TextUtil;

/**
 * 에러 코드와 관련된 헬퍼 클래스입니다.
 */
public class ErrorCodes {
    @NonNull
    public static String getErrorMessage(int code, @Nullable String originalValue) {
        // A non-empty message supplied by the caller always wins, so the code is only consulted
        // when there is no text to pass through.
        if (!TextUtil.isEmpty(originalValue)) {
            return originalValue;
        }
        // The code is matched against BillingClient.BillingResponseCode constants, so the method
        // works on whatever raw value the billing library reported.
        switch (code) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return "Timeout communicating with service.";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "Requested feature is not supported.";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "Store service is not connected.";
            case BillingClient.BillingResponseCode.OK:
                return "Success.";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "User canceled.";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "Service is unavailable.";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "API version is not supported.";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "Requested product is unavailable.";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "Developer error.";
            case BillingClient.BillingResponseCode.ERROR:
                return "Fatal error during the API action.";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "Failure to purchase since product is already owned.";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "Failure to consume since product is not owned.";
            // Any code outside the listed constants, including ones introduced by a later billing
            // library, gets this generic text and not an exception.
            default:
                return "Unknown error.";
        }
    }

    /**
     * Gives each known code a fixed value so callers see one numbering independent of the library
     * constants, e.g. SERVICE_TIMEOUT becomes -3, OK becomes 0 and ITEM_NOT_OWNED becomes 8.
     */
    public static int normalizeCode(int code) {
        switch (code) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return -3;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return -2;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return -1;
            // OK stays at 0, so a caller can test for success with a simple zero check on the
            // normalized value.
            case BillingClient.BillingResponseCode.OK:
                return 0;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return 1;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return 2;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return 3;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return 4;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return 5;
            case BillingClient.BillingResponseCode.ERROR:
                return 6;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return 7;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return 8;
            default:
                // 알 수 없는 코드는 9999로 변환합니다.
                return 9999;
        }
    }
}
