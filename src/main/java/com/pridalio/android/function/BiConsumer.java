package com.pridalio.android.function;

/**
 * Operation that accepts two arguments and returns no result.
 */
public interface BiConsumer<T, U> {

    /**
     * Same shape as java.util.function.BiConsumer, declared within the SDK.
     */
    void accept(T t, U u);
}
