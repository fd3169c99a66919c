package com.pridalio.android.unity.iap.actions;

import androidx.annotation.NonNull;

import com.pridalio.android.unity.core.CommonPluginResultCode;
import com.pridalio.android.unity.core.NativeMessage;
import com.pridalio.android.unity.core.ToastUnityRequest;
import com.pridalio.android.unity.core.UnityAction;
import com.pridalio.android.unity.core.uri.ToastUnityUri;

/**
 * Restore purchases action (not supported)
 */
public class RestorePurchasesIapAction extends UnityAction {
    @Override
    protected ToastUnityUri getUri() {
        return ToastUnityUri.parse("toast://iap/purchases/restore");
    }

    /**
     * The request URI is echoed into the message. The code is NOT_SUPPORTED_URI rather than
     * INVALID_PARAMETER, so callers can tell an unsupported route from a bad payload.
     */
    @NonNull
    @Override
    protected NativeMessage action(@NonNull ToastUnityRequest request) {
        //not supported
        return NativeMessage.newBuilder(this)
                .setSuccess(false)
                .setResultCode(CommonPluginResultCode.NOT_SUPPORTED_URI.getCode())
                .setResultMessage("Not supported action : " + request.getRequestUri())
                .build();
    }
}
