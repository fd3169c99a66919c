/*
 * Parses a server reply through MobillResponse and exposes its "result" array as a list of
 * MobillPurchase, one per element in array order.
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
class PurchaseListResponse extends MobillResponse {

    PurchaseListResponse(@NonNull String response) throws JSONException {
        super(response);
    }

    @NonNull
    List<MobillPurchase> getPurchases() throws JSONException {
        // A missing or non-array result, or any element that is not an object, throws
        // JSONException, so the caller gets all purchases or none; each call builds a new list.
        JSONArray purchaseInfos = getJson().getJSONArray("result");
        List<MobillPurchase> purchases = new ArrayList<>();
        for (int i = 0; i < purchaseInfos.length(); ++i) {
            MobillPurchase purchase = new MobillPurchase(purchaseInfos.getJSONObject(i));
            purchases.add(purchase);
        }
        return purchases;
    }

}
