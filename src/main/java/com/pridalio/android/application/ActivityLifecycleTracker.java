/*
 * Relays activity lifecycle events from an Application to a static list of SDK callbacks.
 * Callbacks can be registered at any time, before or after attach. Once attach has registered the
 * forwarder with an application, each event except saving instance state goes to every callback in
 * the list at that moment. The list and the attached application are static, shared by the whole
 * process.
 */
package com.pridalio.android.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the SDK's activity callbacks and forwards the Application's activity events to them once
 * attached to the Application.
 */
public final class ActivityLifecycleTracker {

    /**
     * Activity events that the SDK listens to.
     */
    public interface ActivityLifecycleCallbacks {

        void onActivityCreated(Activity activity);

        void onActivityStarted(Activity activity);

        void onActivityResumed(Activity activity);

        void onActivityPaused(Activity activity);

        void onActivityStopped(Activity activity);

        void onActivityDestroyed(Activity activity);
    }

    /**
     * A copy-on-write list, so a callback may register or unregister others while an event is
     * being forwarded without a ConcurrentModificationException; that event still goes to the list
     * as it was when the loop began. Duplicates are kept, so a callback added twice hears each
     * event twice.
     */
    private static final List<ActivityLifecycleCallbacks> callbacks = new CopyOnWriteArrayList<>();

    /**
     * Holds only the last attached application; the duplicate check in attach compares against it
     * alone.
     */
    private static Application attachedApplication;

    private ActivityLifecycleTracker() {
    }

    /**
     * Starts forwarding the application's activity events; attaching the same application twice
     * does nothing.
     */
    public static synchronized void attach(@NonNull Application application) {
        // Compared by identity; the same instance returns here so its events are not forwarded
        // twice.
        if (attachedApplication == application) {
            return;
        }
        attachedApplication = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
                // The Bundle is dropped; SDK callbacks receive only the activity.
                for (ActivityLifecycleCallbacks callback : callbacks) {
                    callback.onActivityCreated(activity);
                }
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                for (ActivityLifecycleCallbacks callback : callbacks) {
                    callback.onActivityStarted(activity);
                }
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                for (ActivityLifecycleCallbacks callback : callbacks) {
                    callback.onActivityResumed(activity);
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                for (ActivityLifecycleCallbacks callback : callbacks) {
                    callback.onActivityPaused(activity);
                }
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                for (ActivityLifecycleCallbacks callback : callbacks) {
                    callback.onActivityStopped(activity);
                }
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
                // not forwarded
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                for (ActivityLifecycleCallbacks callback : callbacks) {
                    callback.onActivityDestroyed(activity);
                }
            }
        });
    }

    public static void registerActivityLifecycleCallbacks(@NonNull ActivityLifecycleCallbacks callback) {
        callbacks.add(callback);
    }

    public static void unregisterActivityLifecycleCallbacks(@NonNull ActivityLifecycleCallbacks callback) {
        // Removes one occurrence, so a callback registered twice stays in the list once.
        callbacks.remove(callback);
    }
}
