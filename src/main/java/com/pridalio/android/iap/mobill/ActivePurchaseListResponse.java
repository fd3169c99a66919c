/*
 * Takes a server reply that MobillResponse parses as JSON and turns its "result" array into
 * MobillPurchase objects, one per element, in array order.
 */
package com.pridalio.android.iap.mobill;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 서버에 요청한 결과를 담고 있다.
 */
class ActivePurchaseListResponse extends MobillResponse {

    ActivePurchaseListResponse(@NonNull String response) throws JSONException {
        super(response);
    }

    @NonNull
    List<MobillPurchase> getPurchases() throws JSONException {
        // getJSONArray throws JSONException when "result" is missing or not an array, and a
        // non-object element also throws, so no partial list is returned; an empty array gives an
        // empty list.
        JSONArray purchaseInfos = getJson().getJSONArray("result");
        List<MobillPurchase> purchases = new ArrayList<>();
        for (int i = 0; i < purchaseInfos.length(); ++i) {
            MobillPurchase purchase = new MobillPurchase(purchaseInfos.getJSONObject(i));
            purchases.add(purchase);
        }
        return purchases;
    }
}
