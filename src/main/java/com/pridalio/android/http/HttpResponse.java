package com.pridalio.android.http;

import androidx.annotation.Nullable;

/**
 * An HTTP response: status code, status message and body. {@link HttpClient} fills it, or the
 * subclass that its caller names.
 */
public class HttpResponse {

    private int code;
    @Nullable
    private String message;
    @Nullable
    private String body;

    /**
     * Package-private, so only HttpClient fills it. Until then the code is 0 and the rest null.
     */
    void fill(int code, @Nullable String message, @Nullable String body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    @Nullable
    public String getBody() {
        return body;
    }

    /**
     * Only 2xx counts, so redirects and a code of 0 are failures.
     */
    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    @Override
    public String toString() {
        return code + " " + message + " " + body;
    }
}
