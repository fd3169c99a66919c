/*
 * Pairs an IapResult with the verified IapPurchase it produced. The success flag, code and message
 * are read from the result, and the purchase is null for the two constructors that don't take one.
 */
package com.pridalio.android.iap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The outcome of one purchase: its result and, on success, the verified purchase.
 */
public class IapPurchaseResult {

    @NonNull
    private final IapResult result;
    @Nullable
    private final IapPurchase purchase;

    public IapPurchaseResult(@NonNull IapResult result) {
        this(result, null);
    }

    public IapPurchaseResult(@NonNull IapResult result, @Nullable IapPurchase purchase) {
        this.result = result;
        this.purchase = purchase;
    }

    public IapPurchaseResult(@NonNull IapException e) {
        // Only the exception's result is kept, so the purchase is always null here.
        this(e.getResult(), null);
    }

    public boolean isSuccess() {
        return result.isSuccess();
    }

    public int getCode() {
        return result.getCode();
    }

    @Nullable
    public String getMessage() {
        return result.getMessage();
    }

    @Nullable
    public IapPurchase getPurchase() {
        return purchase;
    }

    @NonNull
    @Override
    public String toString() {
        return "IapPurchaseResult{" + result + ", " + purchase + "}";
    }
}
