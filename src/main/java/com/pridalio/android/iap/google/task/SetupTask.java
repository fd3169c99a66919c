/*
 * Starts billing setup, hands the caller's listener to the inherited startSetup and produces no
 * value. Both call and runTask end in runTask, so the UI-thread check applies whichever entry is
 * used.
 */
package com.pridalio.android.iap.google.task;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapService;
import com.pridalio.android.iap.google.AccountInfo;
import com.pridalio.android.iap.google.BillingContext;
import com.pridalio.android.iap.google.logging.LogReporter;
import com.pridalio.android.util.Validate;

class SetupTask extends GoogleTask<Void> {

    /**
     * Passed unchanged to startSetup; this task never invokes it itself.
     */
    @NonNull
    private final IapService.SetupFinishedListener listener;

    SetupTask(@NonNull final BillingContext context, @Nullable final AccountInfo registeredUser,
              @NonNull final IapService.SetupFinishedListener listener) {
        super(context, "SETUP", registeredUser);
        this.listener = listener;
    }

    @VisibleForTesting
    SetupTask(@NonNull final BillingContext context, @Nullable final AccountInfo registeredUser,
              @NonNull final LogReporter reporter, @NonNull final IapService.SetupFinishedListener listener) {
        super(context, "SETUP", registeredUser, reporter);
        this.listener = listener;
    }

    @Override
    @NonNull
    public Void call() throws IapException {
        return runTask();
    }

    @NonNull
    public Void runTask() throws IapException {
        // Setup must begin on the UI thread. Validate checks this before startSetup runs, so a
        // call from a worker thread never reaches setup.
        Validate.runningOnUiThread();
        startSetup(listener);
        // The task is typed Void, so null is the only possible return even though it is marked
        // NonNull.
        return null;
    }

}
