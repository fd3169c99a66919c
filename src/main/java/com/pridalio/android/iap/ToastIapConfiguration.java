package com.pridalio.android.iap;

import android.content.Context;

import androidx.annotation.NonNull;

import com.pridalio.android.ServiceZone;
import com.pridalio.android.util.Validate;

/**
 * What {@link ToastIap} is initialized with.
 */
public class ToastIapConfiguration {

    private final Context context;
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

        public ToastIapConfiguration build() {
            Validate.notNull(configuration.context, "Context cannot be null.");
            Validate.notNullOrEmpty(configuration.appKey, "App key cannot be null or empty.");
            Validate.notNullOrEmpty(configuration.storeCode, "Store code cannot be null or empty.");
            Validate.notNull(configuration.serviceZone, "Service zone cannot be null.");
            return configuration;
        }
    }
}
