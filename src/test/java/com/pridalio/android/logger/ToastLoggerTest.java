/*
 * Sends log entries through ToastLogger to a LogCollector and checks both what the collector
 * receives and which events reach the ToastLoggerListener. The listener turns each callback into a
 * short string in the heard queue, so tests wait for the next event with a 10-second poll. One
 * test installs a previous uncaught-exception handler and crashes a thread, checking that the
 * session and crash logs were already at the collector when that handler ran. The default handler
 * is saved in setUp and restored in tearDown because that test replaces it.
 */
package com.pridalio.android.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pridalio.android.ServiceZone;
import com.pridalio.android.logger.filter.LogFilter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.LogCollector;

@RunWith(RobolectricTestRunner.class)
public class ToastLoggerTest {

    /**
     * Each string gives the callback kind, then the log type for success and error, then the
     * message, for example success NORMAL first.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private LogCollector collector;
    private Thread.UncaughtExceptionHandler originalHandler;

    @Before
    public void setUp() throws Exception {
        originalHandler = Thread.getDefaultUncaughtExceptionHandler();
        collector = LogCollector.start();
        System.setProperty("pridalio.logger.url", collector.getUrl());
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(originalHandler);
        System.clearProperty("pridalio.logger.url");
        collector.stop();
    }

    /**
     * Initializes for project-key in ALPHA and installs the listener; the flag turns the crash
     * reporter on or off.
     */
    private void initialize(boolean crashReporterEnabled) {
        ToastLogger.initialize(RuntimeEnvironment.getApplication(), "project-key", ServiceZone.ALPHA, crashReporterEnabled);
        ToastLogger.setListener(new ToastLoggerListener() {
            @Override
            public void onSuccess(LogEntry log) {
                heard.add("success " + log.getLogType() + " " + log.getMessage());
            }

            @Override
            public void onFilter(LogEntry log, LogFilter filter) {
                heard.add("filter " + log.getMessage());
            }

            @Override
            public void onSave(LogEntry log) {
                heard.add("save " + log.getMessage());
            }

            @Override
            public void onError(LogEntry log, Exception e) {
                heard.add("error " + log.getLogType() + " " + log.getMessage());
            }
        });
    }

    @Test
    public void entriesReachTheCollectorWithUserAndRenamedFields() throws Exception {
        initialize(false);
        ToastLogger.log(new LogEntry(LogLevel.INFO, "first"));
        assertEquals("success NORMAL first", heard.poll(10, TimeUnit.SECONDS));

        // The user field is set after the first entry, so only the second carries it, under the
        // name level_name.
        ToastLogger.setUserField("level name", "castle");
        // ToastLogger fills logType itself, so the entry's own logType of mine is expected under
        // reserved_logType while logType stays NORMAL.
        ToastLogger.log(new LogEntry(LogLevel.WARN, "second").putField("score", 10).putField("logType", "mine"));
        assertEquals("success NORMAL second", heard.poll(10, TimeUnit.SECONDS));

        // Read in the order the collector recorded them: index 0 is expected to be first, index 1
        // second.
        List<JSONObject> logs = collector.getReceived();
        assertFalse(logs.get(0).has("level_name"));
        JSONObject second = logs.get(1);
        assertEquals("project-key", second.getString("projectName"));
        assertEquals("second", second.getString("body"));
        assertEquals("WARN", second.getString("logLevel"));
        assertEquals(10, second.getInt("score"));
        assertEquals("castle", second.getString("level_name"));
        assertEquals("NORMAL", second.getString("logType"));
        assertEquals("mine", second.getString("reserved_logType"));
    }

    @Test
    public void failingCollectorGivesOnError() throws Exception {
        initialize(false);
        // With the collector failing, the entry reaches onError instead of onSuccess.
        collector.setFailing(true);
        ToastLogger.log(new LogEntry(LogLevel.INFO, "lost"));
        assertEquals("error NORMAL lost", heard.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void uncaughtExceptionIsSentAsCrashLogBeforeThePreviousHandlerRuns() throws Exception {
        final List<JSONObject> seenByPrevious = new ArrayList<>();
        final CountDownLatch previousRan = new CountDownLatch(1);
        // Installed before initialize, this handler copies whatever the collector has received at
        // the moment it runs.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                seenByPrevious.addAll(collector.getReceived());
                previousRan.countDown();
            }
        });
        // With the crash reporter on, the thread's uncaught exception is expected to reach the
        // collector as a CRASH log before the handler above runs.
        initialize(true);

        Thread crashing = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("boom");
            }
        });
        // Timing starts before the crash. The previous handler must run within 4 seconds, which is
        // well inside the 10-second wait.
        long start = System.currentTimeMillis();
        crashing.start();
        assertTrue(previousRan.await(10, TimeUnit.SECONDS));
        assertTrue("the handler heard the crash log's result", System.currentTimeMillis() - start < 4000);

        JSONObject session = null;
        JSONObject crash = null;
        for (JSONObject log : seenByPrevious) {
            if ("SESSION".equals(log.getString("logType"))) {
                session = log;
            } else if ("CRASH".equals(log.getString("logType"))) {
                crash = log;
            }
        }
        assertNotNull(session);
        assertNotNull(crash);
        // The crash log carries the same SessionID as the session log, and its dmpData is not
        // empty.
        assertEquals(session.getString("SessionID"), crash.getString("SessionID"));
        assertFalse(crash.getString("dmpData").isEmpty());
        // The 200 ms pause gives any late listener call time to arrive before checking that no
        // heard string mentions CRASH.
        Thread.sleep(200);
        assertFalse("the user's listener hears no crash entry: " + heard, heard.toString().contains("CRASH"));
    }
}
