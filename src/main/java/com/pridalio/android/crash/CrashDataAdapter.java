package com.pridalio.android.crash;

import androidx.annotation.Nullable;

/**
 * Supplied by the app: extra fields added to a crash log when the crash happens.
 */
public interface CrashDataAdapter {

    /**
     * A null result adds no fields. Entries become ordinary fields of the crash log.
     */
    @Nullable
    java.util.Map<String, Object> getExtras();
}
