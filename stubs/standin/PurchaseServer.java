/*
 * Stand-in for the SDK's purchase server (a billing server, not rebuilt): a plain HTTP server on
 * 127.0.0.1 that answers the paths of the SDK's requests with the JSON envelope its client reads
 * ({"header": {"isSuccessful", "resultCode", "resultMessage"}, "result": ...}).
 *
 * Products come from the catalogue its caller gives (addProduct). Reservations get a new
 * paymentSeq and access token. Verification answers unpaid (trace error 102) unless a test's own
 * call marks the server paid (setPaid); a receipt verified before gets the same purchase again,
 * or trace error 105 once consumed. Verified purchases are listed until consumed or their status
 * changes to other than VERIFY_COMPLETED; changing to the status it has is error 104. Unknown paths
 * get a plain-text 404.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseServer {

    public static final int INVALID_APP_KEY = 100;
    public static final int PRODUCT_NOT_FOUND = 101;
    public static final int NOT_PAID = 102;
    public static final int PURCHASE_NOT_FOUND = 103;
    public static final int STATUS_ALREADY_CHANGED = 104;
    public static final int ALREADY_PROCESSED = 105;

    private static final String PREFIX = "/sdk/v2.1/";

    private final String appKey;
    private final HttpServer server;
    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    private final Map<String, JSONObject> reservations = new LinkedHashMap<>();
    private final List<JSONObject> purchases = new ArrayList<>();
    private final AtomicLong sequence = new AtomicLong(1000);
    private volatile boolean paid;

    private PurchaseServer(String appKey) throws IOException {
        this.appKey = appKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    /** Starts a server on a free port of 127.0.0.1 that accepts the given app key. */
    public static PurchaseServer start(String appKey) throws IOException {
        PurchaseServer purchaseServer = new PurchaseServer(appKey);
        purchaseServer.server.start();
        return purchaseServer;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL, for the property pridalio.iap.url. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds a product to the catalogue; a product not in use is listed only for target ALL. */
    public synchronized PurchaseServer addProduct(String productId, String productType, String productName, boolean inUse) {
        try {
            products.put(productId, new JSONObject()
                    .put("productId", productId)
                    .put("productSeq", String.valueOf(sequence.incrementAndGet()))
                    .put("productType", productType)
                    .put("productName", productName)
                    .put("usingStatus", inUse ? "USE" : "NOT_USE"));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /** Test control: whether verifications from now on find the purchase paid. */
    public void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        String[] segments = path.startsWith(PREFIX) ? path.substring(PREFIX.length()).split("/") : new String[0];
        String answer;
        try {
            if (segments.length < 1 || segments.length > 2) {
                answer = null;
            } else if (!appKey.equals(exchange.getRequestHeaders().getFirst("X-App-Key"))) {
                answer = failure(INVALID_APP_KEY, "Invalid app key.");
            } else {
                answer = route(segments[0], segments.length > 1 ? segments[1] : "",
                        exchange.getRequestURI().getQuery(), body.isEmpty() ? new JSONObject() : new JSONObject(body));
            }
        } catch (JSONException e) {
            answer = failure(400, "Bad request: " + e.getMessage());
        }
        byte[] bytes = (answer != null ? answer : "Not found").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer != null ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(answer != null ? 200 : 404, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized String route(String first, String second, String query, JSONObject body) throws JSONException {
        switch (first + "/" + (first.equals("payments") ? second : "")) {
            case "products/":
                return products(query != null && query.contains("target=USE"));
            case "reserve/":
                return reserve(body);
            case "verify/":
                return verifyReserved(body);
            case "payment/":
                return verifyUnreserved(body);
            case "payments/status":
                return changeStatus(body);
            case "consume/":
                return consume(body);
            case "payments/consumable":
                return list(body.optString("userKey"), true);
            case "payments/activePurchaseList":
                return list(body.optString("userKey"), false);
            default:
                return null;
        }
    }

    private String products(boolean inUseOnly) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject product : products.values()) {
            if (!inUseOnly || "USE".equals(product.getString("usingStatus"))) {
                list.put(product);
            }
        }
        return success(new JSONObject().put("appSeq", 1).put("appUsingStatus", "USE").put("productList", list));
    }

    private String reserve(JSONObject body) throws JSONException {
        JSONObject product = products.get(body.optString("productId"));
        if (product == null) {
            return failure(PRODUCT_NOT_FOUND, "Product not found.");
        }
        String paymentSeq = String.valueOf(sequence.incrementAndGet());
        JSONObject reservation = new JSONObject(body.toString())
                .put("paymentSeq", paymentSeq)
                .put("accessToken", UUID.randomUUID().toString());
        reservations.put(paymentSeq, reservation);
        return success(new JSONObject()
                .put("productId", product.getString("productId"))
                .put("paymentSeq", paymentSeq)
                .put("accessToken", reservation.getString("accessToken")));
    }

    private String verifyReserved(JSONObject body) throws JSONException {
        JSONObject reservation = reservations.get(body.optString("paymentSeq"));
        if (reservation == null || !reservation.getString("productId").equals(body.optString("productId"))) {
            return failure(PURCHASE_NOT_FOUND, "Reservation not found.");
        }
        return verify(body, reservation);
    }

    private String verifyUnreserved(JSONObject body) throws JSONException {
        if (!products.containsKey(body.optString("productId"))) {
            return failure(PRODUCT_NOT_FOUND, "Product not found.");
        }
        JSONObject payment = new JSONObject(body.toString())
                .put("paymentSeq", String.valueOf(sequence.incrementAndGet()))
                .put("accessToken", UUID.randomUUID().toString());
        return verify(body, payment);
    }

    private String verify(JSONObject body, JSONObject payment) throws JSONException {
        JSONObject receipt = new JSONObject(body.optString("receipt", "{}"));
        String token = receipt.optString("purchaseToken");
        JSONObject verified = findPurchase("purchaseToken", token);
        if (verified != null) {
            return verified.optBoolean("consumed")
                    ? traceFailure(ALREADY_PROCESSED, "The purchase has already been consumed.")
                    : success(publicView(verified));
        }
        if (!paid) {
            return traceFailure(NOT_PAID, "The store has no payment for this purchase.");
        }
        JSONObject product = products.get(payment.getString("productId"));
        JSONObject purchase = new JSONObject()
                .put("channel", "GF")
                .putOpt("appId", receipt.optString("packageName", null))
                .put("marketId", "GG")
                .putOpt("userId", payment.optString("userKey", null))
                .put("paymentSeq", payment.getString("paymentSeq"))
                .put("productId", product.getString("productId"))
                .put("productSeq", product.getString("productSeq"))
                .put("productType", product.getString("productType"))
                .putOpt("paymentId", receipt.optString("orderId", null))
                .putOpt("originalPaymentId", receipt.optString("orderId", null))
                .put("accessToken", payment.getString("accessToken"))
                .put("price", payment.optDouble("price", 0))
                .putOpt("currency", payment.optString("currency", null))
                .put("purchaseTimeMillis", receipt.optLong("purchaseTime", System.currentTimeMillis()))
                .putOpt("developerPayload", payment.optString("developerPayload", null));
        purchases.add(new JSONObject(purchase.toString()).put("purchaseToken", token).put("status", "VERIFY_COMPLETED"));
        return success(purchase);
    }

    private JSONObject findPurchase(String key, String value) throws JSONException {
        for (JSONObject purchase : purchases) {
            if (purchase.getString(key).equals(value)) {
                return purchase;
            }
        }
        return null;
    }

    private String changeStatus(JSONObject body) throws JSONException {
        JSONObject purchase = findPurchase("accessToken", body.optString("accessToken"));
        if (purchase == null) {
            return failure(PURCHASE_NOT_FOUND, "Purchase not found.");
        }
        if (purchase.has("statusChanged") && purchase.getString("status").equals(body.optString("purchaseStatus"))) {
            return failure(STATUS_ALREADY_CHANGED, "The status has already been changed.");
        }
        purchase.put("status", body.optString("purchaseStatus")).put("statusChanged", true);
        return success(null);
    }

    private String consume(JSONObject body) throws JSONException {
        JSONObject purchase = findPurchase("paymentSeq", body.optString("paymentSeq"));
        if (purchase == null || !purchase.getString("accessToken").equals(body.optString("accessToken"))) {
            return failure(PURCHASE_NOT_FOUND, "Purchase not found.");
        }
        if (purchase.optBoolean("consumed")) {
            return failure(ALREADY_PROCESSED, "The purchase has already been consumed.");
        }
        purchase.put("consumed", true);
        return success(null);
    }

    private String list(String userKey, boolean consumable) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject purchase : purchases) {
            boolean listed = !purchase.optBoolean("consumed") && "VERIFY_COMPLETED".equals(purchase.getString("status"));
            boolean isConsumable = "CONSUMABLE".equals(purchase.getString("productType"));
            if (listed && isConsumable == consumable && userKey.equals(purchase.optString("userId"))) {
                list.put(publicView(purchase));
            }
        }
        return success(list);
    }

    /** The purchase as the server shows it, without its own bookkeeping. */
    private static JSONObject publicView(JSONObject purchase) throws JSONException {
        JSONObject item = new JSONObject(purchase.toString());
        item.remove("purchaseToken");
        item.remove("status");
        item.remove("statusChanged");
        item.remove("consumed");
        return item;
    }

    private static String success(Object result) throws JSONException {
        return new JSONObject()
                .put("header", new JSONObject().put("isSuccessful", true).put("resultCode", 0).put("resultMessage", "SUCCESS"))
                .putOpt("result", result)
                .toString();
    }

    private static String failure(int code, String message) {
        try {
            return new JSONObject()
                    .put("header", new JSONObject().put("isSuccessful", false).put("resultCode", code).put("resultMessage", message))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A failed header whose result carries the trace error with the detailed code. */
    private static String traceFailure(int code, String message) throws JSONException {
        return new JSONObject(failure(1, "Verification failed."))
                .put("result", new JSONObject().put("traceError", new JSONObject().put("code", code).put("message", message)))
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
