package com.pridalio.android.logger.api;

import androidx.annotation.NonNull;

import com.pridalio.android.http.HttpResponse;

import org.json.JSONException;

/**
 * The log collector's HTTP response, whose body is read as a {@link LoggingResponse}.
 */
class LoggingHttpResponse extends HttpResponse {

    @NonNull
    LoggingResponse toLoggingResponse() throws JSONException {
        // The body is parsed again on each call; nothing is kept.
        return new LoggingResponse(getBody());
    }
}
