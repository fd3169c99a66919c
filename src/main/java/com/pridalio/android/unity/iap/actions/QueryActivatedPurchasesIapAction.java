package com.pridalio.android.unity.iap.actions;

import androidx.annotation.NonNull;

import com.pridalio.android.iap.ToastIap;
import com.pridalio.android.unity.core.CommonPluginResultCode;
import com.pridalio.android.unity.core.NativeMessage;
import com.pridalio.android.unity.core.ToastUnityRequest;
import com.pridalio.android.unity.core.UnityAction;
import com.pridalio.android.unity.core.UnityCallbackInfo;
import com.pridalio.android.unity.core.UnitySendMessageCallback;
import com.pridalio.android.unity.core.uri.ToastUnityUri;
import com.pridalio.android.unity.iap.UnityPurchasesResponseListener;

public class QueryActivatedPurchasesIapAction extends UnityAction {
    @Override
    protected ToastUnityUri getUri() {
        return ToastUnityUri.parse("toast://iap/purchases/activated");
    }

    @NonNull
    @Override
    protected NativeMessage action(@NonNull ToastUnityRequest request) {
        UnityCallbackInfo callbackInfo = request.getCallback();
        // Without callback info the purchases have no destination, so the request fails with
        // INVALID_CALLBACK before ToastIap is queried.
        if (callbackInfo == null) {
            return NativeMessage.newBuilder(this)
                    .setSuccess(false)
                    .setResultCode(CommonPluginResultCode.INVALID_CALLBACK.getCode())
                    .setResultMessage("Invalid callback")
                    .build();
        }
        UnitySendMessageCallback unityCallback = new UnitySendMessageCallback(callbackInfo.getObjectName(), callbackInfo.getMethodName());
        ToastIap.queryActivatedPurchases(getUnityActivity(), new UnityPurchasesResponseListener(this, unityCallback));

        return NativeMessage.newBuilder(this).build();
    }
}
