package com.pridalio.android.logger.api;

import androidx.annotation.NonNull;

import com.pridalio.android.ServiceZone;
import com.pridalio.android.logger.ApiVersion;
import com.pridalio.android.util.Json;
import com.pridalio.android.util.Validate;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a logging request.
 */
public class LoggingRequest {

    private final URL url;
    private final List<Map<String, Object>> data;

    private LoggingRequest(@NonNull URL url, @NonNull List<Map<String, Object>> data) {
        this.url = url;
        this.data = data;
    }

    @NonNull
    URL getUrl() {
        return url;
    }

    @NonNull
    List<Map<String, Object>> getData() {
        return data;
    }

    @Override
    public String toString() {
        try {
            return new JSONObject()
                .putOpt("url", url)
                .putOpt("data", new Json(data).toJsonArray())
                .toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return super.toString();
    }

    /**
     * Creates a new {@link LoggingRequest} builder.
     *
     * @param url The Logging API endpoint.
     * @return The request builder.
     * @throws MalformedURLException {@code url} is not a valid URL.
     */
    public static Builder builder(@NonNull String url) throws MalformedURLException {
        return new Builder(url);
    }

    /**
     * Creates a new {@link LoggingRequest} builder.
     *
     * @param url The Logging API endpoint.
     * @return The request builder.
     */
    public static Builder builder(@NonNull URL url) {
        return new Builder(url);
    }

    /**
     * Creates a new {@link LoggingRequest} builder.
     *
     * @param apiVersion The Logging API version.
     * @param serviceZone   The service zone to use.
     * @return The request builder.
     * @throws MalformedURLException {@code apiVersion} or {@code serviceZone}
     *                               fails to produce a valid URL.
     */
    public static Builder builder(@NonNull ApiVersion apiVersion,
                                  @NonNull ServiceZone serviceZone)
        throws MalformedURLException {
        final URL url = LoggingUrls.getUrl(apiVersion, serviceZone);
        return new Builder(url);
    }

    /**
     * Represents the builder for creating {@link LoggingRequest}s.
     */
    public static class Builder {

        private URL url;
        /**
         * The builder holds the caller's maps by reference, so changing one after add() changes
         * what is sent.
         */
        private List<Map<String, Object>> data = new ArrayList<>();

        private Builder(@NonNull URL url) {
            this.url = url;
        }

        private Builder(@NonNull String url) throws MalformedURLException {
            this(new URL(url));
        }

        /**
         * Adds the log to be sent.
         *
         * @param log A data to send logging.
         * @return This builder.
         */
        public Builder add(@NonNull Map<String, Object> log) {
            data.add(log);
            return this;
        }

        /**
         * Adds the logs.
         *
         * @param logs A data list to send logging.
         * @return This builder.
         */
        public Builder addAll(@NonNull List<? extends Map<String, Object>> logs) {
            data.addAll(logs);
            return this;
        }

        /**
         * Builds the {@link LoggingRequest}.
         *
         * @return The request.
         */
        public LoggingRequest build() {
            Validate.notNull(url, "URL cannot be null.");
            Validate.notNull(data, "Data cannot be null.");
            // An empty batch is rejected here, so the HTTP layer never posts an empty array.
            if (data.isEmpty()) {
                throw new IllegalArgumentException("Data is empty.");
            }
            return new LoggingRequest(url, data);
        }
    }
}
