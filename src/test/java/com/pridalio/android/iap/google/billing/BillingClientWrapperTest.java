/*
 * Checks BillingClientWrapper against BillingClientImpl configured with a catalogue holding only
 * coins. The tests cover connection setup, blocking SKU and purchase queries, launching the
 * billing flow, and the cancel reported when the billing activity is destroyed. Purchase updates
 * go to a listener that records each BillingResult. Blocking calls run on a worker thread through
 * onWorker while the test thread keeps idling the main looper; asynchronous callbacks are flushed
 * with idle().
 */
package com.pridalio.android.iap.google.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;


import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.pridalio.android.application.ActivityLifecycleTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BillingClientWrapperTest {

    private final List<BillingResult> updates = new ArrayList<>();
    private BillingClientWrapper wrapper;
    private Activity activity;
    private SkuDetails coins;

    @Before
    public void setUp() throws Exception {
        coins = new SkuDetails("{\"productId\":\"coins\",\"type\":\"inapp\",\"price\":\"$1.00\","
                + "\"price_amount_micros\":1000000,\"price_currency_code\":\"USD\",\"title\":\"Coins\"}");
        BillingClientImpl.setCatalogue(Collections.singletonList(coins));
        activity = Robolectric.buildActivity(Activity.class).create().get();
        wrapper = new BillingClientWrapper.BillingClientBuilder(activity)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                        // setPaid is never called in these tests, so every flow ends unpaid and a
                        // non-null purchase list fails the listener.
                        assertNull(purchases);
                        updates.add(result);
                    }
                })
                .build();
    }

    @After
    public void tearDown() {
        // BillingClientImpl is configured through static setters, so it is reset between tests.
        BillingClientImpl.reset();
    }

    @Test
    public void connectsQueriesAndReportsAnUnpaidPurchaseAsCanceled() throws Exception {
        final List<BillingResult> setup = new ArrayList<>();
        wrapper.startConnection(new BillingClientWrapper.ResultCallback() {
            @Override
            public void onResult(BillingResult result) {
                setup.add(result);
            }
        });
        // Idling first lets a setup result posted to the main looper arrive before setup.get(0) is
        // read.
        idle();
        assertEquals(BillingResponseCode.OK, setup.get(0).getResponseCode());

        // querySkuDetails blocks, so it runs off the test thread. Asking for coins and gems
        // returns only coins, the single catalogue entry.
        List<SkuDetails> details = onWorker(new Callable<List<SkuDetails>>() {
            @Override
            public List<SkuDetails> call() throws Exception {
                return wrapper.querySkuDetails(SkuDetailsParams.newBuilder()
                        .setSkusList(Arrays.asList("coins", "gems")).setType(SkuType.INAPP).build());
            }
        });
        assertEquals(1, details.size());
        assertEquals("coins", details.get(0).getSku());

        // No paid flag is set, so once idle runs the result, the only update is USER_CANCELED.
        wrapper.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(coins).build());
        idle();
        assertEquals(1, updates.size());
        assertEquals(BillingResponseCode.USER_CANCELED, updates.get(0).getResponseCode());
    }

    @Test
    public void failedSetupIsRetriedByTheNextCall() throws Exception {
        // Setup is made to fail and queryPurchases is called without startConnection. The wrapper
        // therefore connects on demand and throws a BillingException carrying the setup code.
        BillingClientImpl.setSetupResponseCode(BillingResponseCode.BILLING_UNAVAILABLE);
        try {
            onWorker(new Callable<List<Purchase>>() {
                @Override
                public List<Purchase> call() throws Exception {
                    return wrapper.queryPurchases(SkuType.INAPP);
                }
            });
            fail("the failed setup must be reported");
        } catch (BillingException e) {
            assertEquals(BillingResponseCode.BILLING_UNAVAILABLE, e.getBillingResult().getResponseCode());
        }

        // The same wrapper succeeds once setup is allowed, so the earlier failure is not kept.
        // With no owned purchases the result is 0.
        BillingClientImpl.setSetupResponseCode(BillingResponseCode.OK);
        List<Purchase> purchases = onWorker(new Callable<List<Purchase>>() {
            @Override
            public List<Purchase> call() throws Exception {
                return wrapper.queryPurchases(SkuType.INAPP);
            }
        });
        assertEquals(0, purchases.size());
    }

    @Test
    public void secondLaunchWhileInProgressThrows() {
        connect();
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(coins).build();
        // No idle runs between the launches, so the first flow is still in progress when the
        // second one starts.
        wrapper.launchBillingFlow(activity, params);
        try {
            wrapper.launchBillingFlow(activity, params);
            fail("a second launch must throw");
        } catch (IllegalStateException expected) {
            // in progress
        }
    }

    @Test
    public void destroyedBillingActivityReportsCanceledPurchase() {
        // The tracker is attached to the application before connecting and launching, ahead of the
        // ProxyBillingActivity lifecycle below.
        ActivityLifecycleTracker.attach(RuntimeEnvironment.getApplication());
        connect();
        wrapper.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(coins).build());

        // Creating and destroying ProxyBillingActivity with no purchase result must produce
        // exactly one update, equal to BillingErrors.USER_CANCELED.
        Robolectric.buildActivity(ProxyBillingActivity.class).create().destroy();

        assertEquals(1, updates.size());
        assertEquals(BillingResponseCode.USER_CANCELED, updates.get(0).getResponseCode());
        assertEquals(BillingErrors.USER_CANCELED, updates.get(0));
    }

    private void connect() {
        // Connects, asserts setup is OK, and idles so the callback runs before the test continues.
        wrapper.startConnection(new BillingClientWrapper.ResultCallback() {
            @Override
            public void onResult(BillingResult result) {
                assertEquals(BillingResponseCode.OK, result.getResponseCode());
            }
        });
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs a blocking call on a worker thread while the main looper runs what it posts.
     */
    private static <T> T onWorker(Callable<T> call) throws Exception {
        // The worker gets up to 10 seconds while the test thread idles the main looper every 10
        // ms. Anything the call waits for on the main thread can therefore run, which a blocking
        // call made on the test thread itself could not rely on.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        long deadline = System.currentTimeMillis() + 10000;
        while (!task.isDone() && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(10);
        }
        try {
            // After the deadline, get waits one more second and then throws TimeoutException if
            // the task is still running.
            return task.get(1, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            // Rethrows the call's own exception, such as BillingException, so tests can catch it
            // directly.
            throw (Exception) e.getCause();
        }
    }
}
