package com.pridalio.android.logger.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Represents an error that has occurred while logging.
 */
public class LoggingException extends Exception {

    /**
     * The fixed UID keeps serialized forms compatible as long as the class shape stays the same.
     */
    private static final long serialVersionUID = -2188994403873386696L;

    @NonNull
    private final LoggingResult mResult;

    /**
     * Creates a new {@code LoggingException}.
     *
     * @param code    Error code.
     * @param message Error message.
     */
    public LoggingException(int code, @Nullable String message) {
        this(new LoggingResult(code, message));
    }

    /**
     * Creates a new {@code LoggingException}.
     *
     * @param code    Error code.
     * @param message Error message.
     * @param cause   Throwable that caused this exception to be thrown.
     */
    LoggingException(int code, @Nullable String message, @Nullable Throwable cause) {
        this(new LoggingResult(code, message), cause);
    }

    LoggingException(@NonNull LoggingResult result) {
        this(result, null);
    }

    LoggingException(@NonNull LoggingResult result, @Nullable Throwable cause) {
        // The message is taken from the result, so getMessage() and getResult().getMessage()
        // always agree.
        super(result.getMessage(), cause);
        mResult = result;
    }

    /**
     * Returns a {@link LoggingResult} corresponding to this exception.
     *
     * @return The logging result for this exception.
     */
    public LoggingResult getResult() {
        return mResult;
    }
}
