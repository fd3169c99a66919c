package com.pridalio.android.logger;

import android.util.Log;

/**
 * The logger's own diagnostics, written to the device log.
 */
final class InternalLog {

    private InternalLog() {
    }

    /**
     * This writes only to the device log at warning level.
     */
    static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }
}
