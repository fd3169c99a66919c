/*
 * Tells a single listener when a ProxyBillingActivity is destroyed, by registering itself with
 * ActivityLifecycleTracker while a listener is set and ignoring every other lifecycle event.
 */
package com.pridalio.android.iap.google.billing;

import android.app.Activity;

import androidx.annotation.Nullable;

import com.android.billingclient.api.ProxyBillingActivity;
import com.pridalio.android.application.ActivityLifecycleTracker;

/**
 * Watch lifecycle of the {@link ProxyBillingActivity}.
 */
class ProxyActivityWatcher implements ActivityLifecycleTracker.ActivityLifecycleCallbacks {

    interface DestroyListener {

        void onProxyDestroyed();

    }

    @Nullable
    private DestroyListener listener;

    /**
     * A non-null listener registers the watcher with the tracker and null unregisters it, so
     * clearing the listener also stops lifecycle callbacks.
     */
    void setDestroyListener(@Nullable DestroyListener listener) {
        if (listener != null) {
            ActivityLifecycleTracker.registerActivityLifecycleCallbacks(this);
        } else {
            ActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(this);
        }
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Activity activity) {
        // nothing
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // nothing
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // nothing
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // nothing
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // nothing
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Exact class match, so a subclass of ProxyBillingActivity is not reported; the null check
        // covers a destroy arriving after the listener is cleared.
        if (activity.getClass().equals(ProxyBillingActivity.class)) {
            if (listener != null) {
                listener.onProxyDestroyed();
            }
        }
    }

}
