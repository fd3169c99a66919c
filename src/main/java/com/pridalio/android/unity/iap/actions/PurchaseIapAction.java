package com.pridalio.android.unity.iap.actions;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.pridalio.android.iap.IapPurchaseFlowParams;
import com.pridalio.android.iap.ToastIap;
import com.pridalio.android.unity.core.CommonPluginResultCode;
import com.pridalio.android.unity.core.NativeMessage;
import com.pridalio.android.unity.core.ToastUnityRequest;
import com.pridalio.android.unity.core.UnityAction;
import com.pridalio.android.unity.core.ValidatePayload;
import com.pridalio.android.unity.core.uri.ToastUnityUri;
import com.pridalio.android.util.TextUtil;

import org.json.JSONObject;

/**
 * Purchase action.
 */
public class PurchaseIapAction extends UnityAction {
    private static final String TAG = "PurchaseIapAction";
    private static final String PRODUCT_ID_KEY = "productId";
    private static final String DEVELOPER_PAYLOAD = "developerPayload";
    @Override
    protected ToastUnityUri getUri() {
        return ToastUnityUri.parse("toast://iap/purchase");
    }

    @NonNull
    @Override
    protected NativeMessage action(@NonNull ToastUnityRequest request) {
        final JSONObject payload = request.getPayload();
        if (payload == null) {
            return NativeMessage.newBuilder(request)
                .setSuccess(false)
                    .setResultCode(CommonPluginResultCode.INVALID_PARAMETER.getCode())
                    .setResultMessage("Payload does not exist in received message")
                    .build();
        }

        // Only productId is required here. developerPayload may be absent.
        if (!ValidatePayload.hasParameters(payload, PRODUCT_ID_KEY)) {
            return NativeMessage.newBuilder(request)
                    .setSuccess(false)
                    .setResultCode(CommonPluginResultCode.INVALID_PARAMETER.getCode())
                    .setResultMessage(String.format("ToastIap.Purchase must have %s parameter", PRODUCT_ID_KEY))
                    .build();
        }

        Activity currentActivity = getUnityActivity();
        if (currentActivity == null) {
            return NativeMessage.newBuilder(request)
                    .setSuccess(false)
                    .setResultCode(CommonPluginResultCode.PLUGIN_INTERNAL_ERROR.getCode())
                    .setResultMessage("UnityActivity is null")
                    .build();
        }
        IapPurchaseFlowParams.Builder builder = IapPurchaseFlowParams.newBuilder()
                .setProductId(payload.optString(PRODUCT_ID_KEY));
        // optString returns an empty string for a missing key, so a missing and an empty
        // developerPayload both leave it unset. For example, {"productId":"gem_100"} yields params
        // with only the product ID.
        if (!TextUtil.isEmpty(payload.optString(DEVELOPER_PAYLOAD))) {
            builder.setDeveloperPayload(payload.optString(DEVELOPER_PAYLOAD));
        }

        IapPurchaseFlowParams purchaseFlowParams = builder.build();
        // Runs with the activity checked above. Exceptions from this call are not caught in this
        // method.
        ToastIap.launchPurchaseFlow(currentActivity, purchaseFlowParams);
        return NativeMessage.newBuilder(this).build();
    }
}
