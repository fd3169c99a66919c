/*
 * Drives the ToastIap facade end to end under Robolectric. Each test starts a PurchaseServer
 * holding coins, premium and gems, a LogCollector, and a BillingClientImpl catalogue holding only
 * coins and premium, then initializes ToastIap against them. Results from the asynchronous API are
 * caught in AtomicReferences or the updates list and awaited by alternating main-looper idles with
 * short sleeps. A separate MobillClient talks to the same server to plant or check server-side
 * purchases. Static BillingClientImpl hooks plant owned store purchases, so tests can build
 * reprocessing cases that ToastIap must settle once a user id is set.
 */
package com.pridalio.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.pridalio.android.ServiceZone;
import com.pridalio.android.iap.google.AccountInfo;
import com.pridalio.android.iap.google.PurchaseFlowParams;
import com.pridalio.android.iap.mobill.ChangeStatusParams;
import com.pridalio.android.iap.mobill.ConsumptionParams;
import com.pridalio.android.iap.mobill.MobillClient;
import com.pridalio.android.iap.mobill.MobillPurchase;
import com.pridalio.android.iap.mobill.ReservationParams;
import com.pridalio.android.iap.mobill.UnreservedVerificationParams;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.LogCollector;
import standin.PurchaseServer;

@RunWith(RobolectricTestRunner.class)
public class ToastIapTest {

    private static final String USER = "user-1";

    /**
     * setPaid(true) on this server lets purchase verifications succeed in these tests; tests that
     * never call it expect unpaid outcomes.
     */
    private PurchaseServer server;
    private LogCollector collector;
    private MobillClient serverClient;
    private Activity activity;
    /**
     * Every result delivered to the purchases-updated listener, in arrival order; waitForUpdates
     * counts this list.
     */
    private final List<IapPurchaseResult> updates = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Three server products against two catalogue entries: gems exists only on the server,
        // which the product query test relies on.
        server = PurchaseServer.start("app-key")
                .addProduct("coins", "CONSUMABLE", "Coins", true)
                .addProduct("premium", "AUTO_RENEWABLE", "Premium", true)
                .addProduct("gems", "CONSUMABLE", "Gems", true);
        collector = LogCollector.start();
        // Both services are reached through these properties. tearDown clears them so no later
        // test inherits the URL of a stopped server.
        System.setProperty("pridalio.iap.url", server.getUrl());
        System.setProperty("pridalio.logger.url", collector.getUrl());
        BillingClientImpl.setCatalogue(Arrays.asList(
                new SkuDetails("{\"productId\":\"coins\",\"type\":\"inapp\",\"price\":\"$1.00\","
                        + "\"price_amount_micros\":1000000,\"price_currency_code\":\"USD\",\"title\":\"Coins\"}"),
                new SkuDetails("{\"productId\":\"premium\",\"type\":\"subs\",\"price\":\"$5.00\","
                        + "\"price_amount_micros\":5000000,\"price_currency_code\":\"USD\",\"title\":\"Premium\"}")));
        // Talks to the same server directly, bypassing ToastIap, to reserve, verify, consume or
        // list purchases as fixtures and checks. Its package name is org.robolectric.default, the
        // package the test activity runs under.
        serverClient = new MobillClient.Builder().setAppKey("app-key").setStoreCode("GG")
                .setPackageName("org.robolectric.default").build();
        activity = Robolectric.buildActivity(Activity.class).create().get();

        // ToastIap is driven through static calls, so the user left by an earlier test is cleared
        // before initializing. Tests that need a user set one themselves.
        ToastIap.setUserId(null);
        ToastIap.initialize(ToastIapConfiguration.newBuilder(activity)
                .setAppKey("app-key").setStoreCode("GG").setServiceZone(ServiceZone.REAL).build());
        ToastIap.registerPurchasesUpdatedListener(new IapService.PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(List<IapPurchaseResult> results) {
                updates.addAll(results);
            }
        });
        // Runs whatever initialize and listener registration posted to the main looper before any
        // test begins.
        idle();
    }

    @After
    public void tearDown() {
        // BillingClientImpl is configured through static setters, so it is reset after each test
        // along with the servers and properties.
        BillingClientImpl.reset();
        server.stop();
        collector.stop();
        System.clearProperty("pridalio.iap.url");
        System.clearProperty("pridalio.logger.url");
    }

    @Test
    public void queriesValidAndInvalidProducts() throws Exception {
        // Both lists are set inside one callback, invalid first. Waiting on valid alone is
        // therefore enough.
        final AtomicReference<List<IapProductDetails>> valid = new AtomicReference<>();
        final AtomicReference<List<IapProduct>> invalid = new AtomicReference<>();
        ToastIap.queryProductDetails(activity, new IapService.ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(IapResult result, List<IapProductDetails> details, List<IapProduct> products) {
                assertTrue(result.toString(), result.isSuccess());
                invalid.set(products);
                valid.set(details);
            }
        });
        waitFor(valid);
        // Worked case: the query resolves coins and premium against the catalogue and gets 2
        // details. gems, known to the server but absent from the catalogue, comes back as the 1
        // invalid product. coins is first and priced at 1000000 micros, the catalogue's $1.00.
        assertEquals(2, valid.get().size());
        assertEquals("coins", valid.get().get(0).getProductId());
        assertEquals(1000000, valid.get().get(0).getPriceAmountMicros());
        assertEquals(1, invalid.get().size());
        assertEquals("gems", invalid.get().get(0).getProductId());
    }

    @Test
    public void unpaidPurchaseComesBackCanceled() throws Exception {
        ToastIap.setUserId(USER);
        // Neither BillingClientImpl nor the server is marked paid here, so the flow ends with
        // exactly one update, expected to carry code 1.
        ToastIap.launchPurchaseFlow(activity, IapPurchaseFlowParams.newBuilder().setProductId("coins").build());
        waitForUpdates(1);
        assertEquals(1, updates.get(0).getCode());
    }

    @Test
    public void paidPurchasesAreVerifiedConsumedAndListed() throws Exception {
        // Both the store and the server are marked paid, so the store flow completes and the
        // server accepts the receipt.
        BillingClientImpl.setPaid(true);
        server.setPaid(true);
        ToastIap.setUserId(USER);
        ToastIap.launchPurchaseFlow(activity, IapPurchaseFlowParams.newBuilder().setProductId("coins").build());
        // Each launch is awaited before the next, so update 0 is coins and update 1 is premium.
        waitForUpdates(1);
        ToastIap.launchPurchaseFlow(activity, IapPurchaseFlowParams.newBuilder().setProductId("premium").build());
        waitForUpdates(2);

        assertTrue(updates.get(0).toString(), updates.get(0).isSuccess());
        assertEquals("coins", updates.get(0).getPurchase().getProductId());
        assertNotNull(updates.get(0).getPurchase().getAccessToken());
        assertEquals("premium", updates.get(1).getPurchase().getProductId());
        // Of the two store purchases, only premium is still owned afterwards; coins no longer
        // appears among owned store purchases.
        assertEquals("premium", BillingClientImpl.getOwnedPurchases().get(0).getSku());
        assertEquals(1, BillingClientImpl.getOwnedPurchases().size());

        // The server's consumable list holds the coins purchase, matched by the payment sequence
        // reported in the first update.
        List<IapPurchase> consumable = consumablePurchases();
        assertEquals(1, consumable.size());
        assertEquals(updates.get(0).getPurchase().getPaymentSequence(), consumable.get(0).getPaymentSequence());
        final AtomicReference<List<IapPurchase>> activated = new AtomicReference<>();
        ToastIap.queryActivatedPurchases(activity, new IapService.PurchasesResponseListener() {
            @Override
            public void onPurchasesResponse(IapResult result, List<IapPurchase> purchases) {
                activated.set(purchases);
            }
        });
        waitFor(activated);
        assertEquals("premium", activated.get().get(0).getProductId());

        // The audit entry may reach the collector after the callbacks, so it is polled for up to
        // 500 rounds of 10 ms. The |= keeps a match once found, and that ends the outer loop.
        boolean audited = false;
        for (int i = 0; i < 500 && !audited; i++) {
            for (JSONObject log : collector.getReceived()) {
                audited |= "VERIFY_PURCHASE".equals(log.optString("action")) && "coins".equals(log.optString("productID"));
            }
            Thread.sleep(10);
        }
        assertTrue("the verification reached the audit log", audited);
    }

    @Test
    public void queriesWithoutUserFailWithUserIdNotRegistered() throws Exception {
        final AtomicReference<IapResult> result = new AtomicReference<>();
        // setUp cleared the user id and this test sets none, so the query must come back with the
        // not-registered code.
        ToastIap.queryConsumablePurchases(activity, new IapService.PurchasesResponseListener() {
            @Override
            public void onPurchasesResponse(IapResult iapResult, List<IapPurchase> purchases) {
                result.set(iapResult);
            }
        });
        waitFor(result);
        assertEquals(IapExceptions.USER_ID_NOT_REGISTERED.getResult().getCode(), result.get().getCode());
    }

    @Test
    public void userRegistrationReprocessesAndRemovesLegacyPurchase() throws Exception {
        server.setPaid(true);
        // Plants a row in the purchases table before any user is set. CREATE TABLE IF NOT EXISTS
        // keeps this working whether or not the table already exists.
        SQLiteDatabase db = activity.openOrCreateDatabase("iap_purchases.db", 0, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS purchases (purchase_key TEXT PRIMARY KEY, purchase_json TEXT NOT NULL, signature TEXT)");
        // The legacy row's developerPayload is plain JSON naming a consumable for legacy-user at
        // 1000000 micros USD, stored with signature sig.
        db.execSQL("INSERT INTO purchases VALUES (?, ?, ?)", new Object[]{"legacy-1",
                purchaseJson("legacy-token", 0, null, null, new JSONObject().put("productType", "CONSUMABLE")
                        .put("userId", "legacy-user").put("priceAmountMicros", 1000000).put("priceCurrencyCode", "USD")
                        .toString()), "sig"});
        db.close();

        // Setting a user starts reprocessing. The query that follows serves only to wait for it.
        ToastIap.setUserId(USER);
        consumablePurchases();

        SQLiteDatabase reopened = activity.openOrCreateDatabase("iap_purchases.db", 0, null);
        // The row is gone from the local table, and the server now lists one coins consumable
        // under legacy-user, the payload's user rather than USER.
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(reopened, "purchases"));
        reopened.close();
        List<MobillPurchase> verified = serverClient.queryConsumablePurchases("legacy-user");
        assertEquals(1, verified.size());
        assertEquals("coins", verified.get(0).getProductId());
    }

    @Test
    public void reprocessingRecoversTransactionsFromIdentifiersPayloadAndDetails() throws Exception {
        server.setPaid(true);
        // Two reservations for USER yield sequences that the owned purchases below carry in
        // different ways.
        String seqA = reserve();
        String seqB = reserve();
        String profileId = PurchaseFlowParams.builder().productType("CONSUMABLE").paymentSeq(seqA).build().getProfileId();
        // token-a carries the account id derived from USER and a profile id built from seqA, so
        // seqA can be recovered from these identifiers.
        owned(purchaseJson("token-a", 0, AccountInfo.fromUserId(USER).getAccountId(), profileId, null));
        String payload = new JSONObject().put("productType", "CONSUMABLE").put("userId", USER)
                .put("appKey", "app-key").put("paymentSeq", seqB).toString();
        // token-b carries no identifiers; its developerPayload is Base64 of JSON naming seqB, the
        // user and the app key.
        owned(purchaseJson("token-b", 0, null, null, Base64.encodeToString(payload.getBytes("UTF-8"), Base64.NO_WRAP)));
        // token-c carries neither identifiers nor a payload.
        owned(purchaseJson("token-c", 0, null, null, null));

        ToastIap.setUserId(USER);
        List<IapPurchase> consumable = consumablePurchases();

        // All three owned purchases leave the store and all three appear as consumables. The first
        // two keep their reserved sequences in order; token-c's sequence is not compared.
        assertEquals(0, BillingClientImpl.getOwnedPurchases().size());
        assertEquals(3, consumable.size());
        assertEquals(seqA, consumable.get(0).getPaymentSequence());
        assertEquals(seqB, consumable.get(1).getPaymentSequence());
    }

    @Test
    public void reprocessingKeepsPendingConsumesCode105AndToleratesCode104() throws Exception {
        server.setPaid(true);
        // Owned purchase in state 4, token-pending, is the one expected to survive reprocessing.
        owned(purchaseJson("token-pending", 4, null, null, null));
        String consumedJson = purchaseJson("token-105", 0, null, null, null);
        // token-105 is verified and then consumed on the server, and only after that planted as
        // owned in the store.
        MobillPurchase consumedOnServer = verifyOnServer(consumedJson);
        serverClient.consumePurchase(ConsumptionParams.newBuilder().setPaymentSequence(consumedOnServer.getPaymentSequence())
                .setAccessToken(consumedOnServer.getAccessToken()).build());
        owned(consumedJson);
        String completedJson = purchaseJson("token-104", 0, null, null, null);
        // token-104 is verified and marked VERIFY_COMPLETED on the server, then planted as owned.
        serverClient.changePurchaseStatus(ChangeStatusParams.newBuilder().setPurchaseStatus("VERIFY_COMPLETED")
                .setAccessToken(verifyOnServer(completedJson).getAccessToken()).build());
        owned(completedJson);

        ToastIap.setUserId(USER);
        consumablePurchases();

        // Only token-pending remains, still unacknowledged. The two purchases already handled on
        // the server are cleared without failing the consumable query.
        List<Purchase> left = BillingClientImpl.getOwnedPurchases();
        assertEquals(1, left.size());
        assertEquals("token-pending", left.get(0).getPurchaseToken());
        assertFalse(left.get(0).isAcknowledged());
    }

    /**
     * Reserves coins at 1 USD for USER on the server and returns the new payment sequence.
     */
    private String reserve() throws Exception {
        return serverClient.reservePurchase(ReservationParams.newBuilder().setUserId(USER).setProductId("coins")
                .setPrice(1f).setPriceCurrencyCode("USD").build()).getPaymentSequence();
    }

    /**
     * Verifies the given receipt JSON for USER without a reservation, as coins at 1 USD, so the
     * server knows the purchase before ToastIap sees it.
     */
    private MobillPurchase verifyOnServer(String json) throws Exception {
        return serverClient.verifyUnreservedPurchase(UnreservedVerificationParams.newBuilder().setProductId("coins")
                .setUserId(USER).setPrice(1f).setPriceCurrencyCode("USD").setPurchaseData(json).build());
    }

    /**
     * putOpt leaves out null arguments. So purchaseJson of token-c, 0 and three nulls yields only
     * orderId GPA.token-c, productId coins, purchaseToken token-c and purchaseState 0.
     */
    private static String purchaseJson(String token, int state, String accountId, String profileId, String payload)
            throws Exception {
        return new JSONObject().put("orderId", "GPA." + token).put("productId", "coins").put("purchaseToken", token)
                .put("purchaseState", state).putOpt("obfuscatedAccountId", accountId)
                .putOpt("obfuscatedProfileId", profileId).putOpt("developerPayload", payload).toString();
    }

    /**
     * Adds the JSON as an owned store purchase with signature sig.
     */
    private static void owned(String json) throws Exception {
        BillingClientImpl.addPurchase(new Purchase(json, "sig"));
    }

    /** The user's consumable purchases; the query also waits for the tasks queued before it. */
    private List<IapPurchase> consumablePurchases() throws Exception {
        final AtomicReference<List<IapPurchase>> purchases = new AtomicReference<>();
        ToastIap.queryConsumablePurchases(activity, new IapService.PurchasesResponseListener() {
            @Override
            public void onPurchasesResponse(IapResult result, List<IapPurchase> list) {
                assertTrue(result.toString(), result.isSuccess());
                purchases.set(list);
            }
        });
        waitFor(purchases);
        return purchases.get();
    }

    private void waitForUpdates(int count) throws Exception {
        // Up to 1000 rounds of idle plus a 10 ms sleep, about 10 seconds. The final equality also
        // fails if more updates than expected arrived.
        for (int i = 0; i < 1000 && updates.size() < count; i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals(count, updates.size());
    }

    private static void waitFor(AtomicReference<?> value) throws Exception {
        // Same bound, stopping once a non-null value is stored; a callback that stored null would
        // run on to the timeout.
        for (int i = 0; i < 1000 && value.get() == null; i++) {
            idle();
            Thread.sleep(10);
        }
        assertNotNull("no answer in time", value.get());
    }

    private static void idle() {
        // Runs the tasks queued on the Robolectric main looper; every wait loop calls this between
        // sleeps.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
