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
            // Waits again after a spurious wakeup; only the timeout ends the wait with no result and
            // falls through to the NO_RESPONSE branch.
            long deadline = System.currentTimeMillis() + timeoutMillis;
            while (result == null) {
                long remaining = deadline - System.currentTimeMillis();
                if (timeoutMillis != 0L && remaining <= 0L) {
                    break;
                }
                lock.wait(timeoutMillis == 0L ? 0L : remaining);
            }

            // Reads stay under the lock, so a set() racing the timeout is seen whole or not at all.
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

}
