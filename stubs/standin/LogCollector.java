/*
 * Replacement for the log collector the logger sends to: a small working HTTP server on
 * 127.0.0.1. It reads the posted JSON array of logs, answers the envelope LoggingResponse reads
 * ({"header": {...}, "body": {"data": {"resultList": [...]}}}) with one result a log (a log
 * without its project key, "projectName", gets a failed result), and keeps and prints what it
 * received. setFailing(true) makes it answer HTTP 500 instead.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LogCollector {

    public static final int MISSING_PROJECT_KEY = 101;

    private final HttpServer server;
    private final List<JSONObject> received = new ArrayList<>();
    private volatile boolean failing;

    private LogCollector() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    /** Starts a collector on a free port of 127.0.0.1. */
    public static LogCollector start() throws IOException {
        LogCollector collector = new LogCollector();
        collector.server.start();
        return collector;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL, for the property pridalio.logger.url. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Test control: answer every request with HTTP 500 from now on. */
    public void setFailing(boolean isFailing) {
        failing = isFailing;
    }

    /** The logs received so far, oldest first. */
    public List<JSONObject> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status;
        String answer;
        if (failing) {
            status = 500;
            answer = "Collector unavailable";
        } else if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/log")) {
            status = 404;
            answer = "Not found";
        } else {
            status = 200;
            try {
                answer = collect(new JSONArray(read(exchange.getRequestBody())));
            } catch (JSONException e) {
                status = 400;
                answer = "Bad request: " + e.getMessage();
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private String collect(JSONArray logs) throws JSONException {
        JSONArray results = new JSONArray();
        for (int i = 0; i < logs.length(); i++) {
            JSONObject log = logs.getJSONObject(i);
            System.out.println("[log collector] " + log);
            synchronized (received) {
                received.add(log);
            }
            boolean hasKey = !log.optString("projectName").isEmpty();
            results.put(new JSONObject()
                    .put("isSuccessful", hasKey)
                    .put("resultCode", hasKey ? 0 : MISSING_PROJECT_KEY)
                    .put("resultMessage", hasKey ? "SUCCESS" : "projectName is missing."));
        }
        return new JSONObject()
                .put("header", new JSONObject().put("isSuccessful", true).put("resultCode", 0).put("resultMessage", "SUCCESS"))
                .put("body", new JSONObject().put("data", new JSONObject().put("resultList", results)))
                .toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
