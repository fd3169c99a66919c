package com.pridalio.android.crash;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.crash.session.SessionManager;
import com.pridalio.android.logger.LogEntry;
import com.pridalio.android.logger.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Logs captured crash data as a {@link CrashLog} with the session id and the adapter's extras,
 * and waits, bounded, until the logger reports its result, so the log leaves before the process
 * ends.
 */
public class CrashDataHandler implements CrashDataListener {

    /**
     * Upper bound on blocking the crashing thread. After five seconds it returns whether or not
     * the log was sent.
     */
    private static final long WAIT_SECONDS = 5;

    @NonNull
    private final Logger logger;
    @NonNull
    private final SessionManager session;
    @Nullable
    private volatile CrashDataAdapter adapter;
    @Nullable
    private volatile LogEntry pending;
    @Nullable
    private volatile CountDownLatch sent;

    public CrashDataHandler(@NonNull Logger logger, @NonNull SessionManager session) {
        this.logger = logger;
        this.session = session;
    }

    public void setCrashDataAdapter(@Nullable CrashDataAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onCrashData(@NonNull String crashType, @NonNull byte[] crashData) {
        // Read once, so a concurrent setCrashDataAdapter cannot change it between the null check
        // and the call.
        CrashDataAdapter currentAdapter = adapter;
        CrashLog log = new CrashLog.Builder()
                .setCrashType(crashType)
                .setCrashData(Base64.encodeToString(crashData, Base64.NO_WRAP))
                .setSessionId(session.hasSessionId() ? session.getSessionId() : null)
                .setExtras(currentAdapter != null ? currentAdapter.getExtras() : null)
                .build();
        // The latch and the pending entry are set before logger.log, so a result reported during
        // that call is still matched.
        CountDownLatch latch = new CountDownLatch(1);
        sent = latch;
        pending = log;
        logger.log(log);
        try {
            latch.await(WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and stops waiting.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Called with each crash entry whose sending ended, in success or failure.
     */
    public void onLogResult(@NonNull LogEntry log) {
        CountDownLatch latch = sent;
        // Compared by identity: only the entry from the latest onCrashData releases the wait.
        if (log == pending && latch != null) {
            latch.countDown();
        }
    }
}
