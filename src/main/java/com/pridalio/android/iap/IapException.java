/*
 * Checked exception carrying an IapResult; its message and cause are taken from the result, and
 * the whole result is kept for getResult.
 */
package com.pridalio.android.iap;

import androidx.annotation.NonNull;

/**
 * An IAP operation that failed, with its result.
 */
public class IapException extends Exception {

    private static final long serialVersionUID = 6392813470196542807L;

    @NonNull
    private final IapResult result;

    public IapException(@NonNull IapResult result) {
        super(result.getMessage(), result.getCause());
        this.result = result;
    }

    @NonNull
    public IapResult getResult() {
        return result;
    }
}
