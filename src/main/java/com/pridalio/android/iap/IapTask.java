package com.pridalio.android.iap;

import androidx.annotation.NonNull;

import com.pridalio.android.function.BiConsumer;

/**
 * A unit of IAP work whose result and value go to a callback.
 */
public abstract class IapTask<T> {

    /**
     * Return the value, or throw IapException to report a failure through the callback.
     */
    public abstract T call() throws IapException;

    /**
     * Runs the task on the calling thread.
     */
    public void execute(@NonNull BiConsumer<IapResult, T> callback) {
        T value;
        // Only IapException is caught; any other exception leaves execute without calling the
        // callback.
        try {
            value = call();
        } catch (IapException e) {
            callback.accept(e.getResult(), null);
            return;
        }
        // Failures pass a null value, but a successful value may be null too, so test the result
        // rather than the value.
        callback.accept(IapResult.newSuccess(), value);
    }
}
