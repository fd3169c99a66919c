package com.pridalio.android.crash.ndk;

import android.content.Context;

import androidx.annotation.NonNull;

import com.pridalio.android.crash.CrashDataListener;
import com.pridalio.android.crash.CrashReporter;

/**
 * Native crash capture through the SDK's native library. The library is not part of this tree,
 * so loading it throws and LoggerService keeps the Java reporter only.
 */
public class NativeCrashReporter implements CrashReporter {

    private static final String LIBRARY_NAME = "pridalio-crash-ndk";

    @NonNull
    private final CrashDataListener listener;

    private NativeCrashReporter(@NonNull CrashDataListener listener) {
        this.listener = listener;
    }

    /**
     * @throws UnsatisfiedLinkError where the native library is absent
     */
    @NonNull
    public static CrashReporter newDefaultReporter(@NonNull Context context, @NonNull CrashDataListener listener) {
        // Throws before any reporter is built, so a caller that catches the error gets no reporter
        // at all.
        System.loadLibrary(LIBRARY_NAME);
        return new NativeCrashReporter(listener);
    }

    @Override
    public void start() {
        nativeStart(listener);
    }

    /**
     * Implemented in the native library. It is reachable only through instances, which exist only
     * after loading succeeded.
     */
    private static native void nativeStart(CrashDataListener listener);
}
