/*
 * Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer), the host program that
 * loads this plug-in; not rebuilt. It holds the activity the plug-in works in (set by the host, or
 * by a test or example doing the host's part) and prints and keeps each message sent to a Unity
 * object.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;

    private static final List<String[]> sentMessages = new ArrayList<>();

    /**
     * No object receives this here; Unity delivers to the named one.
     */
    public static void UnitySendMessage(String objectName, String methodName, String message) {
        System.out.println("[UnitySendMessage] " + objectName + "." + methodName + ": " + message);
        synchronized (sentMessages) {
            sentMessages.add(new String[]{objectName, methodName, message});
        }
    }

    /** The messages sent so far, each as {object, method, message}. */
    public static List<String[]> getSentMessages() {
        synchronized (sentMessages) {
            return new ArrayList<>(sentMessages);
        }
    }

    public static void clearSentMessages() {
        synchronized (sentMessages) {
            sentMessages.clear();
        }
    }
}
