/*
 * Builds the JSON answer the plug-in returns to Unity. A Builder fills one NativeMessage in place
 * with the success flag, result code, result message and extra entries in insertion order.
 * toString serializes it afresh on each call. The request-based and action-based factories copy
 * the uri text and the transaction id, so an answer echoes what Unity sent.
 */
package com.pridalio.android.unity.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The plug-in's answer to Unity: {"uri", "transactionId", "isSuccessful", "resultCode",
 * "resultMessage"} and the entries put on it; its toString is the JSON text.
 */
public class NativeMessage {

    @Nullable
    private final String uri;
    @Nullable
    private final String transactionId;
    /**
     * These defaults make an untouched message a success: isSuccessful true, resultCode 0,
     * resultMessage "SUCCESS".
     */
    private boolean successful = true;
    private int resultCode = 0;
    private String resultMessage = "SUCCESS";
    /**
     * LinkedHashMap keeps entries in put order; putting a key twice keeps the last value in its
     * first position.
     */
    private final Map<String, Object> entries = new LinkedHashMap<>();

    private NativeMessage(@Nullable String uri, @Nullable String transactionId) {
        this.uri = uri;
        this.transactionId = transactionId;
    }

    /** A message that answers the request. */
    @NonNull
    public static Builder newBuilder(@NonNull ToastUnityRequest request) {
        return newBuilder(request.getRequestUri().toString(), request.getTransactionId());
    }

    /** A message of the action, answering the request it is running. */
    @NonNull
    public static Builder newBuilder(@NonNull UnityAction action) {
        return newBuilder(action.getUri().toString(), action.getTransactionId());
    }

    @NonNull
    public static Builder newBuilder(@Nullable String uri, @Nullable String transactionId) {
        return new Builder(new NativeMessage(uri, transactionId));
    }

    @NonNull
    @Override
    public String toString() {
        try {
            // putOpt skips null values, so a null uri, transaction id or result message leaves the
            // key out instead of writing JSON null; isSuccessful and resultCode are always
            // written.
            JSONObject json = new JSONObject()
                    .putOpt("uri", uri)
                    .putOpt("transactionId", transactionId)
                    .put("isSuccessful", successful)
                    .put("resultCode", resultCode)
                    .putOpt("resultMessage", resultMessage);
            // Entries go in after the fixed fields, so an entry named like one of them, say
            // "resultCode", overwrites it in the output; an entry whose value is null removes its
            // key, because org.json's put with null removes the mapping.
            for (Map.Entry<String, Object> entry : entries.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
            return json.toString();
        } catch (JSONException e) {
            // A JSONException here comes from put, for example when an entry is a non-finite
            // double; it is rethrown unchecked so that toString keeps its signature.
            throw new IllegalStateException(e);
        }
    }

    public static class Builder {
        private final NativeMessage message;

        private Builder(@NonNull NativeMessage message) {
            this.message = message;
        }

        public Builder setSuccess(boolean successful) {
            message.successful = successful;
            return this;
        }

        public Builder setResultCode(int resultCode) {
            message.resultCode = resultCode;
            return this;
        }

        public Builder setResultMessage(@Nullable String resultMessage) {
            message.resultMessage = resultMessage;
            return this;
        }

        public Builder put(@NonNull String key, @Nullable Object value) {
            message.entries.put(key, value);
            return this;
        }

        /**
         * Returns the builder's own instance, so further setter calls on the builder still change
         * the built message.
         */
        public NativeMessage build() {
            return message;
        }
    }
}
