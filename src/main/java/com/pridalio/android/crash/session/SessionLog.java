/*
 * The entry a crash session logs when it begins: log type "SESSION", level INFO and a fixed
 * message. Its builder checks the session id with Validate.notNullOrEmpty, then stores it as the
 * reserved session-id field, the same field CrashLog uses.
 */
package com.pridalio.android.crash.session;

import androidx.annotation.NonNull;

import com.pridalio.android.crash.ExceptionLog;
import com.pridalio.android.logger.LogFields;
import com.pridalio.android.logger.LogLevel;
import com.pridalio.android.util.Validate;

/**
 * The log that a new crash session sends, with its id.
 */
public class SessionLog extends ExceptionLog {

    private SessionLog() {
        super("SESSION", LogLevel.INFO, "Session started.");
    }

    public static class Builder {
        private String sessionId;

        public Builder setSessionId(@NonNull String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public SessionLog build() {
            Validate.notNullOrEmpty(sessionId, "Session ID cannot be null or empty.");
            SessionLog log = new SessionLog();
            log.putReservedField(LogFields.sessionId, sessionId);
            return log;
        }
    }
}
