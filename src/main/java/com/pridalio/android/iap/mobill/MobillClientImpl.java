/*
 * Calls the Mobill HTTP API for product details, purchase lists, reservations, verification,
 * status changes and consumption. Each sync method has a RequestFactory build its request against
 * the base URL for the service zone and acceleration flag. It then passes that request to execute
 * with a parser for the expected response type and unwraps the value; failures along the way come
 * out as MobillException. Each Async method wraps its sync twin in runAsync, which runs it on a
 * shared cached thread pool and calls the listener on that worker thread.
 */
package com.pridalio.android.iap.mobill;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.pridalio.android.ServiceZone;
import com.pridalio.android.http.HttpClient;
import com.pridalio.android.http.HttpRequest;
import com.pridalio.android.http.HttpResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * {@link MobillClient} over HTTP. Each sync call builds its request, runs it through
 * {@link HttpClient} and reads the matching response; the async calls run the sync one on a worker
 * thread and hand its result to the listener there.
 */
class MobillClientImpl implements MobillClient {

    private static final String TAG = "MobillClient";

    /**
     * The pool is static, so every client instance shares it; a cached pool makes threads as
     * needed and reuses idle ones, so concurrent async calls do not queue behind one another.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    @NonNull
    private final String appKey;
    @NonNull
    private final String storeCode;
    @NonNull
    private final String packageName;
    @NonNull
    private final ServiceZone serviceZone;
    /**
     * Volatile because the setter and the worker threads that read the flag in baseUrl can run on
     * different threads; each request reads the flag once, when it is built.
     */
    private volatile boolean enabledAccelerationDomain;

    /**
     * Stores the four values unchanged; the acceleration flag starts false until
     * setEnabledAccelerationDomain is called.
     */
    MobillClientImpl(@NonNull String appKey, @NonNull String storeCode, @NonNull String packageName,
                     @NonNull ServiceZone serviceZone) {
        this.appKey = appKey;
        this.storeCode = storeCode;
        this.packageName = packageName;
        this.serviceZone = serviceZone;
    }

    /** A sync call whose value an async variant hands to its listener. */
    private interface Call<T> {
        /**
         * Returns the value to deliver, while throwing MobillException routes the call to a
         * failure delivery instead.
         */
        T run() throws MobillException;
    }

    /** Hands the result and value of a call to a listener. */
    private interface Delivery<T> {
        /**
         * The value is null whenever the result is a failure.
         */
        void deliver(@NonNull MobillResult result, @Nullable T value);
    }

    /**
     * Only MobillException is caught, so a runtime exception from the call ends the worker task
     * with no delivery to the listener.
     */
    private static <T> void runAsync(@NonNull final Call<T> call, @NonNull final Delivery<T> delivery) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                T value;
                try {
                    value = call.run();
                } catch (MobillException e) {
                    // On failure the listener gets the exception's result and a null value, and
                    // the return keeps the success delivery from also running.
                    delivery.deliver(e.getResult(), null);
                    return;
                }
                // The success result is made here, with code SUCCESS and message "SUCCESS", and is
                // not read from the server's response.
                delivery.deliver(new MobillResult(MobillResult.SUCCESS, "SUCCESS", null), value);
            }
        });
    }

    @NonNull
    private URL baseUrl() throws MobillException {
        try {
            // The URL depends on the zone and on the flag at this moment, so toggling the flag
            // affects only requests built afterward.
            return ApiUrls.getApiUrl(serviceZone, enabledAccelerationDomain);
        } catch (MalformedURLException e) {
            // A malformed URL comes from local configuration and not from the network, so it maps
            // to CLIENT_ERROR.
            throw new MobillException(MobillResult.CLIENT_ERROR, e.toString(), e);
        }
    }

    /**
     * Runs the request and returns the body of a successful envelope; a failed header becomes a
     * MobillException with its code and message, or the trace error's where there is one.
     */
    @NonNull
    @WorkerThread
    private static <R extends MobillResponse> R execute(@NonNull HttpRequest request, @NonNull ResponseParser<R> parser)
            throws MobillException {
        MobillLog.d(TAG, "Request: " + request);
        HttpResponse httpResponse;
        try {
            // HttpClient.execute returns the response directly and so blocks the calling thread,
            // which is why this method is marked WorkerThread and the async variants go through
            // the pool.
            httpResponse = HttpClient.execute(request, HttpResponse.class);
        } catch (IOException e) {
            // An IOException from the transport becomes NETWORK_ERROR, with the exception text as
            // its message.
            throw new MobillException(MobillResult.NETWORK_ERROR, e.toString(), e);
        }
        MobillLog.d(TAG, "Response: " + httpResponse);
        String body = httpResponse.getBody();
        // A missing or empty body cannot hold the envelope, so the HTTP status becomes the error;
        // for example, code 503 with message Service Unavailable gives NETWORK_ERROR "HTTP 503
        // Service Unavailable".
        if (body == null || body.isEmpty()) {
            throw new MobillException(MobillResult.NETWORK_ERROR,
                    "HTTP " + httpResponse.getCode() + " " + httpResponse.getMessage());
        }
        R response;
        try {
            // A JSONException here means the body was not the expected JSON, and it becomes
            // PARSING_ERROR.
            response = parser.parse(body);
        } catch (JSONException e) {
            throw new MobillException(MobillResult.PARSING_ERROR, e.toString(), e);
        }
        // A failed envelope throws before the typed response is returned, so callers only ever see
        // successful responses; a trace error, where present, takes precedence over the header's
        // result code and message.
        if (response.isFailed()) {
            if (response.hasTraceError()) {
                throw new MobillException(response.getTraceErrorCode(), response.getTraceErrorMessage());
            }
            throw new MobillException(response.getResultCode(), response.getResultMessage());
        }
        return response;
    }

    private interface ResponseParser<R extends MobillResponse> {
        R parse(@NonNull String body) throws JSONException;
    }

    private interface RequestFactory {
        /**
         * Factories take the base URL, so each request resolves it when it is built, from the
         * current zone and flag.
         */
        HttpRequest create(@NonNull URL baseUrl) throws MalformedURLException, JSONException;
    }

    /**
     * Both the URL lookup and request construction happen locally, so MalformedURLException and
     * JSONException here both become CLIENT_ERROR, while baseUrl throws its own MobillException
     * directly.
     */
    @NonNull
    private HttpRequest request(@NonNull RequestFactory factory) throws MobillException {
        try {
            return factory.create(baseUrl());
        } catch (MalformedURLException | JSONException e) {
            throw new MobillException(MobillResult.CLIENT_ERROR, e.toString(), e);
        }
    }

    /**
     * Used by the sync methods for a JSONException raised while unwrapping an inner value from an
     * already parsed response, which the catch inside execute does not cover.
     */
    private static MobillException parsingError(@NonNull JSONException e) {
        return new MobillException(MobillResult.PARSING_ERROR, e.toString(), e);
    }

    @Override
    public void queryProductDetailsAsync(@NonNull final ProductDetailsResponseListener listener, final boolean isRealServer) {
        runAsync(new Call<List<MobillProductDetails>>() {
            @Override
            public List<MobillProductDetails> run() throws MobillException {
                // isRealServer is captured as final, so the worker thread sees the value given at
                // call time.
                return queryProductDetails(isRealServer);
            }
        }, new Delivery<List<MobillProductDetails>>() {
            @Override
            public void deliver(@NonNull MobillResult result, @Nullable List<MobillProductDetails> value) {
                listener.onProductDetailsResponse(result, value);
            }
        });
    }

    @NonNull
    @Override
    public List<MobillProductDetails> queryProductDetails(final boolean isRealServer) throws MobillException {
        // The request is built before execute, so URL or JSON problems come out as CLIENT_ERROR
        // without any network call.
        HttpRequest request = request(new RequestFactory() {
            @Override
            public HttpRequest create(@NonNull URL baseUrl) throws MalformedURLException {
                return new ProductDetailsRequest(baseUrl, appKey, storeCode, isRealServer);
            }
        });
        try {
            // The product details are unwrapped from the response's result object after the
            // envelope check passes, and a JSONException during that unwrapping is caught below as
            // PARSING_ERROR.
            return execute(request, new ResponseParser<QueryProductDetailsResponse>() {
                @Override
                public QueryProductDetailsResponse parse(@NonNull String body) throws JSONException {
                    return new QueryProductDetailsResponse(body);
                }
            }).getResult().getProductDetails();
        } catch (JSONException e) {
            throw parsingError(e);
        }
    }

    @Override
    public void queryConsumablePurchasesAsync(@NonNull final String userId, @NonNull PurchasesResponseListener listener) {
        runAsync(new Call<List<MobillPurchase>>() {
            @Override
            public List<MobillPurchase> run() throws MobillException {
                return queryConsumablePurchases(userId);
            }
        }, purchasesDelivery(listener));
    }

    @NonNull
    @Override
    public List<MobillPurchase> queryConsumablePurchases(@NonNull final String userId) throws MobillException {
        HttpRequest request = request(new RequestFactory() {
            @Override
            public HttpRequest create(@NonNull URL baseUrl) throws MalformedURLException, JSONException {
                // Unlike the activated-purchases request, this one carries the store code as well
                // as the user id.
                return new ConsumablePaymentRequest(baseUrl, appKey, storeCode, userId);
            }
        });
        try {
            return execute(request, new ResponseParser<PurchaseListResponse>() {
                @Override
                public PurchaseListResponse parse(@NonNull String body) throws JSONException {
                    return new PurchaseListResponse(body);
                }
            }).getPurchases();
        } catch (JSONException e) {
            throw parsingError(e);
        }
    }

    @Override
    public void queryActivatedPurchasesAsync(@NonNull final String userId, @NonNull PurchasesResponseListener listener) {
        runAsync(new Call<List<MobillPurchase>>() {
            @Override
            public List<MobillPurchase> run() throws MobillException {
                return queryActivatedPurchases(userId);
            }
        }, purchasesDelivery(listener));
    }

    @NonNull
    @Override
    public List<MobillPurchase> queryActivatedPurchases(@NonNull final String userId) throws MobillException {
        HttpRequest request = request(new RequestFactory() {
            @Override
            public HttpRequest create(@NonNull URL baseUrl) throws MalformedURLException, JSONException {
                // This request takes only the app key and user id, with no store code.
                return new ActivePurchaseListRequest(baseUrl, appKey, userId);
            }
        });
        try {
            return execute(request, new ResponseParser<ActivePurchaseListResponse>() {
                @Override
                public ActivePurchaseListResponse parse(@NonNull String body) throws JSONException {
                    return new ActivePurchaseListResponse(body);
                }
            }).getPurchases();
        } catch (JSONException e) {
            throw parsingError(e);
        }
    }

    /**
     * One adapter serves both purchase-list queries, since both report through
     * onPurchasesResponse.
     */
    private static Delivery<List<MobillPurchase>> purchasesDelivery(@NonNull final PurchasesResponseListener listener) {
        return new Delivery<List<MobillPurchase>>() {
            @Override
            public void deliver(@NonNull MobillResult result, @Nullable List<MobillPurchase> value) {
                listener.onPurchasesResponse(result, value);
            }
        };
    }

    @Override
    public void reservePurchaseAsync(@NonNull final ReservationParams params, @NonNull final ReserveFinishedListener listener) {
        // The reservation goes to onReserveFinished, and on failure the listener sees a null
        // reservation.
        runAsync(new Call<MobillReservation>() {
            @Override
            public MobillReservation run() throws MobillException {
                return reservePurchase(params);
            }
        }, new Delivery<MobillReservation>() {
            @Override
            public void deliver(@NonNull MobillResult result, @Nullable MobillReservation value) {
                listener.onReserveFinished(result, value);
            }
        });
    }

    @NonNull
    @Override
    public MobillReservation reservePurchase(@NonNull final ReservationParams params) throws MobillException {
        HttpRequest request = request(new RequestFactory() {
            @Override
            public HttpRequest create(@NonNull URL baseUrl) throws MalformedURLException, JSONException {
                return new ReservationRequest(baseUrl, appKey, storeCode, params);
            }
        });
        try {
            return execute(request, new ResponseParser<ReservationResponse>() {
                @Override
                public ReservationResponse parse(@NonNull String body) throws JSONException {
                    return new ReservationResponse(body);
                }
            }).getReservation();
        } catch (JSONException e) {
            throw parsingError(e);
        }
    }

    @Override
    public void verifyReservedPurchaseAsync(@NonNull final ReservedVerificationParams params, @NonNull VerifyResponseListener listener) {
        runAsync(new Call<MobillPurchase>() {
            @Override
            public MobillPurchase run() throws MobillException {
                return verifyReservedPurchase(params);
            }
        }, verifyDelivery(listener));
    }

    @NonNull
    @Override
    public MobillPurchase verifyReservedPurchase(@NonNull final ReservedVerificationParams params) throws MobillException {
        // Reserved and unreserved verification differ only in the request they build; both go
        // through verify and return a MobillPurchase.
        return verify(request(new RequestFactory() {
            @Override
            public HttpRequest create(@NonNull URL baseUrl) throws MalformedURLException, JSONException {
                return new ReservedVerificationRequest(baseUrl, appKey, storeCode, params);
            }
        }));
    }

    @Override
    public void verifyUnreservedPurchaseAsync(@NonNull final UnreservedVerificationParams params, @NonNull VerifyResponseListener listener) {
        runAsync(new Call<MobillPurchase>() {
            @Override
            public MobillPurchase run() throws MobillException {
                return verifyUnreservedPurchase(params);
            }
        }, verifyDelivery(listener));
    }

    @NonNull
    @Override
    public MobillPurchase verifyUnreservedPurchase(@NonNull final UnreservedVerificationParams params) throws MobillException {
        return verify(request(new RequestFactory() {
            @Override
            public HttpRequest create(@NonNull URL baseUrl) throws MalformedURLException, JSONException {
                return new UnreservedVerificationRequest(baseUrl, appKey, storeCode, params);
            }
        }));
    }

    /**
     * Both verification kinds parse the same PurchaseResponse shape and unwrap its purchase.
     */
    @NonNull
    private static MobillPurchase verify(@NonNull HttpRequest request) throws MobillException {
        try {
            return execute(request, new ResponseParser<PurchaseResponse>() {
                @Override
                public PurchaseResponse parse(@NonNull String body) throws JSONException {
                    return new PurchaseResponse(body);
                }
            }).getPurchase();
        } catch (JSONException e) {
            throw parsingError(e);
        }
    }

    private static Delivery<MobillPurchase> verifyDelivery(@NonNull final VerifyResponseListener listener) {
        return new Delivery<MobillPurchase>() {
            @Override
            public void deliver(@NonNull MobillResult result, @Nullable MobillPurchase value) {
                listener.onVerifyResponse(result, value);
            }
        };
    }

    @Override
    public void changePurchaseStatusAsync(@NonNull final ChangeStatusParams params, @NonNull final ChangeStatusFinishedListener listener) {
        runAsync(new Call<Void>() {
            @Override
            public Void run() throws MobillException {
                // The call has no value to give, so it returns null and the delivery passes only
                // the result.
                changePurchaseStatus(params);
                return null;
            }
        }, new Delivery<Void>() {
            @Override
            public void deliver(@NonNull MobillResult result, @Nullable Void value) {
                // The Void value is ignored, because the listener takes only the result.
                listener.onChangeStatusFinished(result);
            }
        });
    }

    @Override
    public void changePurchaseStatus(@NonNull final ChangeStatusParams params) throws MobillException {
        // Only the envelope is parsed: its header decides between success and a MobillException,
        // and nothing from the body is returned.
        execute(request(new RequestFactory() {
            @Override
            public HttpRequest create(@NonNull URL baseUrl) throws MalformedURLException, JSONException {
                return new ChangeStatusRequest(baseUrl, appKey, params);
            }
        }), envelope());
    }

    @Override
    public void consumePurchaseAsync(@NonNull final ConsumptionParams params, @NonNull final ConsumeResponseListener listener) {
        runAsync(new Call<Void>() {
            @Override
            public Void run() throws MobillException {
                consumePurchase(params);
                return null;
            }
        }, new Delivery<Void>() {
            @Override
            public void deliver(@NonNull MobillResult result, @Nullable Void value) {
                listener.onConsumeResponse(result);
            }
        });
    }

    @Override
    public void consumePurchase(@NonNull final ConsumptionParams params) throws MobillException {
        // Like changePurchaseStatus, success here only means that the header did not report a
        // failure.
        execute(request(new RequestFactory() {
            @Override
            public HttpRequest create(@NonNull URL baseUrl) throws MalformedURLException, JSONException {
                return new ConsumptionRequest(baseUrl, appKey, params);
            }
        }), envelope());
    }

    /**
     * This parser is for calls whose reply carries nothing beyond the result header, and a new one
     * is made for each call.
     */
    private static ResponseParser<MobillResponse> envelope() {
        return new ResponseParser<MobillResponse>() {
            @Override
            public MobillResponse parse(@NonNull String body) throws JSONException {
                return new MobillResponse(body);
            }
        };
    }

    @NonNull
    @Override
    public String getStoreCode() {
        // The store code is fixed at construction and sent with the product, consumable-purchase,
        // reservation and verification requests, but not with the status, consumption or
        // activated-purchase requests.
        return storeCode;
    }

    @NonNull
    @Override
    public String getPackageName() {
        return packageName;
    }

    @NonNull
    @Override
    public String getAppKey() {
        // Every request constructor here receives this same key.
        return appKey;
    }

    @NonNull
    @Override
    public ServiceZone getServiceZone() {
        return serviceZone;
    }

    @Override
    public void setEnabledAccelerationDomain(boolean enabled) {
        enabledAccelerationDomain = enabled;
    }

    @Override
    public boolean isEnabledAccelerationDomain() {
        // Reports the flag as last set, while a request already built keeps the URL chosen when it
        // was made.
        return enabledAccelerationDomain;
    }
}
