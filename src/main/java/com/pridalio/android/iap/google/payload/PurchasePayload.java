/*
 * Holds the product type and user ID shared by both purchase payloads. It reads them from a JSON
 * object and writes them back as JSON text. Subclasses extend the JSON-reading constructor and
 * toJsonObject with keys of their own.
 */
package com.pridalio.android.iap.google.payload;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PurchasePayload {
    
    private static final String KEY_PRODUCT_TYPE = "productType";
    private static final String KEY_USER_ID = "userId";
    
    @NonNull
    private final String productType;
    @NonNull
    private final String userId;
    
    PurchasePayload(@NonNull String productType, @NonNull String userId) {
        this.productType = productType;
        this.userId = userId;
    }
    
    PurchasePayload(@NonNull JSONObject jsonObject) throws JSONException {
        // getString throws JSONException when either key is missing, so no payload is built from
        // JSON that lacks productType or userId.
        this(jsonObject.getString(KEY_PRODUCT_TYPE), jsonObject.getString(KEY_USER_ID));
    }
    
    @NonNull
    public String getProductType() {
        return productType;
    }
    
    @NonNull
    public String getUserId() {
        return userId;
    }
    
    @CallSuper
    @NonNull
    protected JSONObject toJsonObject() throws JSONException {
        // putOpt skips null values, but both fields are non-null, so both keys are always written.
        // Overrides start from this object and add their keys to it.
        return new JSONObject()
                .putOpt(KEY_PRODUCT_TYPE, productType)
                .putOpt(KEY_USER_ID, userId);
    }
    
    @Nullable
    public String toJsonString() {
        // On a JSONException the stack trace is printed and null is returned, so callers must
        // handle a null string.
        try {
            return toJsonObject().toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    @Nullable
    public String toPrettyJsonString() {
        try {
            // Same as toJsonString, but indented two spaces per level; it also gives null on
            // failure.
            return toJsonObject().toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
}
