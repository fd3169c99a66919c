/*
 * Fixed numeric result codes that the Unity plug-in puts in its own error answers, each read
 * through getCode; they run from 10001 to 10004.
 */
package com.pridalio.android.unity.core;

/**
 * The plug-in's own result codes.
 */
public enum CommonPluginResultCode {
    INVALID_PARAMETER(10001),
    INVALID_CALLBACK(10002),
    NOT_SUPPORTED_URI(10003),
    PLUGIN_INTERNAL_ERROR(10004);

    private final int code;

    CommonPluginResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
