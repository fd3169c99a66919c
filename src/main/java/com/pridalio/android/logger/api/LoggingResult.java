package com.pridalio.android.logger.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a logging response.
 */
public class LoggingResult {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_IO_ERROR = 1;
    public static final int RESULT_SERVER_ERROR = 2;
    /**
     * Code 9 is used for parse errors; codes 3 to 8 are not defined here.
     */
    public static final int RESULT_PARSE_ERROR = 9;

    private final int code;
    private final String message;
    private final Map<String, Object> extras;

    LoggingResult(int code, @Nullable String message) {
        this(code, message, null);
    }

    LoggingResult(int code, @Nullable String message, @Nullable Map<String, Object> extras) {
        this.code = code;
        this.message = message;
        this.extras = extras;
    }

    /**
     * Returns whether the logging result represents a successful response.
     *
     * @return {@code true} if the logging request was successful,
     * {@code false} if it failed.
     */
    public boolean isSuccess() {
        // Only code 0 counts as success; every other code, including an unknown one, is a failure.
        return code == RESULT_SUCCESS;
    }

    /**
     * Returns whether the logging result represents a failure.
     *
     * @return {@code true} if the logging request failed,
     * {@code false} if it succeeded.
     */
    public boolean isFailure() {
        return !isSuccess();
    }

    /**
     * Returns the result code.
     *
     * @return The result code.
     */
    public int getCode() {
        return code;
    }

    /**
     * Returns the result message.
     *
     * @return The result message.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Returns the extra result data.
     * <p>
     * The extra data may not be present and this method will return {@code null}
     * in that case.
     *
     * @return The extra data, or {@code null}.
     */
    public Map<String, Object> getExtras() {
        return extras;
    }

    /**
     * Returns the {@link String} value associated with {@code key} from the
     * extra data.
     *
     * @param key The key to use.
     * @return The {@link String} associated with {@code key}, or {@code null}
     * if {@code key} does not exist, the value associated with {@code key}
     * is not a {@link String}, or there is no extra data associated with this
     * logging result.
     */
    public String getStringExtra(@NonNull String key) {
        if (extras == null) {
            return null;
        }

        final Object value = extras.get(key);
        if (value instanceof String) {
            return (String) value;
        }

        return null;
    }

    @Override
    public String toString() {
        try {
            return new JSONObject()
                .put("code", code)
                .putOpt("message", message)
                .putOpt("extras", (extras != null) ? new JSONObject(extras) : null)
                .toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return super.toString();
    }
}
