/*
 * Estimates the billing library version of a BillingClient by reading boolean fields of
 * BillingClientImpl through reflection. Reflection errors are not caught here and pass to the
 * caller of detectVersion.
 */
package com.pridalio.android.iap.google.billing;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.pridalio.android.util.Reflect;

import java.lang.reflect.Field;

/**
 * Billing client version detector.
 */
final class BillingClientVersion {

    // Obfuscated boolean fields of BillingClientImpl, read by reflection.
    private static final String BILLING_CLIENT_IMPL_CLASS = "com.android.billingclient.api.BillingClientImpl";
    /**
     * Field names are matched exactly against BillingClientImpl; each constant pairs one name with
     * the version number detectVersion returns for it.
     */
    private static final String VERSION_3_FIELD = "zzk";
    private static final String VERSION_5_FIELD = "zzl";
    private static final String VERSION_6_FIELD = "zzm";
    private static final String VERSION_8_FIELD = "zzn";
    private static final String VERSION_9_FIELD = "zzo";
    private static final String VERSION_10_FIELD = "zzp";

    private BillingClientVersion() {
        // nothing
    }

    /**
     * Probes run newest first, so the first field found sets the result. A client with only
     * VERSION_6_FIELD gives 6, and one with none gives 0.
     */
    static int detectVersion(@NonNull BillingClient billingClient) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        // A true probe ends the search, so a client where both the 10 and 6 fields read true
        // reports 10; a probe that reads false falls through to the next older one.
        if (hasVersion10Field(billingClient)) {
            return 10;
        }
        if (hasVersion9Field(billingClient)) {
            return 9;
        }
        if (hasVersion8Field(billingClient)) {
            return 8;
        }
        if (hasVersion6Field(billingClient)) {
            return 6;
        }
        if (hasVersion5Field(billingClient)) {
            return 5;
        }
        if (hasVersion3Field(billingClient)) {
            return 3;
        }
        return 0;
    }

    /**
     * Each probe helper only forwards its field name; adding a version means a new constant,
     * helper and branch placed by age in detectVersion.
     */
    private static boolean hasVersion3Field(@NonNull BillingClient billingClient) throws IllegalAccessException, NoSuchFieldException, ClassNotFoundException {
        return hasBooleanField(billingClient, VERSION_3_FIELD);
    }

    private static boolean hasVersion5Field(@NonNull BillingClient billingClient) throws IllegalAccessException, NoSuchFieldException, ClassNotFoundException {
        return hasBooleanField(billingClient, VERSION_5_FIELD);
    }

    private static boolean hasVersion6Field(@NonNull BillingClient billingClient) throws IllegalAccessException, NoSuchFieldException, ClassNotFoundException {
        return hasBooleanField(billingClient, VERSION_6_FIELD);
    }

    private static boolean hasVersion8Field(@NonNull BillingClient billingClient) throws IllegalAccessException, NoSuchFieldException, ClassNotFoundException {
        return hasBooleanField(billingClient, VERSION_8_FIELD);
    }

    private static boolean hasVersion9Field(@NonNull BillingClient billingClient) throws IllegalAccessException, NoSuchFieldException, ClassNotFoundException {
        return hasBooleanField(billingClient, VERSION_9_FIELD);
    }

    private static boolean hasVersion10Field(@NonNull BillingClient billingClient) throws IllegalAccessException, NoSuchFieldException, ClassNotFoundException {
        return hasBooleanField(billingClient, VERSION_10_FIELD);
    }

    /**
     * Returns the field's boolean value on the given instance rather than only checking that it
     * exists, so a field that is present but false leads to the next probe. The class is looked up
     * by name again on every probe.
     */
    private static boolean hasBooleanField(@NonNull Object instance, @NonNull String field) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        Class<?> klass = Reflect.getClass(BILLING_CLIENT_IMPL_CLASS);
        Field probe = Reflect.getField(klass, field);
        return Reflect.getBoolean(instance, probe);
    }

}
