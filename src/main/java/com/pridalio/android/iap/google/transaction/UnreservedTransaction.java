/*
 * A transaction that is not tied to a reservation. The user ID and account ID are read from the
 * AccountInfo given to the builder. Product type, product ID, price amount and currency code are
 * set through the builder, and build checks that the strings are present. The JSON form adds
 * userId and both price fields to the base fields.
 */
package com.pridalio.android.iap.google.transaction;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.iap.google.AccountInfo;
import com.pridalio.android.util.Validate;

import org.json.JSONException;
import org.json.JSONObject;

public class UnreservedTransaction extends Transaction {

    @NonNull
    private final AccountInfo accountInfo;
    @NonNull
    private final String productType;
    /**
     * Stored and serialized exactly as given. The builder leaves it at 0 when the setter is never
     * called, and build does not check it.
     */
    private final long priceAmountMicros;
    @NonNull
    private final String priceCurrencyCode;

    private UnreservedTransaction(@NonNull final AccountInfo accountInfo, @NonNull final String productType,
                                  @NonNull final String productId,
                                  final long priceAmountMicros, @NonNull final String priceCurrencyCode) {
        super(productId);
        this.accountInfo = accountInfo;
        this.productType = productType;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    @NonNull
    @Override
    public String getProductType() {
        return productType;
    }

    @NonNull
    public String getUserId() {
        return accountInfo.getUserId();
    }

    /**
     * Package-private, and matching is delegated to AccountInfo.matchesUserId.
     */
    boolean matchesUser(@NonNull final String userId) {
        return accountInfo.matchesUserId(userId);
    }

    @NonNull
    @Override
    public String getAccountId() {
        return accountInfo.getAccountId();
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    @NonNull
    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    @NonNull
    @Override
    public JSONObject toJson() throws JSONException {
        // The long price is always written, even when it is 0. The string fields are omitted only
        // if they are null.
        return super.toJson()
                .putOpt("userId", accountInfo.getUserId())
                .putOpt("priceAmountMicros", priceAmountMicros)
                .putOpt("priceCurrencyCode", priceCurrencyCode);
    }

    @NonNull
    @Override
    public String toString() {
        // If JSON building fails, toPrettyJsonString returns null and the text ends in "null".
        return "IapUnreservedTransaction: " + toPrettyJsonString();
    }

    @NonNull
    static UnreservedTransactionBuilder newBuilder(@NonNull final AccountInfo accountInfo) {
        return new UnreservedTransactionBuilder(accountInfo);
    }

    public static class UnreservedTransactionBuilder {

        @NonNull
        private final AccountInfo accountInfo;
        @Nullable
        private String productType;
        @Nullable
        private String productId;
        /**
         * This is a primitive long, so it has no unset state. A builder that never sets it
         * produces a transaction priced at 0.
         */
        private long priceAmountMicros;
        @Nullable
        private String priceCurrencyCode;

        private UnreservedTransactionBuilder(@NonNull final AccountInfo accountInfo) {
            this.accountInfo = accountInfo;
        }

        public UnreservedTransactionBuilder productType(@NonNull final String productType) {
            this.productType = productType;
            return this;
        }

        public UnreservedTransactionBuilder productId(@NonNull final String productId) {
            this.productId = productId;
            return this;
        }

        public UnreservedTransactionBuilder priceAmountMicros(final long priceAmountMicros) {
            this.priceAmountMicros = priceAmountMicros;
            return this;
        }

        public UnreservedTransactionBuilder priceCurrencyCode(@NonNull final String priceCurrencyCode) {
            this.priceCurrencyCode = priceCurrencyCode;
            return this;
        }

        /**
         * The three strings are checked in order: product type, then product ID, then currency
         * code. The first one that is null or empty is the one reported. The price amount is not
         * checked, so zero or negative values pass.
         */
        public UnreservedTransaction build() {
            Validate.notNullOrEmpty(productType, "Product type cannot be null or empty.");
            Validate.notNullOrEmpty(productId, "Product ID cannot be null or empty.");
            Validate.notNullOrEmpty(priceCurrencyCode, "Price currency code cannot be null or empty.");
            return new UnreservedTransaction(accountInfo, productType, productId, priceAmountMicros, priceCurrencyCode);
        }

    }

}
