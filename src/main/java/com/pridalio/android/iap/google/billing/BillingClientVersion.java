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
    private static final String PROBE_FIELD_1 = "zzk";
    private static final String PROBE_FIELD_2 = "zzl";
    private static final String PROBE_FIELD_3 = "zzm";
    private static final String PROBE_FIELD_4 = "zzn";
    private static final String PROBE_FIELD_5 = "zzo";
    private static final String PROBE_FIELD_6 = "zzp";

    private BillingClientVersion() {
        // nothing
    }

    /**
     * Probes run newest first, so the first field found sets the result. A client with only
     * PROBE_FIELD_3 gives 6, and one with none gives 0.
     */
    static int detectVersion(@NonNull BillingClient billingClient) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        if (hasProbeField6(billingClient)) {
            return 10;
        }
        if (hasProbeField5(billingClient)) {
            return 9;
        }
        if (hasProbeField4(billingClient)) {
            return 8;
        }
        if (hasProbeField3(billingClient)) {
            return 6;
        }
        if (hasProbeField2(billingClient)) {
            return 5;
        }
        if (hasProbeField1(billingClient)) {
            return 3;
        }
        return 0;
    }

    private static boolean hasProbeField1(@NonNull BillingClient billingClient) throws IllegalAccessException, NoSuchFieldException, ClassNotFoundException {
        return hasBooleanField(billingClient, PROBE_FIELD_1);
    }

    private static boolean hasProbeField2(@NonNull BillingClient billingClient) throws IllegalAccessException, NoSuchFieldException, ClassNotFoundException {
        return hasBooleanField(billingClient, PROBE_FIELD_2);
    }

    private static boolean hasProbeField3(@NonNull BillingClient billingClient) throws IllegalAccessException, NoSuchFieldException, ClassNotFoundException {
        return hasBooleanField(billingClient, PROBE_FIELD_3);
    }

    private static boolean hasProbeField4(@NonNull BillingClient billingClient) throws IllegalAccessException, NoSuchFieldException, ClassNotFoundException {
        return hasBooleanField(billingClient, PROBE_FIELD_4);
    }

    private static boolean hasProbeField5(@NonNull BillingClient billingClient) throws IllegalAccessException, NoSuchFieldException, ClassNotFoundException {
        return hasBooleanField(billingClient, PROBE_FIELD_5);
    }

    private static boolean hasProbeField6(@NonNull BillingClient billingClient) throws IllegalAccessException, NoSuchFieldException, ClassNotFoundException {
        return hasBooleanField(billingClient, PROBE_FIELD_6);
    }

    /**
     * Each call looks up the impl class and field again and reads the boolean value from the given
     * instance.
     */
    private static boolean hasBooleanField(@NonNull Object instance, @NonNull String field) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        Class<?> klass = Reflect.getClass(BILLING_CLIENT_IMPL_CLASS);
        Field probe = Reflect.getField(klass, field);
        // The probe is true only when the field holds true; a field that exists but is false
        // counts as absent.
        return Reflect.getBoolean(instance, probe);
    }

}
