/*
 * Sends a logging request over HTTP and maps the outcome. The request is converted into a JSON
 * POST and executed through HttpClient, and a successful reply is converted into a
 * LoggingResponse. JSON errors, I/O errors and non-success replies all surface as a
 * LoggingException with a matching result code.
 */
package com.pridalio.android.logger.api;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.pridalio.android.http.HttpClient;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;

/**
 * Represents an HTTP client for the Logging API.
 */
class HttpLoggingClient implements LoggingClient {

    private static final String TAG = "LoggingClient";

    @NonNull
    @WorkerThread
    @Override
    public LoggingResponse execute(@NonNull LoggingRequest request) throws LoggingException {
        try {
            final LoggingHttpRequest httpRequest = new LoggingHttpRequest(request);

            ApiLog.log(TAG, "Logging request: " + httpRequest);
            final LoggingHttpResponse httpResponse = executeHttp(httpRequest);
            ApiLog.log(TAG, "Logging response: " + httpResponse);

            if (!httpResponse.isSuccessful()) {
                // For example, message "Not Found" with code 404 gives "Not Found (404)".
                final String message = String.format(Locale.getDefault(),
                    "%s (%d)", httpResponse.getMessage(), httpResponse.getCode());
                throw new LoggingException(LoggingResult.RESULT_SERVER_ERROR, message);
            }

            return httpResponse.toLoggingResponse();
        } catch (JSONException e) {
            // This may come from building the request body or from converting the reply.
            throw new LoggingException(LoggingResult.RESULT_PARSE_ERROR, e.toString(), e);
        } catch (IOException e) {
            throw new LoggingException(LoggingResult.RESULT_IO_ERROR, e.toString(), e);
        }
    }

    @WorkerThread
    @NonNull
    private LoggingHttpResponse executeHttp(@NonNull LoggingHttpRequest request) throws IOException {
        return HttpClient.execute(request, LoggingHttpResponse.class);
    }
}
