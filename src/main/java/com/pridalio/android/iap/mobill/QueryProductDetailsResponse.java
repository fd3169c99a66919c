/*
 * Parses a reply through MobillResponse and wraps its "result" object in a
 * QueryProductDetailsResult; a missing or non-object result makes getResult throw JSONException,
 * and each call builds a new wrapper.
 */
package com.pridalio.android.iap.mobill;

import androidx.annotation.NonNull;

import org.json.JSONException;

/**
 * 서버에 요청한 결과를 담고 있다.
 */
class QueryProductDetailsResponse extends MobillResponse {

    QueryProductDetailsResponse(@NonNull String response) throws JSONException {
        super(response);
    }

    @NonNull
    QueryProductDetailsResult getResult() throws JSONException {
        return new QueryProductDetailsResult(getJson().getJSONObject("result"));
    }

}
