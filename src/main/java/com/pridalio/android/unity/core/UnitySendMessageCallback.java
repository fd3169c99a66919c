package com.pridalio.android.unity.core;

import androidx.annotation.NonNull;

import com.unity3d.player.UnityPlayer;

/**
 * Sends a message to a Unity object's method.
 */
public class UnitySendMessageCallback {

    /** The Unity receiver of the plug-in's own events, such as purchase updates. */
    private static final String PLUGIN_OBJECT_NAME = "ToastUnityPluginReceiver";
    /**
     * UnitySendMessage addresses the receiver by object and method name, so these must match the
     * Unity side exactly.
     */
    private static final String PLUGIN_METHOD_NAME = "OnNativeMessage";

    @NonNull
    private final String objectName;
    @NonNull
    private final String methodName;

    public UnitySendMessageCallback(@NonNull String objectName, @NonNull String methodName) {
        this.objectName = objectName;
        this.methodName = methodName;
    }

    @NonNull
    public static UnitySendMessageCallback toPluginReceiver() {
        return new UnitySendMessageCallback(PLUGIN_OBJECT_NAME, PLUGIN_METHOD_NAME);
    }

    public void onCallback(@NonNull String message) {
        // The message is the JSON text of a NativeMessage, passed to Unity as a single string
        // argument.
        UnityPlayer.UnitySendMessage(objectName, methodName, message);
    }
}
