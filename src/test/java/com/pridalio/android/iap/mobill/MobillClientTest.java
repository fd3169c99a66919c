/*
 * Exercises MobillClient directly against a PurchaseServer holding coins, flagged true, and old,
 * flagged false, with pridalio.iap.url pointing at it. The tests cover the reserve, verify, status
 * change, list and consume cycle. They also check that server failures become MobillException
 * results with the server's code and message, and that unreadable bodies and refused connections
 * get the client's own codes. The last test runs the asynchronous reserve, which reports through a
 * listener.
 */
package com.pridalio.android.iap.mobill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pridalio.android.ServiceZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import standin.PurchaseServer;

@RunWith(RobolectricTestRunner.class)
public class MobillClientTest {

    /**
     * Minimal receipt JSON, passed as purchase data in verifications.
     */
    private static final String RECEIPT = "{\"orderId\":\"GPA.1\",\"purchaseToken\":\"token-1\",\"packageName\":\"com.example\"}";

    private PurchaseServer server;
    private MobillClient client;

    @Before
    public void setUp() throws Exception {
        server = PurchaseServer.start("app-key")
                .addProduct("coins", "CONSUMABLE", "Coins", true)
                .addProduct("old", "CONSUMABLE", "Old coins", false);
        System.setProperty("pridalio.iap.url", server.getUrl());
        client = new MobillClient.Builder()
                .setAppKey("app-key").setStoreCode("GG").setPackageName("com.example")
                .setServiceZone(ServiceZone.ALPHA)
                .build();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("pridalio.iap.url");
    }

    @Test
    public void reservesVerifiesListsAndConsumesAPurchase() throws Exception {
        // The flag narrows the list: true gives 1, coins only, and false gives both coins and old,
        // 2.
        assertEquals(1, client.queryProductDetails(true).size());
        assertEquals(2, client.queryProductDetails(false).size());

        MobillReservation reservation = client.reservePurchase(ReservationParams.newBuilder()
                .setUserId("user").setProductId("coins").setPrice(1.0f).setPriceCurrencyCode("USD").build());
        // Payment is switched on only after reserving, so reserving does not depend on it while
        // verification does.
        server.setPaid(true);
        // The verification carries no user id; the purchase's user comes from the reservation
        // matched by its payment sequence.
        MobillPurchase purchase = client.verifyReservedPurchase(ReservedVerificationParams.newBuilder()
                .setProductId("coins").setPaymentSequence(reservation.getPaymentSequence())
                .setPurchaseData(RECEIPT).setPurchaseSignature("sig").build());
        assertEquals(reservation.getPaymentSequence(), purchase.getPaymentSequence());
        assertEquals("user", purchase.getUserId());

        // Once marked VERIFY_COMPLETED, the purchase is listed as 1 consumable and is absent from
        // activated purchases, coins being CONSUMABLE.
        client.changePurchaseStatus(ChangeStatusParams.newBuilder()
                .setAccessToken(purchase.getAccessToken()).setPurchaseStatus("VERIFY_COMPLETED").build());
        List<MobillPurchase> consumable = client.queryConsumablePurchases("user");
        assertEquals(1, consumable.size());
        assertEquals("coins", consumable.get(0).getProductId());
        assertEquals(0, client.queryActivatedPurchases("user").size());

        // Consuming with its sequence and access token removes it from the consumable list.
        client.consumePurchase(ConsumptionParams.newBuilder()
                .setPaymentSequence(purchase.getPaymentSequence()).setAccessToken(purchase.getAccessToken()).build());
        assertEquals(0, client.queryConsumablePurchases("user").size());
    }

    @Test
    public void failedHeaderBecomesExceptionWithServerCodeOrTraceError() throws Exception {
        try {
            // none is not a server product, so the server's PRODUCT_NOT_FOUND code and message
            // come back inside the exception's result.
            client.reservePurchase(ReservationParams.newBuilder().setUserId("user").setProductId("none").build());
            fail();
        } catch (MobillException e) {
            assertEquals(PurchaseServer.PRODUCT_NOT_FOUND, e.getResult().getCode());
            assertEquals("Product not found.", e.getResult().getMessage());
        }

        try {
            // setPaid is never called in this test, so verification fails with NOT_PAID.
            client.verifyUnreservedPurchase(UnreservedVerificationParams.newBuilder()
                    .setProductId("coins").setUserId("user").setPurchaseData(RECEIPT).build());
            fail();
        } catch (MobillException e) {
            assertEquals(PurchaseServer.NOT_PAID, e.getResult().getCode());
            assertEquals("The store has no payment for this purchase.", e.getResult().getMessage());
        }
    }

    @Test
    public void unreadableBodyAndRefusedConnectionGetCodesOfTheirOwn() throws Exception {
        // A path under the running server returns a body the client cannot read as a result, so
        // the code is PARSING_ERROR rather than a network error.
        System.setProperty("pridalio.iap.url", server.getUrl() + "/elsewhere");
        try {
            client.queryProductDetails(true);
            fail();
        } catch (MobillException e) {
            assertEquals(MobillResult.PARSING_ERROR, e.getResult().getCode());
        }

        System.setProperty("pridalio.iap.url", server.getUrl());
        // With the server stopped the connection fails and the code is NETWORK_ERROR; tearDown
        // calls stop again afterwards.
        server.stop();
        try {
            client.queryProductDetails(true);
            fail();
        } catch (MobillException e) {
            assertEquals(MobillResult.NETWORK_ERROR, e.getResult().getCode());
        }
    }

    @Test
    public void asyncCallHandsItsResultToTheListener() throws Exception {
        // Two reservations run at once, and the latch waits for both listeners in whichever order
        // they finish.
        final CountDownLatch done = new CountDownLatch(2);
        final AtomicReference<MobillResult> failed = new AtomicReference<>();
        final AtomicReference<MobillReservation> reserved = new AtomicReference<>();
        // Unknown product: the listener gets a null reservation and the failing result.
        client.reservePurchaseAsync(ReservationParams.newBuilder().setUserId("user").setProductId("none").build(),
                new MobillClient.ReserveFinishedListener() {
                    @Override
                    public void onReserveFinished(MobillResult result, MobillReservation reservation) {
                        assertNull(reservation);
                        failed.set(result);
                        done.countDown();
                    }
                });
        // No price is given here, yet coins reserves with SUCCESS.
        client.reservePurchaseAsync(ReservationParams.newBuilder().setUserId("user").setProductId("coins").build(),
                new MobillClient.ReserveFinishedListener() {
                    @Override
                    public void onReserveFinished(MobillResult result, MobillReservation reservation) {
                        assertEquals(MobillResult.SUCCESS, result.getCode());
                        reserved.set(reservation);
                        done.countDown();
                    }
                });
        // Up to 10 seconds for both callbacks; the stored results are then checked on the test
        // thread.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(PurchaseServer.PRODUCT_NOT_FOUND, failed.get().getCode());
        assertEquals("coins", reserved.get().getProductId());
    }
}
