/*
 * Turns a Google Play BillingResult or BillingException into an IapResult, mapping the billing
 * response code and debug message through ErrorCodes.
 */
package com.pridalio.android.iap.google;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingResult;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.google.billing.BillingException;
import com.pridalio.android.iap.google.helper.ErrorCodes;

/**
 * {@link com.android.billingclient.api.BillingResult BillingResult} and
 * {@link BillingException BillingException} converter to
 * {@link com.pridalio.android.iap.IapResult IapResult}.
 */
class BillingErrorConverter {

    /**
     * Wraps the result first so both entry points share one mapping, and the IapResult gets a
     * BillingException even when none was thrown.
     */
    static IapResult fromBillingResult(@NonNull BillingResult result) {
        return fromBillingException(new BillingException(result));
    }

    static IapResult fromBillingException(@NonNull BillingException e) {
        int billingCode = e.getBillingResult().getResponseCode();
        String message = e.getBillingResult().getDebugMessage();
        return new IapResult(ErrorCodes.normalizeCode(billingCode), ErrorCodes.getErrorMessage(billingCode, message), e);
    }

}
