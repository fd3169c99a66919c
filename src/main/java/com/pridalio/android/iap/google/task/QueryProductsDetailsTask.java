/*
 * Matches the products defined for the app against the store's SKU details and splits them into
 * valid details and invalid products. runTask fetches the product list and asks the store for
 * details once per supported product type. It collects every returned SkuDetails into one map
 * keyed by SKU, then sorts each product into one of two lists. The result pair holds the details
 * first and the invalid products second, and both lists are reported together as one event.
 */
package com.pridalio.android.iap.google.task;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.android.billingclient.api.SkuDetails;
import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapLog;
import com.pridalio.android.iap.IapProduct;
import com.pridalio.android.iap.IapProductDetails;
import com.pridalio.android.iap.google.AccountInfo;
import com.pridalio.android.iap.google.BillingContext;
import com.pridalio.android.iap.google.helper.ProductHelper;
import com.pridalio.android.iap.google.logging.LogParams;
import com.pridalio.android.iap.google.logging.LogReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class QueryProductsDetailsTask extends GoogleTask<Pair<List<IapProductDetails>, List<IapProduct>>> {

    private static final String TAG = "QueryProductsDetailsTask";

    @Override
    @NonNull
    @WorkerThread
    public Pair<List<IapProductDetails>, List<IapProduct>> call() throws IapException {
        return runTask();
    }

    QueryProductsDetailsTask(@NonNull final BillingContext billingContext,
                             @Nullable final AccountInfo registeredUser) {
        super(billingContext, "QUERY_PRODUCTS", registeredUser);
    }

    @VisibleForTesting
    QueryProductsDetailsTask(@NonNull final BillingContext billingContext,
                             @Nullable final AccountInfo registeredUser,
                             @NonNull final LogReporter logReporter) {
        super(billingContext, "QUERY_PRODUCTS", registeredUser, logReporter);
    }

    @WorkerThread
    @NonNull
    public Pair<List<IapProductDetails>, List<IapProduct>> runTask() throws IapException {
        IapLog.d(TAG, "Execute the products details query task.");

        final List<IapProduct> iapProductList = queryProducts();
        final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();

        // Every supported type is queried with the full id list, so each product id is requested
        // under each type; two supported types mean two store queries.
        final String[] supportedTypes = getSupportedProductTypes();
        for (final String productType : supportedTypes) {
            final String skuProductType = ProductHelper.toStoreProductType(productType);

            final List<String> productIdList = new ArrayList<>();
            for (final IapProduct iapProduct : iapProductList) {
                productIdList.add(iapProduct.getProductId());
            }

            final List<SkuDetails> skuDetailsList
                    = queryProductDetailsList(skuProductType, productIdList);

            for (final SkuDetails skuDetails : skuDetailsList) {
                // If the same SKU comes back under more than one type, the entry from the later
                // type replaces the earlier one.
                skuDetailsMap.put(skuDetails.getSku(), skuDetails);
            }
        }

        final List<IapProductDetails> productDetailsList = new ArrayList<>();
        final List<IapProduct> invalidProductList = new ArrayList<>();

        for (final IapProduct iapProduct : iapProductList) {
            final SkuDetails skuDetails = skuDetailsMap.get(iapProduct.getProductId());
            // A product is invalid when the store returned no details for it, its type is not
            // supported, or it is not activated. For example, an activated product of a supported
            // type whose id the store did not return still ends up in the invalid list.
            if (skuDetails == null
                    || !isProductTypeSupported(iapProduct.getProductType())
                    || !iapProduct.isActivated()) {
                invalidProductList.add(iapProduct);
            } else {
                productDetailsList.add(toProductDetails(iapProduct, skuDetails));
            }
        }

        // Reported even when both lists are empty; the event message then says "(0 products)".
        reportProductDetails(productDetailsList, invalidProductList);

        return new Pair<>(productDetailsList, invalidProductList);
    }

    private void reportProductDetails(@NonNull final List<IapProductDetails> productDetailsList,
                                      @NonNull final List<IapProduct> invalidProductList) {
        IapLog.d(TAG, "Product details query was successful." +
                "\nproductDetailsList: " + productDetailsList +
                "\ninvalidProductList: " + invalidProductList);

        final LogParams params = LogParams.builder()
                .productDetails(productDetailsList).invalidProducts(invalidProductList).build();
        reportEvent("QUERY_PRODUCTS_DETAILS",
                "Products details query was successful(" + productDetailsList.size() + " products).",
                params);
    }
}
