/*
 * Gives callers the Google Play store's IapService through a static factory, so they hold only the
 * abstract type while the object they get is a GoogleBillingService.
 */
package com.pridalio.android.iap.google;

import android.content.Context;

import androidx.annotation.NonNull;

import com.pridalio.android.ServiceZone;
import com.pridalio.android.iap.IapService;

/**
 * The Google Play store's {@link IapService}.
 */
public abstract class GoogleIapService implements IapService {

    @NonNull
    public static GoogleIapService newService(@NonNull Context context, @NonNull String appKey,
                                              @NonNull IapService.PurchasesUpdatedListener listener,
                                              @NonNull ServiceZone serviceZone) {
        // Each call builds a new GoogleBillingService from the four arguments it is given.
        return new GoogleBillingService(context, appKey, listener, serviceZone);
    }
}
