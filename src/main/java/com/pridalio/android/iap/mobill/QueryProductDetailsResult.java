/*
 * Reads product-query fields from one JSON object, which the constructors keep together with the
 * text of that object taken at construction. The scalar getters fall back to defaults when a key
 * is absent or JSON null, while getProductDetails throws when productList is missing.
 */
package com.pridalio.android.iap.mobill;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class QueryProductDetailsResult {
    @NonNull
    private final String jsonString;

    @NonNull
    private final JSONObject jsonObject;

    private static final String APP_SEQ_KEY = "appSeq";
    private static final String APP_ID_KEY = "appId";
    private static final String APP_USING_STATUS_KEY = "appUsingStatus";

    QueryProductDetailsResult(@NonNull JSONObject result) {
        // The text is captured once here, so toString shows the object as it was when wrapped,
        // even if the shared JSONObject is changed later.
        this.jsonString = result.toString();
        this.jsonObject = result;
    }

    QueryProductDetailsResult(@NonNull String result) throws JSONException {
        this(new JSONObject(result));
    }

    long getAppSeq() {
        // isNull is true for both an absent key and JSON null, so either case gives 0; optLong
        // also returns 0 when the value cannot be read as a number, such as "abc".
        return jsonObject.isNull(APP_SEQ_KEY) ? 0 : jsonObject.optLong(APP_SEQ_KEY, 0);
    }

    @Nullable
    String getAppId() {
        // An absent or null value gives null rather than the text "null"; a number value comes
        // back as its string form, so 7 becomes "7".
        return jsonObject.isNull(APP_ID_KEY) ? null : jsonObject.optString(APP_ID_KEY, null);
    }

    boolean isUsing() {
        String usingStr = jsonObject.isNull(APP_USING_STATUS_KEY) ? null : jsonObject.optString(APP_USING_STATUS_KEY, null);
        // Only USE in any letter case counts as in use, so "use" is true, while "ALL", a missing
        // key or null are false.
        return usingStr != null && usingStr.equalsIgnoreCase("USE");
    }

    @NonNull
    List<MobillProductDetails> getProductDetails() throws JSONException {
        // productList must be present and be an array, and each element must be an object, or
        // JSONException is thrown; an empty array yields an empty list.
        JSONArray prodDetailsInfo = jsonObject.getJSONArray("productList");
        List<MobillProductDetails> productDetailsList = new ArrayList<>();
        for (int i = 0; i < prodDetailsInfo.length(); ++i) {
            JSONObject item = prodDetailsInfo.getJSONObject(i);
            if (item != null) {
                MobillProductDetails productDetails = new MobillProductDetails(item);
                productDetailsList.add(productDetails);
            }
        }
        return productDetailsList;
    }

    @Override
    @NonNull
    public String toString() {
        return "QueryProductDetailsResult: " + jsonString;
    }
}
