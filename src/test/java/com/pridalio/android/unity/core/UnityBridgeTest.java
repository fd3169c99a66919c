/*
 * Tests UnityBridge.call by passing it JSON request strings with a uri, a transactionId and an
 * optional payload or callback. Each test checks the JSON that the call returns at once and the
 * messages that reach UnityPlayer later. setUp starts a PurchaseServer with two consumable
 * products and a LogCollector, and puts their URLs in system properties. It also gives the billing
 * client a catalogue holding only coins and sets a Robolectric activity as Unity's current one.
 * Later answers are awaited by running the main looper until the expected count of Unity messages
 * is recorded, and tearDown clears the static and JVM-wide state so each test starts empty.
 */
package com.pridalio.android.unity.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.SkuDetails;
import com.pridalio.android.iap.ToastIap;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import standin.LogCollector;
import standin.PurchaseServer;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    /**
     * Appended after the transactionId of a request; later answers are expected as a Unity message
     * to the object Shop and its method OnAnswer, as sent[0] and sent[1].
     */
    private static final String CALLBACK = ",\"callback\":{\"objectName\":\"Shop\",\"methodName\":\"OnAnswer\"}";

    private PurchaseServer server;
    private LogCollector collector;

    @Before
    public void setUp() throws Exception {
        // The server knows gems, but the catalogue set below lists only coins, and the products
        // test expects gems among invalidProducts.
        server = PurchaseServer.start("app-key")
                .addProduct("coins", "CONSUMABLE", "Coins", true)
                .addProduct("gems", "CONSUMABLE", "Gems", true);
        collector = LogCollector.start();
        System.setProperty("pridalio.iap.url", server.getUrl());
        System.setProperty("pridalio.logger.url", collector.getUrl());
        // The 1000000 micros come back unchanged as priceAmountMicros in the products answer.
        BillingClientImpl.setCatalogue(Collections.singletonList(new SkuDetails(
                "{\"productId\":\"coins\",\"type\":\"inapp\",\"price\":\"$1.00\","
                        + "\"price_amount_micros\":1000000,\"price_currency_code\":\"USD\",\"title\":\"Coins\"}")));
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).create().get();
        // The sent-message list is reached through static methods, so without clearing it,
        // messages from an earlier test would count toward awaitMessages.
        UnityPlayer.clearSentMessages();
        ToastIap.setUserId("unity-user");
    }

    @After
    public void tearDown() {
        // The billing store's catalogue, owned purchases, setup code and paid flag are static and
        // would otherwise carry into the next test.
        BillingClientImpl.reset();
        server.stop();
        collector.stop();
        System.clearProperty("pridalio.iap.url");
        System.clearProperty("pridalio.logger.url");
    }

    private static JSONObject call(String uri, String rest) throws Exception {
        return new JSONObject(UnityBridge.call("{\"uri\":\"" + uri + "\",\"transactionId\":\"tx-" + uri.hashCode() + "\"" + rest + "}"));
    }

    private static JSONObject initialize() throws Exception {
        JSONObject reply = call("toast://iap/initialize", ",\"payload\":{\"appKey\":\"app-key\",\"storeCode\":\"GG\","
                + "\"serviceZone\":\"REAL\",\"updatePurchase\":\"toast://iap/purchase/updated\"}");
        // Runs what the call posted to the main looper before the reply is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /** The Unity messages sent, once there are as many as expected. */
    private static List<String[]> awaitMessages(int count) throws Exception {
        // Polls at most 1000 times with a 10 ms sleep, about ten seconds in all, idling the main
        // looper each round because billing results are posted there. Extra messages also fail the
        // exact count checked below.
        for (int i = 0; i < 1000 && UnityPlayer.getSentMessages().size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        List<String[]> messages = UnityPlayer.getSentMessages();
        assertEquals(count, messages.size());
        return messages;
    }

    @Test
    public void initializeAnswersAndChecksItsPayload() throws Exception {
        JSONObject reply = initialize();
        assertTrue(reply.toString(), reply.getBoolean("isSuccessful"));
        assertEquals("toast://iap/initialize", reply.getString("uri"));

        // A payload without storeCode, serviceZone and updatePurchase is refused as
        // INVALID_PARAMETER.
        JSONObject missing = call("toast://iap/initialize", ",\"payload\":{\"appKey\":\"app-key\"}");
        assertFalse(missing.getBoolean("isSuccessful"));
        assertEquals(CommonPluginResultCode.INVALID_PARAMETER.getCode(), missing.getInt("resultCode"));

        JSONObject otherStore = call("toast://iap/initialize", ",\"payload\":{\"appKey\":\"app-key\",\"storeCode\":\"XX\","
                + "\"serviceZone\":\"REAL\",\"updatePurchase\":\"u\"}");
        assertEquals(50000, otherStore.getInt("resultCode"));
        assertTrue(otherStore.getString("resultMessage").contains("XX"));
    }

    @Test
    public void productsReachTheCallbackValidAndInvalid() throws Exception {
        initialize();
        assertTrue(call("toast://iap/products", CALLBACK).getBoolean("isSuccessful"));
        String[] sent = awaitMessages(1).get(0);
        assertEquals("Shop", sent[0]);
        assertEquals("OnAnswer", sent[1]);
        JSONObject message = new JSONObject(sent[2]);
        assertEquals("toast://iap/products", message.getString("uri"));
        assertEquals("coins", message.getJSONArray("products").getJSONObject(0).getString("productId"));
        assertEquals(1000000, message.getJSONArray("products").getJSONObject(0).getLong("priceAmountMicros"));
        assertEquals("gems", message.getJSONArray("invalidProducts").getJSONObject(0).getString("productId"));
    }

    @Test
    public void purchaseUpdateReachesUnityAsCanceled() throws Exception {
        String initializeTransaction = "tx-" + "toast://iap/initialize".hashCode();
        initialize();
        // The billing client's paid flag is false, its default and its value after reset, so its
        // flow ends as USER_CANCELED, code 1. The update then goes to the updatePurchase uri with
        // the initialize request's transactionId, not this request's.
        JSONObject reply = call("toast://iap/purchase", ",\"payload\":{\"productId\":\"coins\"}");
        assertTrue(reply.getBoolean("isSuccessful"));
        JSONObject update = new JSONObject(awaitMessages(1).get(0)[2]);
        assertEquals("toast://iap/purchase/updated", update.getString("uri"));
        assertEquals(initializeTransaction, update.getString("transactionId"));
        assertFalse(update.getBoolean("isSuccessful"));
        assertEquals(1, update.getInt("resultCode"));

        JSONObject missing = call("toast://iap/purchase", ",\"payload\":{}");
        assertEquals(CommonPluginResultCode.INVALID_PARAMETER.getCode(), missing.getInt("resultCode"));
    }

    @Test
    public void purchaseQueriesAnswerTheirCallbackOrRefuseWithoutOne() throws Exception {
        initialize();
        call("toast://iap/purchases/consumable", CALLBACK);
        JSONObject consumable = new JSONObject(awaitMessages(1).get(0)[2]);
        assertEquals("toast://iap/purchases/consumable", consumable.getString("uri"));
        assertTrue(consumable.getBoolean("isSuccessful"));
        assertEquals(0, consumable.getJSONArray("purchases").length());

        call("toast://iap/purchases/activated", CALLBACK);
        // The list still holds the first answer, so the second one is at index 1.
        JSONObject activated = new JSONObject(awaitMessages(2).get(1)[2]);
        assertEquals("toast://iap/purchases/activated", activated.getString("uri"));
        assertTrue(activated.getBoolean("isSuccessful"));

        JSONObject noCallback = call("toast://iap/purchases/activated", "");
        assertEquals(CommonPluginResultCode.INVALID_CALLBACK.getCode(), noCallback.getInt("resultCode"));
    }

    @Test
    public void restoreUnknownUriAndNonRequestsAreRefused() throws Exception {
        JSONObject restore = call("toast://iap/purchases/restore", "");
        assertEquals(CommonPluginResultCode.NOT_SUPPORTED_URI.getCode(), restore.getInt("resultCode"));
        assertTrue(restore.getString("resultMessage").contains("toast://iap/purchases/restore"));

        JSONObject unknown = call("toast://iap/nothing", "");
        assertFalse(unknown.getBoolean("isSuccessful"));
        assertEquals(CommonPluginResultCode.NOT_SUPPORTED_URI.getCode(), unknown.getInt("resultCode"));

        // Input that is not JSON still gets a JSON answer, coded INVALID_PARAMETER.
        JSONObject text = new JSONObject(UnityBridge.call("buy coins"));
        assertEquals(CommonPluginResultCode.INVALID_PARAMETER.getCode(), text.getInt("resultCode"));
    }
}
