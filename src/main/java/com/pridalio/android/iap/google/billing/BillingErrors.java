/*
 * Holds shared BillingResult constants, each pairing a BillingResponseCode with a fixed message,
 * built once when the class loads, through BillingResults.buildResult.
 */
package com.pridalio.android.iap.google.billing;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;

/**
 * Billing results that the wrapper reports on its own.
 */
final class BillingErrors {

    static final BillingResult OK = BillingResults.buildResult(BillingResponseCode.OK, "Success.");

    /**
     * A missing reply is reported with the client's own SERVICE_TIMEOUT code, so callers handle it
     * as they would a timeout from the client.
     */
    static final BillingResult NO_RESPONSE = BillingResults.buildResult(BillingResponseCode.SERVICE_TIMEOUT,
            "No response from the billing client.");

    /**
     * A destroyed billing activity is reported with the user-canceled code.
     */
    static final BillingResult USER_CANCELED = BillingResults.buildResult(BillingResponseCode.USER_CANCELED,
            "The billing activity has been destroyed.");

    static final BillingResult NOT_INITIALIZED = BillingResults.buildResult(BillingResponseCode.SERVICE_DISCONNECTED,
            "The billing client is not initialized.");

    static final BillingResult UNKNOWN_ERROR = BillingResults.buildResult(BillingResponseCode.ERROR,
            "Unknown error.");

    /**
     * The private constructor leaves the class as a holder of constants with no instances.
     */
    private BillingErrors() {
    }
}
