/*
 * Forwards IAP purchase updates to the plug-in's fixed Unity receiver instead of a per-request
 * callback. Each update in the list becomes its own message, tagged with the uri and transaction
 * id given at construction.
 */
package com.pridalio.android.unity.iap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.iap.IapPurchase;
import com.pridalio.android.iap.IapPurchaseResult;
import com.pridalio.android.iap.IapService;
import com.pridalio.android.unity.core.NativeMessage;
import com.pridalio.android.unity.core.UnitySendMessageCallback;

import java.util.List;

/**
 * Sends each purchase update to the plug-in's Unity receiver as a message whose uri is the one
 * initialize named for updates and whose transaction id is initialize's.
 */
public class UnityPurchasesUpdatedListener implements IapService.PurchasesUpdatedListener {

    @NonNull
    private final String updatePurchaseUri;
    @Nullable
    private final String transactionId;

    public UnityPurchasesUpdatedListener(@NonNull String updatePurchaseUri, @Nullable String transactionId) {
        this.updatePurchaseUri = updatePurchaseUri;
        this.transactionId = transactionId;
    }

    @Override
    public void onPurchasesUpdated(@NonNull List<IapPurchaseResult> purchaseResults) {
        // One receiver serves the whole batch; messages go out in list order, one send per result,
        // and an empty list sends nothing.
        UnitySendMessageCallback receiver = UnitySendMessageCallback.toPluginReceiver();
        for (IapPurchaseResult result : purchaseResults) {
            IapPurchase purchase = result.getPurchase();
            // A result without a purchase still sends a message, but its null "purchase" entry
            // drops the key during serialization, so Unity sees no "purchase" field.
            receiver.onCallback(NativeMessage.newBuilder(updatePurchaseUri, transactionId)
                    .setSuccess(result.isSuccess())
                    .setResultCode(result.getCode())
                    .setResultMessage(result.getMessage())
                    .put("purchase", purchase != null ? purchase.toJson() : null)
                    .build()
                    .toString());
        }
    }
}
