package com.pridalio.android.unity.iap.actions;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.pridalio.android.ServiceZone;
import com.pridalio.android.iap.ToastIap;
import com.pridalio.android.iap.ToastIapConfiguration;
import com.pridalio.android.unity.core.CommonPluginResultCode;
import com.pridalio.android.unity.core.Dispatcher;
import com.pridalio.android.unity.core.NativeMessage;
import com.pridalio.android.unity.core.ToastUnityRequest;
import com.pridalio.android.unity.core.UnityAction;
import com.pridalio.android.unity.core.ValidatePayload;
import com.pridalio.android.unity.core.uri.ToastUnityUri;
import com.pridalio.android.unity.iap.UnityPurchasesUpdatedListener;

import org.json.JSONObject;

/**
 * Initialize action.
 */
public class InitializeIapAction extends UnityAction {

    /**
     * Payload keys. The first three feed the configuration, and updatePurchase goes to the
     * listener, not to ToastIap.
     */
    private static final String APPKEY_KEY = "appKey";
    private static final String STORE_CODE_KEY = "storeCode";
    private static final String SERVICE_ZONE_KEY = "serviceZone";
    private static final String UPDATE_PURCHASE_KEY = "updatePurchase";

    @Override
    protected ToastUnityUri getUri() {
        return ToastUnityUri.parse("toast://iap/initialize");
    }

    @NonNull
    @Override
    protected NativeMessage action(@NonNull ToastUnityRequest request) {
        final JSONObject payload = request.getPayload();
        if (payload == null) {
            return NativeMessage.newBuilder(this)
                    .setSuccess(false)
                    .setResultCode(CommonPluginResultCode.INVALID_PARAMETER.getCode())
                    .setResultMessage("Payload does not exist in received message")
                    .build();
        }

        // A payload that exists but fails this check is rejected with INVALID_PARAMETER. The
        // message names all four keys, not just the one that is missing.
        if (!ValidatePayload.hasParameters(payload, APPKEY_KEY, STORE_CODE_KEY, SERVICE_ZONE_KEY, UPDATE_PURCHASE_KEY)) {
            return NativeMessage.newBuilder(this)
                    .setSuccess(false)
                    .setResultCode(CommonPluginResultCode.INVALID_PARAMETER.getCode())
                    .setResultMessage(String.format("ToastIap.Initialize must have %s, %s, %s, %s parameters",
                            APPKEY_KEY, STORE_CODE_KEY, SERVICE_ZONE_KEY, UPDATE_PURCHASE_KEY))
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
        // Build iap configuration.
        final ToastIapConfiguration configuration = ToastIapConfiguration.newBuilder(currentActivity)
                .setAppKey(payload.optString(APPKEY_KEY))
                .setStoreCode(payload.optString(STORE_CODE_KEY))
                .setServiceZone(ServiceZone.toServiceZone(payload.optString(SERVICE_ZONE_KEY), ServiceZone.REAL))
                .build();

        try {
            // Initialization runs through Dispatcher.postSync, and the listener is registered only
            // after that call returns. If initialize throws, registration is skipped and the catch
            // below builds the reply.
            Dispatcher.postSync(new Runnable() {
                @Override
                public void run() {
                    ToastIap.initialize(configuration);
                }
            });
            // org.json's optString yields an empty string, never null, when the key has no value.
            final String updatePurchase = payload.optString(UPDATE_PURCHASE_KEY);
            ToastIap.registerPurchasesUpdatedListener(new UnityPurchasesUpdatedListener(updatePurchase, getTransactionId()));
        } catch(Exception e) {
            // This failure uses the literal code 50000 instead of a CommonPluginResultCode, and it
            // appends the exception's message to the text.
            return NativeMessage.newBuilder(request)
                .setSuccess(false)
                .setResultCode(50000)
                .setResultMessage("ToastIAP is not initialized : " + e.getMessage())
                .build();
        }

        // Reaching this line means both the initialization and the listener registration returned
        // without throwing. The reply adds no result fields.
        return NativeMessage.newBuilder(request).build();
    }
}
