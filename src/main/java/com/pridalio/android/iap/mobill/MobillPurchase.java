package com.pridalio.android.iap.mobill;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** 구매 내역 정보 */
public class MobillPurchase {
    /**
     * These keys are the fixed fields. Any other key in the JSON is returned by getExtras.
     */
    private static final String CHANNEL_KEY = "channel"; // 앱 채널 정보
    private static final String APP_ID_KEY = "appId"; // 앱 마켓의 앱 아이디(package name).
    private static final String MARKET_ID_KEY = "marketId"; // Store 코드
    private static final String USER_ID_KEY = "userId"; // 결제처리를 요청한 유저 아이디
    private static final String PAYMENT_SEQ_KEY = "paymentSeq"; // 결제 순번
    private static final String PRODUCT_ID_KEY = "productId"; // 상품 코드
    private static final String PRODUCT_SEQ_KEY = "productSeq"; // 상품 일련번호
    private static final String PRODUCT_TYPE_KEY = "productType"; // 상품 유형
    private static final String PAYMENT_ID_KEY = "paymentId"; // 결제 ID
    private static final String ORIGINAL_PAYMENT_ID_KEY = "originalPaymentId"; // 결제 원본 ID
    private static final String LINKED_PAYMENT_ID_KEY = "linkedPaymentId"; // 결제 연결 ID
    private static final String ACCESS_TOKEN_KEY = "accessToken"; // 구매대행 접근 토큰
    private static final String PRICE_KEY = "price"; // 결제 가격
    private static final String CURRENCY_KEY = "currency"; // 결제 화폐 단위
    private static final String SPECIAL_PURCHASE_TYPE_KEY = "specialPurchaseType"; // 구매 유형
    private static final String PURCHASE_TIME_MILLIS_KEY = "purchaseTimeMillis"; // 결제 시간(밀리초)
    private static final String EXPIRY_TIME_MILLIS_KEY = "expiryTimeMillis"; // 상품 만료 시간(밀리초)
    private static final String DEVELOPER_PAYLOAD_KEY = "developerPayload"; // 구매 시 전달된 개발자 페이로드 문자열

    /**
     * Any key added to the constants above must also be listed here, or it will show up in
     * getExtras as well.
     */
    private static final List<String> KNOWN_KEYS = Arrays.asList(
            CHANNEL_KEY,
            APP_ID_KEY,
            MARKET_ID_KEY,
            USER_ID_KEY,
            PAYMENT_SEQ_KEY,
            PRODUCT_ID_KEY,
            PRODUCT_SEQ_KEY,
            PRODUCT_TYPE_KEY,
            PAYMENT_ID_KEY,
            LINKED_PAYMENT_ID_KEY,
            ORIGINAL_PAYMENT_ID_KEY,
            ACCESS_TOKEN_KEY,
            PRICE_KEY,
            CURRENCY_KEY,
            SPECIAL_PURCHASE_TYPE_KEY,
            PURCHASE_TIME_MILLIS_KEY,
            EXPIRY_TIME_MILLIS_KEY,
            DEVELOPER_PAYLOAD_KEY
    );

    @NonNull
    private final String jsonText;
    @NonNull
    private final JSONObject json;

    /**
     * The JSON text is taken once here for equals, hashCode and toString. Changes to the
     * JSONObject made later do not affect them.
     */
    MobillPurchase(@NonNull JSONObject purchaseJson) {
        jsonText = purchaseJson.toString();
        json = purchaseJson;
    }

    MobillPurchase(@NonNull String jsonString) throws JSONException {
        this(new JSONObject(jsonString));
    }

    /**
     * @return 구매가 이루어진 앱의 패키지 이름
     */
    @Nullable
    public String getPackageName() {
        // The isNull guard turns a JSON null into Java null instead of the string "null".
        return !json.isNull(APP_ID_KEY) ? json.optString(APP_ID_KEY, null) : null;
    }

    /**
     * @return 구매가 이루어진 스토어 코드
     */
    @Nullable
    public String getStoreCode() {
        return !json.isNull(MARKET_ID_KEY) ? json.optString(MARKET_ID_KEY, null) : null;
    }

    /**
     * @return 구매한 유저의 ID
     */
    @Nullable
    public String getUserId() {
        return !json.isNull(USER_ID_KEY) ? json.optString(USER_ID_KEY, null) : null;
    }

    /**
     * @return 구매 고유 ID
     */
    @Nullable
    public String getPaymentSequence() {
        return !json.isNull(PAYMENT_SEQ_KEY) ? json.optString(PAYMENT_SEQ_KEY, null) : null;
    }

    /**
     * @return 구매한 상품의 ID
     */
    @Nullable
    public String getProductId() {
        return !json.isNull(PRODUCT_ID_KEY) ? json.optString(PRODUCT_ID_KEY, null) : null;
    }

    /**
     * @return 구매한 상품의 일련번호
     */
    @Nullable
    public String getProductSeq() {
        return !json.isNull(PRODUCT_SEQ_KEY) ? json.optString(PRODUCT_SEQ_KEY, null) : null;
    }

    /**
     * @return 구매한 상품의 유형
     */
    @Nullable
    public String getProductType() {
        return !json.isNull(PRODUCT_TYPE_KEY) ? json.optString(PRODUCT_TYPE_KEY, null) : null;
    }

    /**
     * @return 구매한 상품의 결제 ID
     */
    @Nullable
    public String getPaymentId() {
        return !json.isNull(PAYMENT_ID_KEY) ? json.optString(PAYMENT_ID_KEY, null) : null;
    }

    /**
     * @return 구매한 상품의 결제 연결 ID
     */
    @Nullable
    public String getLinkedPaymentId() {
        return !json.isNull(LINKED_PAYMENT_ID_KEY)
                ? json.optString(LINKED_PAYMENT_ID_KEY, null) : null;
    }

    /**
     * @return 구매한 상품의 결제 원본 ID
     */
    @Nullable
    public String getOriginalPaymentId() {
        return !json.isNull(ORIGINAL_PAYMENT_ID_KEY)
                ? json.optString(ORIGINAL_PAYMENT_ID_KEY, null) : null;
    }

    /**
     * @return 구매 접근 토큰
     */
    @Nullable
    public String getAccessToken() {
        return !json.isNull(ACCESS_TOKEN_KEY) ? json.optString(ACCESS_TOKEN_KEY, null) : null;
    }

    /**
     * @return 구매한 상품의 가격
     */
    public float getPrice() {
        // A missing, null or non-numeric price gives 0.0, so a price of 0 cannot be told apart
        // from an absent one. The value is narrowed from double to float.
        return !json.isNull(PRICE_KEY) ? (float) json.optDouble(PRICE_KEY, 0.0) : 0.0f;
    }

    /**
     * @return 구매한 상품의 화폐 단위
     */
    @Nullable
    public String getPriceCurrencyCode() {
        return !json.isNull(CURRENCY_KEY) ? json.optString(CURRENCY_KEY, null) : null;
    }

    /**
     * @return 구매 유형
     */
    @Nullable
    public String getPurchaseType() {
        return !json.isNull(SPECIAL_PURCHASE_TYPE_KEY)
                ? json.optString(SPECIAL_PURCHASE_TYPE_KEY, null) : null;
    }

    /**
     * @return 구매한 시간
     */
    public long getPurchaseTime() {
        // Gives 0 when the field is missing or null, so callers should treat 0 as unknown.
        return !json.isNull(PURCHASE_TIME_MILLIS_KEY)
                ? json.optLong(PURCHASE_TIME_MILLIS_KEY, 0L) : 0L;
    }

    /**
     * @return 구매한 상품의 만료 시간
     */
    public long getExpiryTime() {
        // A missing expiry also gives 0.
        return !json.isNull(EXPIRY_TIME_MILLIS_KEY)
                ? json.optLong(EXPIRY_TIME_MILLIS_KEY, 0L) : 0L;
    }

    /**
     * @return 구매한 상품에 설정된 개발자 페이로드
     */
    @Nullable
    public String getDeveloperPayload() {
        return !json.isNull(DEVELOPER_PAYLOAD_KEY)
                ? json.optString(DEVELOPER_PAYLOAD_KEY, null) : null;
    }

    /**
     * 기본 필드 이외의 필드 정보. 기본 필드는 다음과 같습니다.
     * <ul>
     *     <li>channel</li>
     *     <li>appId</li>
     *     <li>marketId</li>
     *     <li>userId</li>
     *     <li>paymentId</li>
     *     <li>linkedPaymentId</li>
     *     <li>originalPaymentId</li>
     *     <li>productId</li>
     *     <li>productSeq</li>
     *     <li>productType</li>
     *     <li>paymentSeq</li>
     *     <li>accessToken</li>
     *     <li>specialPurchaseType</li>
     *     <li>price</li>
     *     <li>currency</li>
     *     <li>purchaseTimeMillis</li>
     *     <li>expiryTimeMillis</li>
     *     <li>developerPayload</li>
     * </ul>
     *
     * @return 추가 필드 이름/값 쌍의 목록. 추가 필드가 없는 경우에는 {@code null}
     * @throws JSONException 필드 값을 읽지 못한 경우
     */
    @Nullable
    public Map<String, String> getExtras() throws JSONException {
        // Stays null unless at least one unknown key is found, so a purchase with only standard
        // fields returns null, not an empty map.
        Map<String, String> extras = null;

        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!KNOWN_KEYS.contains(key)) {
                if (extras == null) {
                    extras = new HashMap<>();
                }
                // getString converts numbers and booleans to strings but throws JSONException for
                // a JSON null value. That makes the whole call fail.
                extras.put(key, json.getString(key));
            }
        }

        return extras;
    }

    /**
     * 구매 정보를 JSON 문자열로 변환한다.
     * @param indentSpaces 들여쓰기
     * @return 구매 정보의 JSON 문자열
     */
    @Nullable
    public String toJsonString(int indentSpaces) {
        try {
            return json.toString(indentSpaces);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int hashCode() {
        // Hashing and equality are based on the raw JSON text, matching MobillProductDetails.
        return jsonText.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        MobillPurchase that = (MobillPurchase) object;
        return TextUtils.equals(jsonText, that.jsonText);
    }

    @NonNull
    @Override
    public String toString() {
        return "MobillPurchase: " + jsonText;
    }
}
