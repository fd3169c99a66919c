/*
 * Runs one HttpRequest and fills a response of the HttpResponse type the caller names. The
 * response object is created first. Then a connection is opened, set up with the request's method,
 * timeouts and headers, sent the body if there is one, and read. The connection is disconnected in
 * finally, whether or not reading succeeds.
 */
package com.pridalio.android.http;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Executes an {@link HttpRequest} with HttpURLConnection. An HTTP error status is a response, not
 * an exception; only an I/O failure throws.
 */
public final class HttpClient {

    private HttpClient() {
    }

    @NonNull
    @WorkerThread
    public static <T extends HttpResponse> T execute(@NonNull HttpRequest request, @NonNull Class<T> responseType) throws IOException {
        T response;
        try {
            java.lang.reflect.Constructor<T> constructor = responseType.getDeclaredConstructor();
            // Lets a response subclass keep its no-argument constructor private; a missing
            // constructor fails here, before any connection is opened.
            constructor.setAccessible(true);
            response = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + responseType.getName(), e);
        }

        HttpURLConnection connection = (HttpURLConnection) request.getUrl().openConnection();
        try {
            connection.setRequestMethod(request.getMethod());
            connection.setConnectTimeout(request.getConnectTimeout());
            connection.setReadTimeout(request.getReadTimeout());
            Map<String, String> headers = request.getHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            String body = request.getBody();
            // A null body sends nothing and leaves output off.
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }

            // Sends the request and waits for the status. Codes of 400 and up are read from the
            // error stream, which can be null and then leaves the body null. For example, a 404
            // with an error page gives code 404 with that page as the body.
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            response.fill(code, connection.getResponseMessage(), in != null ? read(in) : null);
            return response;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(@NonNull InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the server declared.
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
