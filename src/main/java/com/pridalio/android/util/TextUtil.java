/*
 * Null-tolerant string helpers: isEmpty treats null and the zero-length string alike, and
 * emptyStringIfNull swaps null for the empty string.
 */
package com.pridalio.android.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class TextUtil {

    private TextUtil() {
    }

    public static boolean isEmpty(@Nullable String s) {
        return s == null || s.length() == 0;
    }

    @NonNull
    public static String emptyStringIfNull(@Nullable String s) {
        return s == null ? "" : s;
    }
}
