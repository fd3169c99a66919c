/*
 * Parses a server reply into its required "header" object and an optional result.traceError
 * object. Result code and message come from the header. Success requires the result code to equal
 * MobillResult.SUCCESS and the header flag isSuccessful to be true. Parsing errors surface as
 * JSONException from the constructor.
 */
package com.pridalio.android.iap.mobill;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

class MobillResponse {
    private static final String HEADER_KEY = "header";
    private static final String RESULT_KEY = "result";
    private static final String TRACE_ERROR_KEY = "traceError";

    private static final String RESULT_CODE_KEY = "resultCode";
    private static final String RESULT_MESSAGE_KEY = "resultMessage";

    private static final String CODE_KEY = "code";
    private static final String MESSAGE_KEY = "message";

    private static final String IS_SUCCESSFUL_KEY = "isSuccessful";

    @NonNull
    private final String responseText;
    @NonNull
    private final JSONObject json;
    @NonNull
    private final JSONObject header;
    @Nullable
    private JSONObject traceError;

    MobillResponse(@NonNull String responseText) throws JSONException {
        this.responseText = responseText;

        json = new JSONObject(this.responseText);
        // getJSONObject throws if "header" is missing or not an object, so every instance has a
        // header.
        header = json.getJSONObject(HEADER_KEY);

        // optJSONObject returns null when "result" or "traceError" is absent or not an object,
        // leaving traceError null.
        JSONObject result = json.optJSONObject(RESULT_KEY);
        if (result != null) {
            traceError = result.optJSONObject(TRACE_ERROR_KEY);
        }
    }

    int getResultCode() {
        // A missing, null or non-numeric resultCode yields 9.
        return !header.isNull(RESULT_CODE_KEY) ? header.optInt(RESULT_CODE_KEY, 9) : 9;
    }

    @Nullable
    String getResultMessage() {
        return !header.isNull(RESULT_MESSAGE_KEY) ? header.optString(RESULT_MESSAGE_KEY, null) : null;
    }

    boolean hasTraceError() {
        return traceError != null;
    }

    int getTraceErrorCode() {
        // Three cases: no traceError gives 0, a traceError without a usable code gives -1,
        // otherwise the code itself.
        return traceError != null
                ? (!traceError.isNull(CODE_KEY) ? traceError.optInt(CODE_KEY, -1) : -1)
                : 0;
    }

    @Nullable
    String getTraceErrorMessage() {
        return traceError != null && !traceError.isNull(MESSAGE_KEY)
                ? traceError.optString(MESSAGE_KEY, null)
                : null;
    }

    boolean isSuccessful() {
        // optBoolean defaults to false, so a reply without the isSuccessful flag counts as failed
        // even when the code matches SUCCESS.
        return getResultCode() == MobillResult.SUCCESS && header.optBoolean(IS_SUCCESSFUL_KEY);
    }

    boolean isFailed() {
        return !isSuccessful();
    }

    @NonNull
    public JSONObject getJson() {
        return json;
    }

    @Nullable
    public String toJsonString(int indentSpaces) {
        try {
            return json.toString(indentSpaces);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @NonNull
    @Override
    public String toString() {
        // Returns the original reply text unchanged, unlike toJsonString, which reserializes the
        // parsed object.
        return responseText;
    }
}
