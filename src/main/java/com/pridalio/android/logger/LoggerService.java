/*
 * Connects one Logger to crash reporting. The constructor reuses or creates the Logger for the
 * project key and installs CrashRoutingListener on it. When crash reporting is enabled, it also
 * starts a session manager, builds a CrashDataHandler over the logger and session, and starts the
 * crash reporters. reportCrash turns a Throwable into a Base64 crash entry, adds the current
 * session ID if there is one, and sends it through log; the result comes back through the
 * listener. Crash-type results go to the handler and other results go to the optional
 * ToastLoggerListener. When crash reporting is disabled, session, crashDataHandler and
 * crashReporters stay null, so each use checks them first.
 */
package com.pridalio.android.logger;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.ServiceZone;
import com.pridalio.android.ToastLog;
import com.pridalio.android.crash.CrashDataAdapter;
import com.pridalio.android.crash.CrashDataGenerator;
import com.pridalio.android.crash.CrashDataHandler;
import com.pridalio.android.crash.CrashDataListener;
import com.pridalio.android.crash.CrashDataSource;
import com.pridalio.android.crash.CrashEnvironment;
import com.pridalio.android.crash.CrashLog;
import com.pridalio.android.crash.CrashReporter;
import com.pridalio.android.crash.ExceptionLog;
import com.pridalio.android.crash.JavaCrashReporter;
import com.pridalio.android.crash.ndk.NativeCrashReporter;
import com.pridalio.android.crash.session.SessionLog;
import com.pridalio.android.crash.session.SessionManager;
import com.pridalio.android.ttba.SdkUsageLogger;
import com.pridalio.android.logger.filter.LogFilter;
import com.pridalio.android.logger.settings.ConsoleSettings;

import java.util.Map;

class LoggerService {

    private static final String TAG = "ToastLoggerService";

    @NonNull
    private final Logger logger;

    @NonNull
    private final CrashDataGenerator crashDataGenerator;

    @Nullable
    private CrashDataHandler crashDataHandler;

    @Nullable
    private ToastLoggerListener listener;

    @Nullable
    private SessionManager session;

    @Nullable
    private CrashReporter[] crashReporters;

    LoggerService(@NonNull Context context,
                  @NonNull String projectKey,
                  @NonNull ServiceZone serviceZone,
                  boolean crashReporterEnabled) {
        logger = createLogger(context, projectKey, serviceZone);
        // The listener is set before any crash reporter starts below. Results of crash entries
        // logged from then on are therefore routed to the handler.
        logger.setListener(new CrashRoutingListener());
        crashDataGenerator = new CrashDataGenerator(new CrashEnvironment(context));
        // Order matters here: the session is started, the handler is built over that session, and
        // the reporters are started only after they have the handler they report to.
        if (crashReporterEnabled) {
            session = new CrashSessionLogger();
            session.start();
            crashDataHandler = new CrashDataHandler(logger, session);
            crashReporters = createCrashReporters(context.getApplicationContext(), crashDataGenerator, crashDataHandler);
            for (CrashReporter reporter : crashReporters) {
                reporter.start();
            }
        }
    }

    /**
     * Creates crash reporters.
     *
     * @param context Context
     * @param crashSource The crash source to be used.
     * @param dataHandler The data handler to be used.
     * @return The Java crash reporter, followed by the NDK crash reporter when it is enabled.
     */
    private static CrashReporter[] createCrashReporters(@NonNull Context context,
                                                        @NonNull CrashDataSource crashSource,
                                                        @NonNull CrashDataListener dataHandler) {
        // Defaults to Java-only reporting. The native reporter is added only when the app's
        // manifest meta-data sets toast_crash_reporter_ndk_enabled to true.
        boolean isReportNdkMode = false;

        try {
            ApplicationInfo app = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = app.metaData;
            if (meta != null && meta.getBoolean("toast_crash_reporter_ndk_enabled", false)) {
                isReportNdkMode = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The flag stays false here, so only the Java reporter is returned.
            ToastLog.d(TAG, "Unable to get PackageManager while determining if Crash reporter NDK should be initialized.");
        }

        // Created before the NDK branch so that the Java reporter is first in either returned
        // array.
        JavaCrashReporter javaCrashReporter = JavaCrashReporter.create(crashSource, dataHandler);
        if (isReportNdkMode) {
            SdkUsageLogger.record(context, "crash-reporter-ndk");

            try {
                return new CrashReporter[] {
                    javaCrashReporter,
                    NativeCrashReporter.newDefaultReporter(context, dataHandler)
                };
            } catch (Throwable e) {
                // Any Throwable from creating the native reporter, including linkage errors, lands
                // here, and execution falls through to the Java-only array.
                ToastLog.e(TAG, "Failed to initialize NDK crash reporting.");
            }
        }
        return new CrashReporter[] { javaCrashReporter };
    }

    private static Logger createLogger(@NonNull Context context,
                                       @NonNull String projectKey,
                                       @NonNull ServiceZone serviceZone) {
        // An existing logger for this key is returned as is, so it keeps its own settings and
        // service zone. Only a newly created logger gets ConsoleSettings and the given zone.
        if (LoggerManager.getInstance().hasLogger(projectKey)) {
            return LoggerManager.getInstance().getLogger(projectKey);
        }

        return LoggerManager.getInstance().newLogger(context, new LoggerConfiguration.Builder()
            .setProjectKey(projectKey)
            .setSettings(new ConsoleSettings())
            .setServiceZone(serviceZone)
            .build()
        );
    }

    void reportCrash(@NonNull String crashType, @NonNull Throwable ex, @Nullable Map<String, Object> extra) {
        // The session ID stays null when crash reporting is disabled or the session has no ID yet.
        String sessionId = null;
        if (session != null && session.hasSessionId()) {
            sessionId = session.getSessionId();
        }

        byte[] compressed = crashDataGenerator.generate(ex);
        // NO_WRAP keeps the encoded crash data on a single line with no newline characters.
        String crashString = Base64.encodeToString(compressed, Base64.NO_WRAP);
        CrashLog log = new CrashLog.Builder()
            .setCrashType(crashType)
            .setCrashData(crashString)
            .setSessionId(sessionId)
            .setExtras(extra)
            .build();
        log(log);
    }

    void log(@NonNull ExceptionLog log) {
        // The cast selects the LogEntry overload; without it this call would resolve to this same
        // method and recurse.
        log((LogEntry) log);
    }

    void log(@NonNull LogEntry log) {
        logger.log(log);
    }

    void setUserField(@NonNull String key, @Nullable Object value) {
        logger.setUserField(key, value);
    }

    /**
     * Only non-crash results ever reach this listener; passing null stops forwarding them.
     */
    void setListener(@Nullable ToastLoggerListener listener) {
        this.listener = listener;
    }

    void setCrashDataAdapter(@Nullable CrashDataAdapter adapter) {
        // With crash reporting disabled there is no handler, so the adapter is ignored.
        if (crashDataHandler != null) {
            crashDataHandler.setCrashDataAdapter(adapter);
        }
    }

    /**
     * Implementation of com.pridalio.android.logger.Logger#LoggerListener interface
     * to route crash data
     */
    private class CrashRoutingListener implements Logger.LoggerListener {

        /**
         * All four callbacks follow the same rule: a crash entry goes only to handleCrash and
         * never reaches the caller's listener, and any other entry is forwarded if a listener is
         * set.
         */
        @Override
        public void onSuccess(@NonNull Logger logger, @NonNull LogEntry log) {
            if (isCrashEntry(log)) {
                handleCrash(log);
                return;
            }

            if (listener != null) {
                listener.onSuccess(log);
            }
        }

        @Override
        public void onFilter(@NonNull Logger logger, @NonNull LogEntry log, @NonNull LogFilter filter) {
            if (isCrashEntry(log)) {
                handleCrash(log);
                return;
            }

            if (listener != null) {
                listener.onFilter(log, filter);
            }
        }

        @Override
        public void onSave(@NonNull Logger logger, @NonNull LogEntry log) {
            if (isCrashEntry(log)) {
                handleCrash(log);
                return;
            }

            if (listener != null) {
                listener.onSave(log);
            }
        }

        @Override
        public void onError(@NonNull Logger logger, @NonNull LogEntry log, @NonNull Exception e) {
            if (isCrashEntry(log)) {
                handleCrash(log);
                return;
            }

            if (listener != null) {
                listener.onError(log, e);
            }
        }

        private void handleCrash(@NonNull LogEntry log) {
            // With crash reporting disabled, results for crash entries are dropped and not
            // forwarded to the listener.
            if (crashDataHandler != null) {
                crashDataHandler.onLogResult(log);
            }
        }

        private boolean isCrashEntry(@NonNull LogEntry log) {
            String logType = log.getLogType();
            // The comparison ignores case, so "crash" also matches. A null type matches neither
            // type, and "HANDLED" entries are not treated as crashes, so their results reach the
            // caller's listener.
            return "CRASH".equalsIgnoreCase(logType)
                || "CRASH_FROM_INACTIVATED_STATE".equalsIgnoreCase(logType);
        }
    }

    /**
     * Logs a session entry whenever a new crash session is created.
     */
    private class CrashSessionLogger extends SessionManager {

        @Override
        protected void onSessionCreated(@NonNull String sessionId) {
            SessionLog log = new SessionLog.Builder()
                .setSessionId(sessionId)
                .build();
            LoggerService.this.log(log);
        }
    }
}
