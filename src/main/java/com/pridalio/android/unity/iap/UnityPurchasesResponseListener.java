/*
 * Turns an IAP purchase query's result into a Unity answer. Each returned purchase becomes one
 * JSON element of a "purchases" array. The result's success, code and message fill the message
 * built for the action's request. The finished JSON text goes to the callback given at
 * construction.
 */
package com.pridalio.android.unity.iap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.iap.IapPurchase;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.IapService;
import com.pridalio.android.unity.core.NativeMessage;
import com.pridalio.android.unity.core.UnityAction;
import com.pridalio.android.unity.core.UnitySendMessageCallback;

import org.json.JSONArray;

import java.util.List;

/**
 * Sends a purchase query's answer to the request's Unity callback, with a "purchases" array.
 */
public class UnityPurchasesResponseListener implements IapService.PurchasesResponseListener {

    @NonNull
    private final UnityAction action;
    @NonNull
    private final UnitySendMessageCallback callback;

    public UnityPurchasesResponseListener(@NonNull UnityAction action, @NonNull UnitySendMessageCallback callback) {
        this.action = action;
        this.callback = callback;
    }

    @Override
    public void onPurchasesResponse(@NonNull IapResult result, @Nullable List<IapPurchase> purchases) {
        JSONArray array = new JSONArray();
        // A null list is sent as an empty array, so Unity receives the "purchases" key in both
        // cases.
        if (purchases != null) {
            for (IapPurchase purchase : purchases) {
                array.put(purchase.toJson());
            }
        }
        // The uri and transaction id are read from the action now, when the answer is built; if
        // the action has run another request since, that request's transaction id is the one sent.
        callback.onCallback(NativeMessage.newBuilder(action)
                .setSuccess(result.isSuccess())
                .setResultCode(result.getCode())
                .setResultMessage(result.getMessage())
                .put("purchases", array)
                .build()
                .toString());
    }
}
