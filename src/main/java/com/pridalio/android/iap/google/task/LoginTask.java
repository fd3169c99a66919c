/*
 * Runs at login to reprocess every outstanding purchase for the registered user through the
 * inherited reprocessAll, then returns null. Any IapException from reprocessAll reaches the caller
 * of call or runTask unchanged.
 */
package com.pridalio.android.iap.google.task;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapLog;
import com.pridalio.android.iap.google.AccountInfo;
import com.pridalio.android.iap.google.BillingContext;
import com.pridalio.android.iap.google.logging.LogReporter;

class LoginTask extends ReprocessTask<Void> {

    @Override
    @NonNull
    @WorkerThread
    public Void call() throws IapException {
        return runTask();
    }

    LoginTask(@NonNull final BillingContext billingContext,
              @Nullable final AccountInfo registeredUser) {
        super(billingContext, "LOGIN", registeredUser);
    }

    /**
     * Test constructor that takes the log reporter as a parameter; the task name stays the same.
     */
    @VisibleForTesting
    LoginTask(@NonNull final BillingContext billingContext,
              @Nullable final AccountInfo registeredUser,
              @NonNull final LogReporter logReporter) {
        super(billingContext, "LOGIN", registeredUser, logReporter);
    }

    @WorkerThread
    @NonNull
    public Void runTask() throws IapException {
        IapLog.d(TAG, "Execute the login task.");
        reprocessAll();
        return null;
    }
}
