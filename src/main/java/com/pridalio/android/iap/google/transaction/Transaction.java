/*
 * Base for all transactions. It holds the product ID and leaves product type and account ID to
 * subclasses. toJson builds the shared fields, and subclasses extend that object by calling
 * super.toJson, which CallSuper enforces. The two string forms wrap toJson and turn a
 * JSONException into null.
 */
package com.pridalio.android.iap.google.transaction;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Transaction {

    @NonNull
    private final String productId;

    Transaction(@NonNull final String productId) {
        this.productId = productId;
    }

    @NonNull
    public String getProductId() {
        return productId;
    }

    /**
     * The comparison runs on the subclass's non-null account ID, so a null argument yields false
     * rather than throwing.
     */
    public boolean matchesAccountId(@Nullable final String accountId) {
        return getAccountId().equals(accountId);
    }

    @NonNull
    public abstract String getProductType();

    @NonNull
    public abstract String getAccountId();

    @CallSuper
    @NonNull
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .putOpt("productType", getProductType())
                .putOpt("productId", productId)
                .putOpt("obfuscatedAccountId", getAccountId());
    }

    @Nullable
    public String toJsonString() {
        // A JSONException prints its stack trace and returns null, so callers must handle a null
        // string.
        try {
            return toJson().toString();
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public String toPrettyJsonString() {
        try {
            // This is the same JSON as toJsonString, indented by two spaces per level.
            return toJson().toString(2);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

}
