/*
 * A transaction tied to a purchase-flow reservation. Product type, payment sequence and reserved
 * product ID are read live from the stored PurchaseFlowParams. Product ID and account ID are
 * supplied through the builder. Instances come only from ReservedTransactionBuilder, which is
 * reached through the package-private newBuilder or TransactionFactory, and build checks both
 * builder values. The JSON form extends the base fields with paymentSeq.
 */
package com.pridalio.android.iap.google.transaction;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.iap.google.PurchaseFlowParams;
import com.pridalio.android.util.Validate;

import org.json.JSONException;
import org.json.JSONObject;

public class ReservedTransaction extends Transaction {

    @NonNull
    private final PurchaseFlowParams reservation;
    @NonNull
    private final String accountId;

    private ReservedTransaction(@NonNull final PurchaseFlowParams reservation,
                                @NonNull final String productId, @NonNull final String accountId) {
        super(productId);
        this.reservation = reservation;
        this.accountId = accountId;
    }

    @NonNull
    public PurchaseFlowParams getReservation() {
        return reservation;
    }

    @NonNull
    @Override
    public String getProductType() {
        return reservation.getProductType();
    }

    public String getPaymentSeq() {
        return reservation.getPaymentSeq();
    }

    /**
     * This comes from the reservation, while getProductId returns the ID given to the builder.
     * Nothing here checks that the two are equal.
     */
    @NonNull
    public String getReservedProductId() {
        return reservation.getProductId();
    }

    @NonNull
    @Override
    public String getAccountId() {
        return accountId;
    }

    /**
     * Matching is delegated entirely to PurchaseFlowParams.matches, including how a null ID is
     * handled.
     */
    public boolean matchesReservation(@Nullable final String reservationId) {
        return reservation.matches(reservationId);
    }

    @NonNull
    @Override
    public JSONObject toJson() throws JSONException {
        // putOpt skips null values, so a null payment sequence leaves the paymentSeq key out
        // instead of writing null.
        return super.toJson()
                .putOpt("paymentSeq", reservation.getPaymentSeq());
    }

    @NonNull
    @Override
    public String toString() {
        // If JSON building fails, toPrettyJsonString returns null and the text ends in "null".
        return "IapReservedTransaction: " + toPrettyJsonString();
    }

    @NonNull
    static ReservedTransactionBuilder newBuilder(@NonNull final PurchaseFlowParams reservation) {
        return new ReservedTransactionBuilder(reservation);
    }

    public static class ReservedTransactionBuilder {

        @NonNull
        private final PurchaseFlowParams reservation;
        @Nullable
        private String productId;
        @Nullable
        private String accountId;

        private ReservedTransactionBuilder(@NonNull final PurchaseFlowParams reservation) {
            this.reservation = reservation;
        }

        public ReservedTransactionBuilder productId(@NonNull final String productId) {
            this.productId = productId;
            return this;
        }

        /**
         * The setter accepts null, but build rejects a null or empty value, so an account ID must
         * be set before building.
         */
        public ReservedTransactionBuilder accountId(@Nullable final String accountId) {
            this.accountId = accountId;
            return this;
        }

        public ReservedTransaction build() {
            // Product ID is checked before account ID, so when both are missing the product ID
            // message is the one reported.
            Validate.notNullOrEmpty(productId, "Product ID cannot be null or empty.");
            Validate.notNullOrEmpty(accountId, "Obfuscated account ID cannot be null or empty.");
            return new ReservedTransaction(reservation, productId, accountId);
        }

    }

}
