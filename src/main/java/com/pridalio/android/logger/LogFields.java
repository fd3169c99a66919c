package com.pridalio.android.logger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;

/**
 * Default field names that can be used when saving logs.
 */
public class LogFields {

    private static final String TAG = "LogField";

    /**
     * A marker representing a reserved field name.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    @interface ReservedField {

        /**
         * Returns an array representing the associated LOG_TYPEs.
         *
         * @return An array representing the associated LOG_TYPEs.
         */
        String[] reservedFor() default {};
    }

    @ReservedField
    public static final String projectName = "projectName";

    @ReservedField
    public static final String sinkVersion = "SinkVersion";

    @ReservedField
    public static final String projectVersion = "projectVersion";

    @ReservedField
    public static final String logVersion = "logVersion";

    @ReservedField
    public static final String logType = "logType";

    @ReservedField
    public static final String logSource = "logSource";

    @ReservedField
    public static final String logLevel = "logLevel";

    @ReservedField
    public static final String body = "body";

    @ReservedField
    public static final String sendTime = "sendTime";

    @ReservedField
    public static final String createTime = "createTime";

    @ReservedField
    public static final String lncBulkIndex = "lncBulkIndex";

    @ReservedField(reservedFor = {
        "CRASH",
        "CRASH_FROM_INACTIVATED_STATE",
        "HANDLED"
    })
    public static final String lncIssueId = "lncIssueID";

    @ReservedField
    public static final String transactionId = "transactionID";

    @ReservedField
    public static final String deviceModel = "DeviceModel";

    @ReservedField
    public static final String carrier = "Carrier";

    @ReservedField
    public static final String countryCode = "CountryCode";

    @ReservedField
    public static final String platform = "Platform";

    @ReservedField
    public static final String networkType = "NetworkType";

    @ReservedField
    public static final String deviceId = "DeviceID";

    @ReservedField
    public static final String sessionId = "SessionID";

    @ReservedField
    public static final String launchedId = "launchedID";

    @ReservedField
    public static final String userId = "UserID";

    @ReservedField
    public static final String sdkVersion = "SdkVersion";

    /*
        [CRASH] fields
     */
    @ReservedField(reservedFor = {
        "CRASH",
        "CRASH_FROM_INACTIVATED_STATE",
        "HANDLED"
    })
    public static final String errorCode = "errorCode";

    @ReservedField(reservedFor = {
        "CRASH",
        "CRASH_FROM_INACTIVATED_STATE",
        "HANDLED"
    })
    public static final String crashMeta = "crashMeta";

    @ReservedField(reservedFor = {
        "CRASH",
        "CRASH_FROM_INACTIVATED_STATE",
        "HANDLED"
    })
    public static final String crashStyle = "CrashStyle";

    @ReservedField(reservedFor = {
        "CRASH",
        "CRASH_FROM_INACTIVATED_STATE",
        "HANDLED"
    })
    public static final String symResult = "SymResult";

    @ReservedField(reservedFor = {
        "CRASH",
        "CRASH_FROM_INACTIVATED_STATE",
        "HANDLED"
    })
    public static final String symMethod = "SymMethod";

    @ReservedField(reservedFor = {
        "CRASH",
        "CRASH_FROM_INACTIVATED_STATE",
        "HANDLED"
    })
    public static final String dmpData = "dmpData";

    @ReservedField(reservedFor = {
        "CRASH",
        "CRASH_FROM_INACTIVATED_STATE",
        "HANDLED"
    })
    public static final String exceptionType = "ExceptionType";

    @ReservedField(reservedFor = {
        "CRASH",
        "CRASH_FROM_INACTIVATED_STATE",
        "HANDLED"
    })
    public static final String location = "Location";

    public static final String freeMemory = "FreeMemory";
    public static final String freeDiskSpace = "FreeDiskSpace";

    /*
        [NETWORK_INSIGHTS] fields
     */
    @ReservedField(reservedFor = {
        "NETWORKINSIGHTS"
    })
    public static final String status = "Status";

    @ReservedField(reservedFor = {
        "NETWORKINSIGHTS"
    })
    public static final String latency = "Latency";

    @ReservedField(reservedFor = {
        "NETWORKINSIGHTS"
    })
    public static final String url = "Url";

    @ReservedField(reservedFor = {
        "NETWORKINSIGHTS"
    })
    public static final String niVersion = "NIVersion";

    @ReservedField(reservedFor = {
        "NETWORKINSIGHTS"
    })
    public static final String statusMessage = "StatusMessage";

    /**
     * Determines if the field name specified is reserved or not.
     *
     * @param clazz The class whose annotated fields are checked.
     * @param field The field name to verify.
     * @param logType The log type.
     * @return {@code true} if it's reserved, {@code false} otherwise.
     */
    private static boolean isReservedField(@NonNull Class clazz, @NonNull String field, @Nullable String logType) {
        // Both the matched name and the log type are compared ignoring case, so "LOGTYPE" collides
        // with logType and "crash" matches the CRASH list.
        for (Field f : clazz.getDeclaredFields()) {
            final ReservedField annotation = f.getAnnotation(ReservedField.class);
            if (annotation == null) {
                continue;
            }

            try {
                // Reading with a null receiver works because every annotated field here is static;
                // an instance field would make this throw.
                final String fieldName = (String) f.get(null);
                if (!field.equalsIgnoreCase(fieldName)) {
                    continue;
                }

                // An empty reservedFor list reserves the name for every log type, including a null
                // one, and returns without the warning below.
                if (annotation.reservedFor().length == 0) {
                    return true; // used for all log types
                }

                // don't perform if LOG_TYPE is null
                if (logType == null) {
                    continue; // ignore
                }

                for (String type : annotation.reservedFor()) {
                    if (type.equalsIgnoreCase(logType)) {
                        InternalLog.warn(TAG, "\"" + field + "\" is a reserved field.");
                        return true;
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        // Unannotated fields such as freeMemory and freeDiskSpace never reach this check, so their
        // names are never reported as reserved.
        return false;
    }

    /**
     * Determines if the specified field name is reserved for other purpose.
     *
     * @param field The field name to verify.
     * @param logType The log type.
     * @return {@code true} if it's reserved, {@code false} otherwise.
     */
    static boolean isReservedField(@NonNull String field, @Nullable String logType) {
        // Only LogFields constants are scanned, so a reserved name has to be declared here with
        // the annotation to take effect.
        return isReservedField(LogFields.class, field, logType);
    }

    /**
     * Creates a new field name.
     * <p>
     * Replace space with underscore (_), trim beginning and ending spaces,
     * and prefix reserved field with "reserved_".
     *
     * @param field A field name.
     * @param logType The log type.
     * @return New field name.
     */
    static String makeSafeField(@NonNull String field, @Nullable String logType) {
        // Trimming and replacing spaces come before the reserved check, so " log Type " becomes
        // "log_Type" before it is compared.
        String safeField = replaceSpaces(field.trim());
        // The prefix is added once, with no second check; for example "status" with type
        // NETWORKINSIGHTS gives "reserved_status".
        return isReservedField(safeField, logType) ? "reserved_" + safeField : safeField;
    }

    private static String replaceSpaces(@NonNull String field) {
        return field.replace(' ', '_');
    }
}
