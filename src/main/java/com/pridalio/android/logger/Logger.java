/*
 * log builds each entry's data map on the caller's thread (user fields, then the entry's own
 * fields with keys passed through LogFields.makeSafeField, then reserved and SDK fields) and
 * queues send on a single worker thread, so entries go out one at a time in call order. send
 * stamps the send time, posts a one-record request, turns the response into an error or none, and
 * reports to whichever listener is set at that moment. User fields and the listener are shared
 * between threads, hence the concurrent map and the volatile field.
 */
package com.pridalio.android.logger;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.logger.api.LoggingClient;
import com.pridalio.android.logger.api.LoggingException;
import com.pridalio.android.logger.api.LoggingRequest;
import com.pridalio.android.logger.api.LoggingResponse;
import com.pridalio.android.logger.api.LoggingResult;
import com.pridalio.android.logger.filter.LogFilter;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends log entries of one project to the log collector, one request an entry, on a worker
 * thread, and tells its listener what became of each.
 */
public class Logger {

    /**
     * Hears what became of each entry.
     */
    public interface LoggerListener {

        void onSuccess(@NonNull Logger logger, @NonNull LogEntry log);

        void onFilter(@NonNull Logger logger, @NonNull LogEntry log, @NonNull LogFilter filter);

        void onSave(@NonNull Logger logger, @NonNull LogEntry log);

        /**
         * e is a LoggingException for a server-side failure, or the MalformedURLException or
         * RuntimeException raised while building or sending.
         */
        void onError(@NonNull Logger logger, @NonNull LogEntry log, @NonNull Exception e);
    }

    /**
     * Sent as the logVersion field; the URL path comes from ApiVersion.V2 instead.
     */
    private static final String LOG_VERSION = "v2";
    private static final String LOG_SOURCE = "pridalio-android-sdk";

    @NonNull
    private final LoggerConfiguration configuration;
    @Nullable
    private final String projectVersion;
    /**
     * Concurrent because setUserField may run on any thread while toData iterates it.
     */
    private final Map<String, Object> userFields = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final LoggingClient client = new LoggingClient.Factory().create();
    /**
     * Volatile so the worker thread sees a listener set from another thread.
     */
    @Nullable
    private volatile LoggerListener listener;

    Logger(@NonNull Context context, @NonNull LoggerConfiguration configuration) {
        this.configuration = configuration;
        // Read once; null when package info is not found, and then the version field is left out.
        this.projectVersion = versionName(context);
    }

    @Nullable
    private static String versionName(@NonNull Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public void setListener(@Nullable LoggerListener listener) {
        this.listener = listener;
    }

    /**
     * Adds a field to every entry sent from now on; a null value removes it.
     */
    public void setUserField(@NonNull String key, @Nullable Object value) {
        // A ConcurrentHashMap rejects null values, so null means removal.
        if (value == null) {
            userFields.remove(key);
        } else {
            userFields.put(key, value);
        }
    }

    public void log(@NonNull final LogEntry log) {
        // Built before queuing, so later changes to user fields or to the entry's fields do not
        // alter what this entry sends.
        final Map<String, Object> data = toData(log);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                send(log, data);
            }
        });
    }

    @NonNull
    private Map<String, Object> toData(@NonNull LogEntry log) {
        Map<String, Object> data = new HashMap<>();
        for (Map.Entry<String, Object> field : userFields.entrySet()) {
            data.put(LogFields.makeSafeField(field.getKey(), log.getLogType()), field.getValue());
        }
        // Later puts win: an entry field "screen"="shop" replaces a user field "screen"="home",
        // reserved fields replace both, and the SDK fields below replace all.
        for (Map.Entry<String, Object> field : log.getFields().entrySet()) {
            data.put(LogFields.makeSafeField(field.getKey(), log.getLogType()), field.getValue());
        }
        data.putAll(log.getReservedFields());
        data.put(LogFields.projectName, configuration.getProjectKey());
        if (projectVersion != null) {
            data.put(LogFields.projectVersion, projectVersion);
        }
        data.put(LogFields.logVersion, LOG_VERSION);
        data.put(LogFields.logSource, LOG_SOURCE);
        data.put(LogFields.logType, log.getLogType());
        data.put(LogFields.logLevel, log.getLogLevel().name());
        data.put(LogFields.body, log.getMessage());
        data.put(LogFields.createTime, log.getCreateTime());
        // A fresh UUID per call, so logging the same entry twice gives two transaction IDs.
        data.put(LogFields.transactionId, UUID.randomUUID().toString());
        data.put(LogFields.platform, "Android");
        data.put(LogFields.deviceModel, Build.MODEL);
        return data;
    }

    private void send(@NonNull LogEntry log, @NonNull Map<String, Object> data) {
        // Stamped on the worker thread, so sendTime minus createTime includes time waiting in the
        // queue.
        data.put(LogFields.sendTime, System.currentTimeMillis());
        Exception error;
        try {
            LoggingRequest request = LoggingRequest.builder(ApiVersion.V2, configuration.getServiceZone())
                    .add(data)
                    .build();
            LoggingResponse response = client.execute(request);
            List<LoggingResult> results = response.getResults();
            // A failed response or a missing or empty result list counts as a server error, with
            // the message written as "message (code)".
            if (!response.isSuccessful() || results == null || results.isEmpty()) {
                error = new LoggingException(LoggingResult.RESULT_SERVER_ERROR,
                        response.getResultMessage() + " (" + response.getResultCode() + ")");
            } else if (results.get(0).isFailure()) {
                error = new LoggingException(results.get(0).getCode(), results.get(0).getMessage());
            } else {
                error = null;
            }
        } catch (LoggingException | MalformedURLException | RuntimeException e) {
            error = e;
        }

        // Read once so a setListener(null) from another thread cannot land between the check and
        // the call.
        LoggerListener current = listener;
        if (current == null) {
            return;
        }
        if (error == null) {
            current.onSuccess(this, log);
        } else {
            current.onError(this, log, error);
        }
    }
}
