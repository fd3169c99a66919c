/*
 * Entry point that Unity calls with a request's JSON text. It parses the request, looks up the
 * action registered for the request's URI and returns that action's answer as JSON text. A static
 * block creates the actions once and keys them by their URI. Each failure before an action runs
 * becomes an unsuccessful answer rather than an exception.
 */
package com.pridalio.android.unity.core;

import androidx.annotation.NonNull;

import com.pridalio.android.unity.iap.actions.InitializeIapAction;
import com.pridalio.android.unity.iap.actions.PurchaseIapAction;
import com.pridalio.android.unity.iap.actions.QueryActivatedPurchasesIapAction;
import com.pridalio.android.unity.iap.actions.QueryConsumableIapAction;
import com.pridalio.android.unity.iap.actions.QueryProductDetailsIapAction;
import com.pridalio.android.unity.iap.actions.RestorePurchasesIapAction;
import com.pridalio.android.unity.core.uri.ToastUnityUri;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * What Unity calls: the JSON text of a request in, the JSON text of the action's answer out.
 */
public final class UnityBridge {

    /**
     * Written only in the static initializer and read afterwards; class initialization finishes
     * before any call can reach it, so the plain HashMap is never changed while being read.
     */
    private static final Map<ToastUnityUri, UnityAction> actions = new HashMap<>();

    static {
        for (UnityAction action : new UnityAction[]{
                new InitializeIapAction(),
                new QueryProductDetailsIapAction(),
                new PurchaseIapAction(),
                new QueryConsumableIapAction(),
                new QueryActivatedPurchasesIapAction(),
                new RestorePurchasesIapAction()}) {
            // Lookup relies on ToastUnityUri comparing by its text; if two actions returned the
            // same URI, the one listed later would replace the earlier.
            actions.put(action.getUri(), action);
        }
    }

    private UnityBridge() {
    }

    @NonNull
    public static String call(String requestText) {
        ToastUnityRequest request;
        try {
            request = ToastUnityRequest.parse(requestText);
        } catch (JSONException | IllegalArgumentException | NullPointerException e) {
            // A request that can't be parsed has no uri or transaction id to echo, so the answer
            // carries neither key and reports INVALID_PARAMETER (10001) with the parse error's
            // message.
            return NativeMessage.newBuilder(null, null)
                    .setSuccess(false)
                    .setResultCode(CommonPluginResultCode.INVALID_PARAMETER.getCode())
                    .setResultMessage("Invalid request: " + e.getMessage())
                    .build()
                    .toString();
        }
        UnityAction action = actions.get(request.getRequestUri());
        if (action == null) {
            // An unknown URI still echoes the request's uri and transaction id, with
            // NOT_SUPPORTED_URI (10003).
            return NativeMessage.newBuilder(request)
                    .setSuccess(false)
                    .setResultCode(CommonPluginResultCode.NOT_SUPPORTED_URI.getCode())
                    .setResultMessage("Not supported action : " + request.getRequestUri())
                    .build()
                    .toString();
        }
        // The action runs on the calling thread and its answer is returned right away; anything it
        // throws is not caught here and reaches the caller instead of becoming an answer.
        return action.run(request).toString();
    }
}
