/*
 * Stand-in for the Google Play Billing Library's client (com.android.billingclient.api), which no
 * registry here serves: a plain store on this process, not a billing service.
 *
 * It answers unpaid: launchBillingFlow reports USER_CANCELED with no purchase, and queryPurchases
 * lists only what a test's own call added. SKU details come from the catalogue that its caller
 * gives with setCatalogue. Results reach the listeners on the main thread, as the library's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClientImpl extends BillingClient {

    // Fields that the SDK probes by reflection to tell the library's version.
    private boolean zzk = true;
    private boolean zzl;
    private boolean zzm;
    private boolean zzn;
    private boolean zzo;
    private boolean zzp;

    /**
     * These stores are static, so every client shares them and they outlast each client until
     * reset, whereas the library's purchases are kept by Google Play.
     */
    private static final Map<String, SkuDetails> catalogue = new ConcurrentHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static volatile int setupResponseCode = BillingResponseCode.OK;
    private static volatile boolean paid;

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;

    BillingClientImpl(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Test and example control: the store's product listings. */
    public static void setCatalogue(List<SkuDetails> skuDetailsList) {
        catalogue.clear();
        for (SkuDetails skuDetails : skuDetailsList) {
            catalogue.put(skuDetails.getSku(), skuDetails);
        }
    }

    /** Test control: the response code of the connections started from now on. */
    public static void setSetupResponseCode(int responseCode) {
        setupResponseCode = responseCode;
    }

    /** Test control: whether the purchase flows launched from now on are paid. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /** Test control: a purchase that the user already owns. */
    public static void addPurchase(Purchase purchase) {
        synchronized (owned) {
            owned.add(purchase);
        }
    }

    /** Test control: the purchases owned and not consumed. */
    public static List<Purchase> getOwnedPurchases() {
        synchronized (owned) {
            return new ArrayList<>(owned);
        }
    }

    /** Test control: an empty store. */
    public static void reset() {
        catalogue.clear();
        synchronized (owned) {
            owned.clear();
        }
        setupResponseCode = BillingResponseCode.OK;
        paid = false;
    }

    @Override
    public void startConnection(final BillingClientStateListener stateListener) {
        final int code = setupResponseCode;
        connected = code == BillingResponseCode.OK;
        // onBillingServiceDisconnected is never called here, while the library calls it when the
        // billing service connection drops.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(result(code, code == BillingResponseCode.OK ? "" : "Setup failed."));
            }
        });
    }

    @Override
    public void endConnection() {
        connected = false;
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected.");
        }
        final BillingResult flowResult;
        final List<Purchase> purchases;
        if (paid) {
            // No purchase screen is shown; the library starts its flow on the given activity,
            // while here the activity only gives its package name for the purchase JSON.
            Purchase purchase = newPurchase(activity.getPackageName(), params);
            addPurchase(purchase);
            flowResult = result(BillingResponseCode.OK, "");
            purchases = new ArrayList<>();
            purchases.add(purchase);
        } else {
            flowResult = result(BillingResponseCode.USER_CANCELED, "The purchase was not paid.");
            purchases = null;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(flowResult, purchases);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    private static Purchase newPurchase(String packageName, BillingFlowParams params) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", packageName)
                    .put("productId", params.getSkuDetails().getSku())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("acknowledged", false)
                    .putOpt("obfuscatedAccountId", params.getObfuscatedAccountId())
                    .putOpt("obfuscatedProfileId", params.getObfuscatedProfileId());
            // The signature is a fixed string, where the library returns one signed by Google
            // Play.
            return new Purchase(json.toString(), "stand-in-signature");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            SkuDetails skuDetails = catalogue.get(sku);
            if (skuDetails != null && skuDetails.getType().equals(params.getSkuType())) {
                found.add(skuDetails);
            }
        }
        final int code = connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(result(code, ""), code == BillingResponseCode.OK ? found : null);
            }
        });
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!connected) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected."), null);
        }
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : getOwnedPurchases()) {
            SkuDetails skuDetails = catalogue.get(purchase.getSku());
            // A purchase whose SKU is missing from the catalogue counts as in-app here, while the
            // library gets each purchase's type from Google Play.
            String type = skuDetails != null ? skuDetails.getType() : SkuType.INAPP;
            if (type.equals(skuType)) {
                found.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), found);
    }

    @Override
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        final Purchase purchase = connected ? findOwned(params.getPurchaseToken()) : null;
        if (purchase != null) {
            synchronized (owned) {
                owned.remove(purchase);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(ownedResult(purchase), params.getPurchaseToken());
            }
        });
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        final Purchase purchase = connected ? findOwned(params.getPurchaseToken()) : null;
        if (purchase != null) {
            try {
                JSONObject json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true);
                synchronized (owned) {
                    owned.set(owned.indexOf(purchase), new Purchase(json.toString(), purchase.getSignature()));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(ownedResult(purchase));
            }
        });
    }

    private static Purchase findOwned(String purchaseToken) {
        for (Purchase purchase : getOwnedPurchases()) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    private BillingResult ownedResult(Purchase purchase) {
        if (!connected) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected.");
        }
        return purchase != null
                ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "The purchase is not owned.");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }
}
