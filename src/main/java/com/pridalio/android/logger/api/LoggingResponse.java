/*
 * Parses the Logging API's JSON reply. The constructor reads isSuccessful, resultCode and
 * resultMessage from the header. Only when the header reports success does it also read
 * body.data.resultList, making one LoggingResult per entry. A missing key or a value of the wrong
 * type makes the constructor throw JSONException. The parsed object is kept so that toString can
 * print the whole reply.
 */
package com.pridalio.android.logger.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.util.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a response from the Logging API.
 */
public class LoggingResponse {

    private static final String KEY_IS_SUCCESSFUL = "isSuccessful";
    private static final String KEY_RESULT_CODE = "resultCode";
    private static final String KEY_RESULT_MESSAGE = "resultMessage";
    private static final String KEY_HEADER = "header";
    private static final String KEY_BODY = "body";
    private static final String KEY_DATA = "data";
    private static final String KEY_RESULT_LIST = "resultList";

    private final JSONObject json;
    private final boolean successful;
    private final int resultCode;
    private final String resultMessage;

    @Nullable
    private List<LoggingResult> results;

    LoggingResponse(@Nullable String data) throws JSONException {
        json = new JSONObject(data);

        final JSONObject header = json.getJSONObject(KEY_HEADER);
        successful = header.getBoolean(KEY_IS_SUCCESSFUL);
        resultCode = header.getInt(KEY_RESULT_CODE);
        resultMessage = header.getString(KEY_RESULT_MESSAGE);
        // When the header reports failure, results stays null and getResults returns null. A
        // successful reply with an empty resultList gives an empty list instead.
        if (successful) {
            results = parseResults(json);
        }
    }

    @NonNull
    private static List<LoggingResult> parseResults(@NonNull JSONObject response) throws JSONException {
        final JSONArray resultList = response.getJSONObject(KEY_BODY).getJSONObject(KEY_DATA).getJSONArray(KEY_RESULT_LIST);
        final List<LoggingResult> results = new ArrayList<>();
        for (int i = 0; i < resultList.length(); i++) {
            final JSONObject result = resultList.getJSONObject(i);
            final int code = result.getInt(KEY_RESULT_CODE);
            final String message = result.getString(KEY_RESULT_MESSAGE);
            // The extras are built from the whole entry object, not only from the keys beyond
            // resultCode and resultMessage.
            final Map<String, Object> extras = new Json(result).toMap();
            results.add(new LoggingResult(code, message, extras));
        }

        return results;
    }

    /**
     * Returns whether the request was successful.
     *
     * @return {@code true} if the response is successful,
     * {@code false} if it failed.
     */
    public boolean isSuccessful() {
        return successful;
    }

    /**
     * Returns the result code.
     *
     * @return The result code.
     */
    public int getResultCode() {
        return resultCode;
    }

    /**
     * Returns the result message.
     *
     * @return The result message.
     */
    public String getResultMessage() {
        return resultMessage;
    }

    /**
     * Null when the reply was unsuccessful; otherwise the results are in resultList order.
     */
    @Nullable
    public List<LoggingResult> getResults() {
        return results;
    }

    @Override
    public String toString() {
        try {
            // Indented by two spaces; the compact form below is the fallback.
            return json.toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
