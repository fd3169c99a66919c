/*
 * Runs the library end to end under Robolectric: a PurchaseServer and a LogCollector are started,
 * two system properties are pointed at their URLs, then the purchase client and the logger are
 * exercised in that order, and both servers are stopped. The purchase part queries products,
 * reserves a purchase and lists purchases both blocking and through a callback. The logger part
 * sends entries and a handled exception and counts the results its listener hears. Each
 * asynchronous step is awaited on a CountDownLatch for at most ten seconds, and results are only
 * printed, never asserted.
 */
package com.pridalio.android.example;

import com.pridalio.android.ServiceZone;
import com.pridalio.android.logger.LogEntry;
import com.pridalio.android.logger.LogLevel;
import com.pridalio.android.logger.ToastLogger;
import com.pridalio.android.logger.ToastLoggerListener;
import com.pridalio.android.logger.filter.LogFilter;
import com.pridalio.android.iap.mobill.MobillClient;
import com.pridalio.android.iap.mobill.MobillProductDetails;
import com.pridalio.android.iap.mobill.MobillPurchase;
import com.pridalio.android.iap.mobill.MobillReservation;
import com.pridalio.android.iap.mobill.MobillResult;
import com.pridalio.android.iap.mobill.ReservationParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.LogCollector;
import standin.PurchaseServer;

/**
 * The library's example, run under Robolectric: mvn -q test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() throws Exception {
        // The app key matches the one the MobillClient is built with below, and the two products
        // are one consumable and one auto-renewable.
        PurchaseServer server = PurchaseServer.start("example-app-key")
                .addProduct("coins_100", "CONSUMABLE", "100 coins", true)
                .addProduct("premium", "AUTO_RENEWABLE", "Premium", true);
        LogCollector collector = LogCollector.start();
        // Both properties are set before either part builds a client or initializes the logger.
        System.setProperty("pridalio.iap.url", server.getUrl());
        System.setProperty("pridalio.logger.url", collector.getUrl());
        try {
            runPurchaseServerClient();
            runLogger();
        } finally {
            // Runs even when a part throws, so neither server outlives the test.
            server.stop();
            collector.stop();
        }
    }

    private static void runLogger() throws Exception {
        ToastLogger.initialize(RuntimeEnvironment.getApplication(), "example-project-key", ServiceZone.REAL, true);
        // Four results: the session entry that crash reporting logs at initialize, the two entries
        // and the handled exception.
        final CountDownLatch heard = new CountDownLatch(4);
        // Only onSuccess and onError count down, so an entry that is filtered or only saved leaves
        // the latch above zero.
        ToastLogger.setListener(new ToastLoggerListener() {
            @Override
            public void onSuccess(LogEntry log) {
                System.out.println("logger onSuccess: " + log);
                heard.countDown();
            }

            @Override
            public void onFilter(LogEntry log, LogFilter filter) {
                System.out.println("logger onFilter: " + log);
            }

            @Override
            public void onSave(LogEntry log) {
                System.out.println("logger onSave: " + log);
            }

            @Override
            public void onError(LogEntry log, Exception e) {
                System.out.println("logger onError: " + log + " " + e);
                heard.countDown();
            }
        });
        ToastLogger.log(new LogEntry(LogLevel.INFO, "Example started."));
        ToastLogger.setUserField("stage", "tutorial");
        ToastLogger.log(new LogEntry(LogLevel.WARN, "Low on coins.").putField("coins", 3));
        ToastLogger.report(new IllegalStateException("Handled example exception"), null);
        // Returns after at most ten seconds whether or not all four results arrived; the outcome
        // is not checked.
        heard.await(10, TimeUnit.SECONDS);
    }

    private static void runPurchaseServerClient() throws Exception {
        MobillClient client = new MobillClient.Builder()
                .setAppKey("example-app-key")
                .setStoreCode("GG")
                .setPackageName("com.pridalio.example")
                .setServiceZone(ServiceZone.REAL)
                .build();

        // Each product is printed as JSON through toJsonString(0).
        for (MobillProductDetails product : client.queryProductDetails(true)) {
            System.out.println("product: " + product.toJsonString(0));
        }

        // Reserves coins_100, one of the products given to the server, for example-user at 1.99
        // USD.
        MobillReservation reservation = client.reservePurchase(ReservationParams.newBuilder()
                .setUserId("example-user").setProductId("coins_100")
                .setPrice(1.99f).setPriceCurrencyCode("USD").build());
        System.out.println("reservation: " + reservation.toJsonString(0));

        // A blocking query; only the number of purchases is printed.
        System.out.println("consumable purchases: " + client.queryConsumablePurchases("example-user").size());

        final CountDownLatch done = new CountDownLatch(1);
        // The answer comes only through the listener, so the latch holds this method until it has
        // printed, for at most ten seconds.
        client.queryActivatedPurchasesAsync("example-user", new MobillClient.PurchasesResponseListener() {
            @Override
            public void onPurchasesResponse(MobillResult result, List<MobillPurchase> purchases) {
                System.out.println("activated purchases (async): " + result + ", " + purchases);
                done.countDown();
            }
        });
        done.await(10, TimeUnit.SECONDS);
    }
}
