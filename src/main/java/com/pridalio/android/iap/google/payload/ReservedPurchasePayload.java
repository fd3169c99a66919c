/*
 * Decodes a reserved-purchase payload, adding the app key and payment sequence to the shared
 * fields, and writes all four keys back as JSON.
 */
package com.pridalio.android.iap.google.payload;

import android.util.Base64;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class ReservedPurchasePayload extends PurchasePayload {
    
    private static final String KEY_APP_KEY = "appKey";
    private static final String KEY_PAYMENT_SEQ = "paymentSeq";
    
    @NonNull
    private final String appKey;
    @NonNull
    private final String paymentSeq;
    
    /**
     * The payload is Base64 text (Base64.NO_WRAP) holding a JSON object; bad Base64
     * makes decode throw IllegalArgumentException, not JSONException.
     */
    ReservedPurchasePayload(@NonNull String developerPayload) throws JSONException {
        // The decoded bytes become text in the platform default charset before JSON parsing.
        this(new JSONObject(new String(Base64.decode(developerPayload, Base64.NO_WRAP))));
    }
    
    private ReservedPurchasePayload(@NonNull JSONObject jsonObject) throws JSONException {
        // The base keys are read first, so a missing productType or userId fails before appKey and
        // paymentSeq are looked at; any missing key throws JSONException.
        super(jsonObject);
        appKey = jsonObject.getString(KEY_APP_KEY);
        paymentSeq = jsonObject.getString(KEY_PAYMENT_SEQ);
    }
    
    @NonNull
    public String getAppKey() {
        return appKey;
    }
    
    @NonNull
    public String getPaymentSeq() {
        return paymentSeq;
    }
    
    @Override
    @NonNull
    protected JSONObject toJsonObject() throws JSONException {
        // Writes the same four keys that the JSON constructor requires.
        return super.toJsonObject()
                .putOpt(KEY_APP_KEY, appKey)
                .putOpt(KEY_PAYMENT_SEQ, paymentSeq);
    }
    
    @NonNull
    @Override
    public String toString() {
        // If building the JSON fails, toPrettyJsonString gives null and this reads
        // "ReservedPurchasePayload: null".
        return "ReservedPurchasePayload: " + toPrettyJsonString();
    }
    
}
