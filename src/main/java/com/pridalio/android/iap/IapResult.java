/*
 * Carries the outcome of an IAP operation as an integer code, an optional message and an optional
 * cause. Success means exactly code SUCCESS, and every other code, positive or negative, counts as
 * failure.
 */
package com.pridalio.android.iap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Outcome of an IAP operation: code 0 is success; billing codes are normalized by ErrorCodes and
 * the purchase server's codes are passed on.
 */
public class IapResult {

    public static final int SUCCESS = 0;

    private final int code;
    @Nullable
    private final String message;
    @Nullable
    private final Throwable cause;

    public IapResult(int code, @Nullable String message, @Nullable Throwable cause) {
        this.code = code;
        this.message = message;
        this.cause = cause;
    }

    @NonNull
    public static IapResult newSuccess() {
        // Returns a new object on each call, always with the message "Success." and no cause.
        return new IapResult(SUCCESS, "Success.", null);
    }

    public boolean isSuccess() {
        return code == SUCCESS;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public int getCode() {
        return code;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    @Nullable
    public Throwable getCause() {
        return cause;
    }

    @NonNull
    @Override
    public String toString() {
        // The cause is left out of this text.
        return "IapResult{code=" + code + ", message=" + message + "}";
    }
}
