/*
 * Builds the URL for one product's details. The product id becomes a path segment after
 * sdk/v2.1/products, and the target query parameter is USE when used is true and ALL otherwise.
 */
package com.pridalio.android.iap.mobill;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.net.MalformedURLException;
import java.net.URL;

class ProductDetailsRequest extends MobillRequest {

    private static final String API_VERSION = "v2.1";

    private final URL url;

    ProductDetailsRequest(@NonNull URL baseUrl, @NonNull String appKey, @NonNull String prodId, boolean used) throws MalformedURLException {
        super(appKey);
        // appendPath encodes the id, so a slash stays inside one segment; for example, id "a/b"
        // with used false gives .../products/a%2Fb?target=ALL.
        Uri uri = Uri.parse(baseUrl.toString()).buildUpon()
                .appendPath("sdk").appendPath(API_VERSION).appendPath("products").appendPath(prodId)
                .appendQueryParameter("target", used ? "USE" : "ALL")
                .build();
        this.url = new URL(uri.toString());
    }

    @Override
    @NonNull
    public URL getUrl() {
        return url;
    }

}
