/*
 * Collects what ToastIap.initialize needs: a context, the app key, a store code and a service
 * zone, which defaults to ServiceZone.REAL. Builder writes into one configuration object created
 * with the context.
 */
package com.pridalio.android.iap;

import android.content.Context;

import androidx.annotation.NonNull;

import com.pridalio.android.ServiceZone;

/**
 * What {@link ToastIap} is initialized with.
 */
public class ToastIapConfiguration {

    private final Context context;
    /**
     * appKey and storeCode stay null until their setters are called, and initialize rejects any
     * store code except the Google one.
     */
    private String appKey;
    private String storeCode;
    private ServiceZone serviceZone = ServiceZone.REAL;

    private ToastIapConfiguration(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    public static Builder newBuilder(@NonNull Context context) {
        return new Builder(context);
    }

    @NonNull
    public Context getContext() {
        return context;
    }

    @NonNull
    public String getAppKey() {
        return appKey;
    }

    @NonNull
    public String getStoreCode() {
        return storeCode;
    }

    @NonNull
    public ServiceZone getServiceZone() {
        return serviceZone;
    }

    public static class Builder {
        private final ToastIapConfiguration configuration;

        private Builder(@NonNull Context context) {
            configuration = new ToastIapConfiguration(context);
        }

        public Builder setAppKey(@NonNull String appKey) {
            configuration.appKey = appKey;
            return this;
        }

        public Builder setStoreCode(@NonNull String storeCode) {
            configuration.storeCode = storeCode;
            return this;
        }

        public Builder setServiceZone(@NonNull ServiceZone serviceZone) {
            configuration.serviceZone = serviceZone;
            return this;
        }

        /**
         * The values are checked where they are used, when ToastIap is initialized.
         */
        public ToastIapConfiguration build() {
            // Returns the builder's single instance instead of a copy, so setters called after
            // build change configurations already handed out.
            return configuration;
        }
    }
}
