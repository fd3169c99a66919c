/*
 * Checked exception carrying a failed BillingResult; its message joins the response code and debug
 * message with a colon, so code 6 with message "Error" gives "6:Error".
 */
package com.pridalio.android.iap.google.billing;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingResult;

public class BillingException extends Exception {

    private static final long serialVersionUID = -1035920662286062294L;

    private final BillingResult mResult;

    public BillingException(@NonNull BillingResult result) {
        super(result.getResponseCode() + ":" + result.getDebugMessage());
        mResult = result;
    }

    public BillingResult getBillingResult() {
        return mResult;
    }

}
