package com.pridalio.android.unity.core;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.unity.core.uri.ToastUnityUri;
import com.unity3d.player.UnityPlayer;

/**
 * A plug-in action that answers the requests of its URI.
 */
public abstract class UnityAction {

    /**
     * Volatile so a callback thread calling getTransactionId sees the request most recently set by
     * run.
     */
    @Nullable
    private volatile ToastUnityRequest request;

    protected abstract ToastUnityUri getUri();

    @NonNull
    protected abstract NativeMessage action(@NonNull ToastUnityRequest request);

    @NonNull
    NativeMessage run(@NonNull ToastUnityRequest request) {
        // Stored before the action runs so it and its later callbacks can read the transaction id;
        // one instance serves every request of its URI, so each run replaces it.
        this.request = request;
        return action(request);
    }

    /** The activity Unity runs in, or null. */
    @Nullable
    protected Activity getUnityActivity() {
        // Read from UnityPlayer's static field on each call.
        return UnityPlayer.currentActivity;
    }

    /** The transaction id of the request the action runs. */
    @Nullable
    protected String getTransactionId() {
        ToastUnityRequest current = request;
        return current != null ? current.getTransactionId() : null;
    }
}
