/*
 * Plays the host side of the Unity plug-in under Robolectric. It starts a PurchaseServer and a
 * LogCollector, points two system properties at them, fills the billing catalogue with two
 * SkuDetails and gives UnityPlayer an activity. It then sends seven JSON requests through
 * UnityBridge.call, printing each synchronous reply, and polls the main looper until four messages
 * have been sent to Unity or the wait runs out. Nothing is asserted; only the message count is
 * printed.
 */
package com.pridalio.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.SkuDetails;
import com.pridalio.android.iap.ToastIap;
import com.pridalio.android.unity.core.UnityBridge;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.LogCollector;
import standin.PurchaseServer;

/**
 * Does Unity's part, and no more, for the plug-in, under Robolectric:
 * mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * Names the object and method that answers go to; it is spliced into the products request and
     * both purchase-list requests.
     */
    private static final String CALLBACK = "\"callback\":{\"objectName\":\"Shop\",\"methodName\":\"OnIapAnswer\"}";

    @Test
    public void run() throws Exception {
        // The server offers three products, but the catalogue below lists only coins_100 and
        // premium, so retired exists on the server alone.
        PurchaseServer server = PurchaseServer.start("example-app-key")
                .addProduct("coins_100", "CONSUMABLE", "100 coins", true)
                .addProduct("premium", "AUTO_RENEWABLE", "Premium", true)
                .addProduct("retired", "CONSUMABLE", "Not in the store", true);
        LogCollector collector = LogCollector.start();
        System.setProperty("pridalio.iap.url", server.getUrl());
        System.setProperty("pridalio.logger.url", collector.getUrl());
        try {
            BillingClientImpl.setCatalogue(Arrays.asList(
                    new SkuDetails("{\"productId\":\"coins_100\",\"type\":\"inapp\",\"price\":\"$1.99\","
                            + "\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\",\"title\":\"100 coins\"}"),
                    new SkuDetails("{\"productId\":\"premium\",\"type\":\"subs\",\"price\":\"$4.99\","
                            + "\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\",\"title\":\"Premium\","
                            + "\"subscriptionPeriod\":\"P1M\"}")));
            // An activity is created and set before the first request is sent.
            UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).create().get();
            ToastIap.setUserId("unity-player-1");

            // The first request, t1, carries the app key, store code, zone and the URI for
            // purchase updates; every later request follows it.
            send("{\"uri\":\"toast://iap/initialize\",\"transactionId\":\"t1\",\"payload\":{\"appKey\":\"example-app-key\","
                    + "\"storeCode\":\"GG\",\"serviceZone\":\"REAL\",\"updatePurchase\":\"toast://iap/purchase/updated\"}}");
            send("{\"uri\":\"toast://iap/products\",\"transactionId\":\"t2\"," + CALLBACK + "}");
            send("{\"uri\":\"toast://iap/purchase\",\"transactionId\":\"t3\",\"payload\":{\"productId\":\"coins_100\","
                    + "\"developerPayload\":\"order-42\"}}");
            send("{\"uri\":\"toast://iap/purchases/consumable\",\"transactionId\":\"t4\"," + CALLBACK + "}");
            send("{\"uri\":\"toast://iap/purchases/activated\",\"transactionId\":\"t5\"," + CALLBACK + "}");
            send("{\"uri\":\"toast://iap/purchases/restore\",\"transactionId\":\"t6\"}");
            send("{\"uri\":\"toast://iap/unknown\",\"transactionId\":\"t7\"}");

            // The products, the purchase update and the two purchase lists arrive later.
            for (int i = 0; i < 1000 && UnityPlayer.getSentMessages().size() < 4; i++) {
                // Up to 1000 rounds of idling the main looper and sleeping 10 ms, about ten
                // seconds plus idling time, ending as soon as four messages have been sent.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            System.out.println(UnityPlayer.getSentMessages().size() + " messages sent to Unity.");
        } finally {
            server.stop();
            collector.stop();
        }
    }

    private static void send(String request) {
        System.out.println("request: " + request);
        System.out.println("reply:   " + UnityBridge.call(request));
        // Idles the main looper after each call, so work the call posted to it runs before the
        // next request.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
