/*
 * Helpers that classify a BillingResult by its response code and build one from a code and
 * message.
 */
package com.pridalio.android.iap.google.billing;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;

/**
 * Utility class to handle {@link com.android.billingclient.api.BillingResult}
 * from {@link com.android.billingclient.api.BillingClient billing client}.
 */
public class BillingResults {

    public static boolean isSuccess(@NonNull BillingResult result) {
        return result.getResponseCode() == BillingResponseCode.OK;
    }

    /**
     * Any code other than OK counts as failure, so callers that throw on failure treat every
     * non-OK code alike.
     */
    public static boolean isFailure(@NonNull BillingResult result) {
        return !isSuccess(result);
    }

    /**
     * Package-private, so only billing-package code builds results this way.
     */
    static BillingResult buildResult(int responseCode, @NonNull String debugMessage) {
        return BillingResult.newBuilder()
                .setResponseCode(responseCode)
                .setDebugMessage(debugMessage)
                .build();
    }

}
