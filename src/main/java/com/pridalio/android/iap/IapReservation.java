/*
 * Holds what the purchase server returned for a reservation: the product id and type, the payment
 * sequence and an optional access token. BillingContext.reservePurchase builds it and takes the
 * type from the store details, not from the server's reply.
 */
package com.pridalio.android.iap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase reserved on the purchase server before the store's purchase flow.
 */
public class IapReservation {

    @NonNull
    private final String productId;
    @NonNull
    private final String productType;
    @NonNull
    private final String paymentSeq;
    @Nullable
    private final String accessToken;

    public IapReservation(@NonNull String productId, @NonNull String productType, @NonNull String paymentSeq,
                          @Nullable String accessToken) {
        this.productId = productId;
        this.productType = productType;
        this.paymentSeq = paymentSeq;
        this.accessToken = accessToken;
    }

    @NonNull
    public String getProductId() {
        return productId;
    }

    @NonNull
    public String getProductType() {
        return productType;
    }

    @NonNull
    public String getPaymentSeq() {
        return paymentSeq;
    }

    @Nullable
    public String toJsonPrettyString() {
        try {
            // putOpt drops the accessToken key when the token is null, so a reservation without a
            // token prints three keys; on a JSONException the method returns null.
            return new JSONObject()
                    .put("productId", productId)
                    .put("productType", productType)
                    .put("paymentSeq", paymentSeq)
                    .putOpt("accessToken", accessToken)
                    .toString(2);
        } catch (JSONException e) {
            return null;
        }
    }

    @NonNull
    @Override
    public String toString() {
        // The access token is left out of this text.
        return "IapReservation{" + productId + ", " + productType + ", paymentSeq=" + paymentSeq + "}";
    }
}
