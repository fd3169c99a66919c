package com.pridalio.android.iap.mobill;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Result of a purchase server call: the server's code and message, or one of the client's own
 * codes below.
 */
public class MobillResult {

    /**
     * The client's own codes are 9001 to 9003. Any other code is passed on as the server gave it.
     */
    public static final int SUCCESS = 0;
    /** The server could not be reached or the connection failed. */
    public static final int NETWORK_ERROR = 9001;
    /** The response could not be read as the server's JSON envelope. */
    public static final int PARSING_ERROR = 9002;
    /** The request could not be made (bad URL or parameters). */
    public static final int CLIENT_ERROR = 9003;

    private final int code;
    @Nullable
    private final String message;
    @Nullable
    private final Throwable cause;

    /**
     * The message and cause may each be null. toString leaves out the cause.
     */
    public MobillResult(int code, @Nullable String message, @Nullable Throwable cause) {
        this.code = code;
        this.message = message;
        this.cause = cause;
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
        return "MobillResult{code=" + code + ", message=" + message + "}";
    }
}
