/*
 * Read-only view over a reservation JSON object returned by the server: product id, store code,
 * package name, payment sequence and access token. Each getter returns null for a missing or
 * JSON-null key. equals, hashCode and toString rely on the text serialized at construction.
 */
package com.pridalio.android.iap.mobill;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class MobillReservation {
    private static final String PRODUCT_ID_KEY = "productId";
    /**
     * The store code is stored under the JSON key "marketId", so getStoreCode reads that key.
     */
    private static final String STORE_CODE_KEY = "marketId";
    /**
     * The package name is stored under the JSON key "appId".
     */
    private static final String APP_ID_KEY = "appId";
    private static final String PAYMENT_SEQ_KEY = "paymentSeq";
    private static final String ACCESS_TOKEN_KEY = "accessToken";

    @NonNull
    private final String jsonText;
    @NonNull
    private final JSONObject json;

    MobillReservation(@NonNull JSONObject originalJson) {
        // This snapshot is what equals and hashCode compare, while the getters read the live
        // object.
        jsonText = originalJson.toString();
        json = originalJson;
    }

    /**
     * @return 예약한 상품의 ID
     */
    @Nullable
    public String getProductId() {
        // A non-string value is converted to text by optString, and a missing key or JSON null
        // gives null.
        return !json.isNull(PRODUCT_ID_KEY) ? json.optString(PRODUCT_ID_KEY, null) : null;
    }

    /**
     * @return 예약한 상품의 스토어 코드
     */
    @Nullable
    public String getStoreCode() {
        return !json.isNull(STORE_CODE_KEY) ? json.optString(STORE_CODE_KEY, null) : null;
    }

    /**
     * @return 예약한 상품의 패키지 이름
     */
    @Nullable
    public String getPackageName() {
        return !json.isNull(APP_ID_KEY) ? json.optString(APP_ID_KEY, null) : null;
    }

    /**
     * @return 예약 고유 ID
     */
    @Nullable
    public String getPaymentSequence() {
        return !json.isNull(PAYMENT_SEQ_KEY) ? json.optString(PAYMENT_SEQ_KEY, null) : null;
    }

    /**
     * @return 예약 토큰
     */
    @Nullable
    public String getAccessToken() {
        return !json.isNull(ACCESS_TOKEN_KEY) ? json.optString(ACCESS_TOKEN_KEY, null) : null;
    }

    /**
     * 예약 정보를 JSON 문자열로 변환한다.
     * @param indentSpaces 들여쓰기
     * @return 예약 정보의 JSON 문자열
     */
    @Nullable
    public String toJsonString(int indentSpaces) {
        try {
            // On a serialization failure the stack trace is printed and null is returned.
            return json.toString(indentSpaces);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int hashCode() {
        return jsonText.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        MobillReservation that = (MobillReservation) object;
        // Equality is by raw JSON text, so key order and formatting affect the result.
        return TextUtils.equals(jsonText, that.jsonText);
    }

    @NonNull
    @Override
    public String toString() {
        return "MobillReservation: " + jsonText;
    }
}
