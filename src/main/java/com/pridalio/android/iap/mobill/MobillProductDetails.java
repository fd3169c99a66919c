/*
 * Read-only view over one product JSON object returned by the server. Each getter reads a single
 * key and returns null when the key is missing or holds JSON null. Equality and hash code compare
 * the JSON text captured at construction, not the parsed fields.
 */
package com.pridalio.android.iap.mobill;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class MobillProductDetails {
    private static final String PRODUCT_ID_KEY = "productId";
    private static final String PRODUCT_SEQ_KEY = "productSeq";
    private static final String PRODUCT_TYPE_KEY = "productType";
    private static final String PRODUCT_NAME_KEY = "productName";
    private static final String USING_STATUS_KEY = "usingStatus";

    @NonNull
    private final String jsonText;
    @NonNull
    private final JSONObject json;

    MobillProductDetails(@NonNull JSONObject productDetailsJson) {
        // The text is serialized once here, and equals, hashCode and toString use this snapshot
        // while the getters read the live JSONObject.
        jsonText = productDetailsJson.toString();
        json = productDetailsJson;
    }

    /**
     * Throws JSONException when the string is not a JSON object, so no instance exists for
     * unparseable input.
     */
    MobillProductDetails(@NonNull String jsonString) throws JSONException {
        this(new JSONObject(jsonString));
    }

    /**
     * @return 상품 ID
     */
    @Nullable
    public String getId() {
        // isNull is true both for a missing key and for JSON null, so both give null. optString
        // turns other types into text, e.g. a numeric 12 becomes "12".
        return !json.isNull(PRODUCT_ID_KEY) ? json.optString(PRODUCT_ID_KEY, null) : null;
    }

    /**
     * @return 상품 일련번호
     */
    @Nullable
    public String getSequence() {
        return !json.isNull(PRODUCT_SEQ_KEY) ? json.optString(PRODUCT_SEQ_KEY, null) : null;
    }

    /**
     * @return 상품 유형
     */
    @Nullable
    public String getType() {
        return !json.isNull(PRODUCT_TYPE_KEY) ? json.optString(PRODUCT_TYPE_KEY, null) : null;
    }

    /**
     * @return 상품명
     */
    @Nullable
    public String getTitle() {
        return !json.isNull(PRODUCT_NAME_KEY) ? json.optString(PRODUCT_NAME_KEY, null) : null;
    }

    /**
     * @return 상품이 활성화 상태인지 여부
     */
    public boolean isActivated() {
        // Only the text "USE" in any letter case marks the product active. A missing, null or
        // different status gives false.
        String usingStatus = json.isNull(USING_STATUS_KEY) ? null : json.optString(USING_STATUS_KEY, null);
        return usingStatus != null && usingStatus.equalsIgnoreCase("USE");
    }

    /**
     * 상품 정보를 JSON 문자열로 변환한다.
     * @param indentSpaces 들여쓰기
     * @return 상품 정보의 JSON 문자열
     */
    @Nullable
    public String toJsonString(int indentSpaces) {
        try {
            // Returns null if serialization fails, so callers must handle a null result.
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
        MobillProductDetails that = (MobillProductDetails) object;
        // Because the raw text is compared, two objects with the same fields in a different key
        // order are not equal.
        return TextUtils.equals(jsonText, that.jsonText);
    }

    @NonNull
    @Override
    public String toString() {
        return "MobillProductDetails: " + jsonText;
    }
}
