package com.pridalio.android.logger.api;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

/**
 * Represents a client for the Toast Logging API.
 */
public interface LoggingClient {

    /**
     * Executes a request to the Logging API.
     * <p>
     * <strong>WARNING!</strong><br/>
     * This method may block for a period of time while the request completes.
     *
     * @param request The logging request.
     * @return The logging response.
     * @throws LoggingException A logging error occurred.
     */
    @NonNull
    @WorkerThread
    LoggingResponse execute(@NonNull LoggingRequest request) throws LoggingException;

    /**
     * The factory for creating a new logging client.
     */
    class Factory {

        /**
         * Creates a new logging client.
         *
         * @return The logging client.
         */
        public LoggingClient create() {
            // Every call returns a new client; instances are not shared.
            return new HttpLoggingClient();
        }
    }
}
