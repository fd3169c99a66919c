package com.pridalio.android.unity.iap.actions;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.iap.IapProduct;
import com.pridalio.android.iap.IapProductDetails;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.IapService;
import com.pridalio.android.iap.ToastIap;
import com.pridalio.android.unity.core.CommonPluginResultCode;
import com.pridalio.android.unity.core.NativeMessage;
import com.pridalio.android.unity.core.ToastUnityRequest;
import com.pridalio.android.unity.core.UnityAction;
import com.pridalio.android.unity.core.UnityCallbackInfo;
import com.pridalio.android.unity.core.UnitySendMessageCallback;
import com.pridalio.android.unity.core.uri.ToastUnityUri;
import com.pridalio.android.unity.iap.IapProductExtension;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryProductDetailsIapAction extends UnityAction {
    @Override
    protected ToastUnityUri getUri() {
        return ToastUnityUri.parse("toast://iap/products");
    }

    @NonNull
    @Override
    protected NativeMessage action(@NonNull ToastUnityRequest request) {
        UnityCallbackInfo callbackInfo = request.getCallback();
        // The callback is required because product data is delivered only through it, never in the
        // direct reply.
        if (callbackInfo == null) {
            return NativeMessage.newBuilder(this)
                    .setSuccess(false)
                    .setResultCode(CommonPluginResultCode.INVALID_CALLBACK.getCode())
                    .setResultMessage("Invalid callback")
                    .build();
        }
        // Declared final so the anonymous listener below can capture it.
        final UnitySendMessageCallback unityCallback = new UnitySendMessageCallback(callbackInfo.getObjectName(), callbackInfo.getMethodName());

        try {
            ToastIap.queryProductDetails(getUnityActivity(), new IapService.ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(@NonNull IapResult iapResult,
                    @Nullable List<IapProductDetails> productDetailsList,
                    @Nullable List<IapProduct> invalidProductList) {
                    // Both arrays start empty and are filled only on success. A failed result
                    // therefore still sends both keys, as empty arrays.
                    JSONArray products = new JSONArray();
                    JSONArray invalidProducts = new JSONArray();
                    if (iapResult.isSuccess()) {
                        // A null list is treated like an empty one. For example, a success with
                        // two details and a null invalid list sends products of length 2 and
                        // invalidProducts of length 0.
                        if (productDetailsList != null) {
                            for (IapProductDetails iapProductDetails : productDetailsList) {
                                JSONObject product = IapProductExtension.toJsonObject(iapProductDetails);
                                products.put(product);
                            }
                        }
                        // Products that came back invalid go to "invalidProducts", separate from
                        // the valid details.
                        if (invalidProductList != null) {
                            for (IapProduct iapProduct : invalidProductList) {
                                JSONObject invalidProduct = IapProductExtension.toJsonObject(iapProduct);
                                invalidProducts.put(invalidProduct);
                            }
                        }
                    }
                    // Success, code and message are copied straight from IapResult, so Unity sees
                    // ToastIap's own code even on failure.
                    unityCallback.onCallback(NativeMessage.newBuilder(QueryProductDetailsIapAction.this)
                            .setSuccess(iapResult.isSuccess())
                            .setResultCode(iapResult.getCode())
                            .setResultMessage(iapResult.getMessage())
                            .put("products", products)
                            .put("invalidProducts", invalidProducts)
                            .build()
                            .toString());
                }
            });
        } catch(IllegalStateException ise) {
            // Only IllegalStateException is caught and mapped to code 50000 with a fixed message.
            // Other exceptions from queryProductDetails propagate to the caller.
            return NativeMessage.newBuilder(this)
                    .setSuccess(false)
                    .setResultCode(50000)
                    .setResultMessage("ToastIAP is not initialized")
                    .build();
        }

        return NativeMessage.newBuilder(this).build();
    }
}
