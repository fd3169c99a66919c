package com.pridalio.android.iap.google.logging;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.google.AccountInfo;
import com.pridalio.android.iap.google.BillingContext;

/**
 * Log reporter.
 */
public abstract class LogReporter {

    /**
     * Every reporter created here sends its logs through the audit logger built from the context
     * in the billing context.
     */
    public static LogReporter create(@NonNull BillingContext billingContext) {
        return new ToastLogReporter(billingContext);
    }

    /**
     * Logs with an error.
     *
     * @param task task name.
     * @param action action name.
     * @param message log message.
     * @param accountInfo user account information.
     * @param e IAP exception.
     */
    public abstract void log(@NonNull String task,
            @NonNull String action,
            @NonNull String message,
            @Nullable AccountInfo accountInfo,
            @NonNull IapException e);

    /**
     * Logs with an error.
     *
     * @param task task name.
     * @param action action name.
     * @param message log message.
     * @param accountInfo user account information.
     * @param e IAP exception.
     * @param logParams transaction information.
     */
    public abstract void log(@NonNull String task,
            @NonNull String action,
            @NonNull String message,
            @Nullable AccountInfo accountInfo,
            @NonNull IapException e,
            @Nullable LogParams logParams);

    /**
     * Logs with the information.
     *
     * @param task task name.
     * @param action action name.
     * @param message log message.
     * @param accountInfo user account information.
     */
    public abstract void log(@NonNull String task,
            @NonNull String action,
            @NonNull String message,
            @Nullable AccountInfo accountInfo);

    /**
     * Logs with the information.
     *
     * @param task task name.
     * @param action action name.
     * @param message log message.
     * @param accountInfo user account information.
     * @param info transaction information.
     */
    public abstract void log(@NonNull String task,
            @NonNull String action,
            @NonNull String message,
            @Nullable AccountInfo accountInfo,
            @Nullable LogParams info);

}
