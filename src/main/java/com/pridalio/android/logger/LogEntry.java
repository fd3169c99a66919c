package com.pridalio.android.logger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One log entry: type, level, message and fields. The caller's fields are renamed where they
 * would take a reserved name (LogFields); the SDK's own entries add fields under reserved names.
 */
public class LogEntry {

    public static final String TYPE_NORMAL = "NORMAL";

    @NonNull
    private final String logType;
    @NonNull
    private final LogLevel logLevel;
    @NonNull
    private final String message;
    /**
     * This is set when the entry is created. Logger adds the send time separately on its worker
     * thread.
     */
    private final long createTime = System.currentTimeMillis();
    private final Map<String, Object> fields = new LinkedHashMap<>();
    /**
     * Kept apart from the caller's fields, so Logger renames only the caller's names.
     */
    private final Map<String, Object> reservedFields = new LinkedHashMap<>();

    public LogEntry(@NonNull LogLevel logLevel, @NonNull String message) {
        this(TYPE_NORMAL, logLevel, message);
    }

    protected LogEntry(@NonNull String logType, @NonNull LogLevel logLevel, @NonNull String message) {
        this.logType = logType;
        this.logLevel = logLevel;
        this.message = message;
    }

    @NonNull
    public LogEntry putField(@NonNull String key, @Nullable Object value) {
        // The last value for a key wins. A null value is kept and sent as null.
        fields.put(key, value);
        return this;
    }

    /**
     * Adds one of the SDK's own fields, sent under its name as it is.
     */
    protected void putReservedField(@NonNull String key, @Nullable Object value) {
        // A null value is dropped, so a reserved field is either sent with a value or not at all.
        if (value != null) {
            reservedFields.put(key, value);
        }
    }

    @NonNull
    public String getLogType() {
        return logType;
    }

    @NonNull
    public LogLevel getLogLevel() {
        return logLevel;
    }

    @NonNull
    public String getMessage() {
        return message;
    }

    long getCreateTime() {
        return createTime;
    }

    @NonNull
    Map<String, Object> getFields() {
        return fields;
    }

    @NonNull
    Map<String, Object> getReservedFields() {
        return reservedFields;
    }

    @Override
    public String toString() {
        return logType + "/" + logLevel + ": " + message + " " + fields;
    }
}
