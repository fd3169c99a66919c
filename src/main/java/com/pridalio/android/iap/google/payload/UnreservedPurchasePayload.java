/*
 * Carries a price amount in micros and a currency code alongside the shared fields. It can be
 * built directly from values or decoded from a payload string, and it serialises all four keys.
 */
package com.pridalio.android.iap.google.payload;

import android.util.Base64;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class UnreservedPurchasePayload extends PurchasePayload {
    
    private static final String KEY_PRICE_AMOUNT_MICROS = "priceAmountMicros";
    private static final String KEY_PRICE_CURRENCY_CODE = "priceCurrencyCode";
    
    /**
     * Micros are millionths of the currency unit, so 1990000 means 1.99.
     */
    private final long priceAmountMicros;
    @NonNull
    private final String priceCurrencyCode;
    
    protected UnreservedPurchasePayload(@NonNull String productType, long priceAmountMicros,
                                        @NonNull String priceCurrencyCode, @NonNull String userId) {
        // Built straight from the arguments with no checks, so a zero or negative amount is stored
        // as given.
        super(productType, userId);
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }
    
    private UnreservedPurchasePayload(@NonNull JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // getLong throws JSONException when the key is absent or its value is not numeric; it is
        // read only after the base keys have passed.
        priceAmountMicros = jsonObject.getLong(KEY_PRICE_AMOUNT_MICROS);
        priceCurrencyCode = jsonObject.getString(KEY_PRICE_CURRENCY_CODE);
    }
    
    /**
     * Expects the same Base64 (NO_WRAP) JSON form as the reserved payload, with the price keys in
     * place of appKey and paymentSeq.
     */
    UnreservedPurchasePayload(@NonNull String developerPayload) throws JSONException {
        this(new JSONObject(new String(Base64.decode(developerPayload, Base64.NO_WRAP))));
    }
    
    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }
    
    @NonNull
    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
    
    @NonNull
    @Override
    protected JSONObject toJsonObject() throws JSONException {
        return super.toJsonObject()
                .putOpt(KEY_PRICE_AMOUNT_MICROS, priceAmountMicros)
                .putOpt(KEY_PRICE_CURRENCY_CODE, priceCurrencyCode);
    }
    
    @NonNull
    @Override
    public String toString() {
        // Prints "UnreservedPurchasePayload: null" when building the JSON fails.
        return "UnreservedPurchasePayload: " + toPrettyJsonString();
    }
    
}
