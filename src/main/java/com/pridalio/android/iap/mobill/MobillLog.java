/*
 * Debug logging hook whose only method ignores its tag and message.
 */
package com.pridalio.android.iap.mobill;

import androidx.annotation.NonNull;

public class MobillLog {
    private MobillLog() {
    }

    public static void d(@NonNull String tag, @NonNull String message) {
        // 로그를 출력하지 않습니다.
    }
}
