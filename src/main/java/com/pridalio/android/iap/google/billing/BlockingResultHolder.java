package com.pridalio.android.iap.google.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingResult;

/**
 * Worker thread result holder.
 *
 * @param <T> result type
 */
class BlockingResultHolder<T> {

    private final Object lock = new Object();
    private final long timeoutMillis;

    @Nullable
    private T value;
    @Nullable
    private BillingResult result;

    /**
     * The timeout goes to Object.wait, so 0 means wait with no limit.
     */
    BlockingResultHolder(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    BlockingResultHolder() {
        this(0L);
    }

    void set(@NonNull BillingResult result, @Nullable T value) {
        synchronized (lock) {
            this.result = result;
            this.value = value;
            lock.notifyAll();
        }
    }

    @Nullable
    T awaitResult() throws BillingException, InterruptedException {
        synchronized (lock) {
            // There is a single wait with no loop, so a spurious wakeup or the timeout ends it and
            // falls through to the NO_RESPONSE branch.
            if (result == null) {
                lock.wait(timeoutMillis);
            }
        }

        // Reads after the synchronized block see the values that set() wrote before calling
        // notifyAll.
        if (result == null) {
            throw new BillingException(BillingErrors.NO_RESPONSE);
        }
        // Any non-OK result is thrown, so a successful return may still be a null value.
        if (BillingResults.isFailure(result)) {
            throw new BillingException(result);
        }
        return value;
    }

}
