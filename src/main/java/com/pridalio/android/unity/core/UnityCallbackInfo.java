package com.pridalio.android.unity.core;

import androidx.annotation.NonNull;

/**
 * The Unity object and method that a request's later answer goes to.
 */
public class UnityCallbackInfo {

    @NonNull
    private final String objectName;
    @NonNull
    private final String methodName;

    /**
     * Made by ToastUnityRequest.parse when the request's callback has both names.
     */
    UnityCallbackInfo(@NonNull String objectName, @NonNull String methodName) {
        this.objectName = objectName;
        this.methodName = methodName;
    }

    @NonNull
    public String getObjectName() {
        return objectName;
    }

    @NonNull
    public String getMethodName() {
        return methodName;
    }
}
