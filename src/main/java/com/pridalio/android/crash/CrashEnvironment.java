/*
 * Describes the app and device for crash data: the package name is read once from the Context at
 * construction, while model and OS values are read from Build on each call to toJson.
 */
package com.pridalio.android.crash;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app and device a crash happens on.
 */
public class CrashEnvironment {

    @NonNull
    private final String packageName;

    public CrashEnvironment(@NonNull Context context) {
        this.packageName = context.getPackageName();
    }

    @NonNull
    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("packageName", packageName)
                .put("model", Build.MODEL)
                .put("osVersion", Build.VERSION.RELEASE)
                .put("sdkInt", Build.VERSION.SDK_INT);
    }
}
