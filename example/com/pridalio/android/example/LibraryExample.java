package com.pridalio.android.example;

import com.pridalio.android.ServiceZone;
import com.pridalio.android.iap.mobill.MobillClient;
import com.pridalio.android.iap.mobill.MobillProductDetails;
import com.pridalio.android.iap.mobill.MobillPurchase;
import com.pridalio.android.iap.mobill.MobillReservation;
import com.pridalio.android.iap.mobill.MobillResult;
import com.pridalio.android.iap.mobill.ReservationParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.PurchaseServer;

/**
 * The library's example, run under Robolectric: mvn -q test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() throws Exception {
        PurchaseServer server = PurchaseServer.start("example-app-key")
                .addProduct("coins_100", "CONSUMABLE", "100 coins", true)
                .addProduct("premium", "AUTO_RENEWABLE", "Premium", true);
        System.setProperty("pridalio.iap.url", server.getUrl());
        try {
            runPurchaseServerClient();
        } finally {
            server.stop();
        }
    }

    private static void runPurchaseServerClient() throws Exception {
        MobillClient client = new MobillClient.Builder()
                .setAppKey("example-app-key")
                .setStoreCode("GG")
                .setPackageName("com.pridalio.example")
                .setServiceZone(ServiceZone.REAL)
                .build();

        for (MobillProductDetails product : client.queryProductDetails(true)) {
            System.out.println("product: " + product.toJsonString(0));
        }

        MobillReservation reservation = client.reservePurchase(ReservationParams.newBuilder()
                .setUserId("example-user").setProductId("coins_100")
                .setPrice(1.99f).setPriceCurrencyCode("USD").build());
        System.out.println("reservation: " + reservation.toJsonString(0));

        System.out.println("consumable purchases: " + client.queryConsumablePurchases("example-user").size());

        final CountDownLatch done = new CountDownLatch(1);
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
