/*
 * Builds the crash log that CrashDataHandler sends. The builder collects the type, Base64 crash
 * data, session id and extras, and checks the type. It then sets the adapter's extras as ordinary
 * fields before the crash data and session id as reserved fields. The type also picks the level:
 * "HANDLED" gives ERROR and any other type FATAL.
 */
package com.pridalio.android.crash;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.logger.LogFields;
import com.pridalio.android.logger.LogLevel;
import com.pridalio.android.util.Validate;

import java.util.Map;

/**
 * A crash or handled exception: its type is the log type ("CRASH", "HANDLED"), and it carries the
 * Base64 crash data, the session id and the adapter's extras.
 */
public class CrashLog extends ExceptionLog {

    private CrashLog(@NonNull String crashType) {
        // The crash type is both the log type and the message; for example "CRASH" yields a FATAL
        // entry whose message is "CRASH".
        super(crashType, "HANDLED".equals(crashType) ? LogLevel.ERROR : LogLevel.FATAL, crashType);
    }

    public static class Builder {
        private String crashType;
        private String crashData;
        private String sessionId;
        private Map<String, Object> extras;

        public Builder setCrashType(@NonNull String crashType) {
            this.crashType = crashType;
            return this;
        }

        public Builder setCrashData(@NonNull String crashData) {
            this.crashData = crashData;
            return this;
        }

        public Builder setSessionId(@Nullable String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder setExtras(@Nullable Map<String, Object> extras) {
            this.extras = extras;
            return this;
        }

        public CrashLog build() {
            // Only the type is checked; crash data and session id may still be null here.
            Validate.notNullOrEmpty(crashType, "Crash type cannot be null or empty.");
            CrashLog log = new CrashLog(crashType);
            if (extras != null) {
                for (Map.Entry<String, Object> extra : extras.entrySet()) {
                    log.putField(extra.getKey(), extra.getValue());
                }
            }
            log.putReservedField(LogFields.dmpData, crashData);
            log.putReservedField(LogFields.sessionId, sessionId);
            return log;
        }
    }
}
