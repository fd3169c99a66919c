/*
 * Checked exception that carries a MobillResult. Its message has the form "code:message", so code
 * 9 with a null message reads "9:null". The package-private constructors build the result from a
 * code, a message and an optional cause.
 */
package com.pridalio.android.iap.mobill;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class MobillException extends Exception {
    private static final long serialVersionUID = 3909623645210498193L;

    @NonNull
    private final MobillResult mResult;

    public MobillException(@NonNull MobillResult result) {
        super(result.getCode() + ":" + result.getMessage(), result.getCause());
        mResult = result;
    }

    MobillException(int resultCode, @Nullable String resultMessage, @Nullable Throwable cause) {
        this(new MobillResult(resultCode, resultMessage, cause));
    }

    MobillException(int resultCode, @Nullable String resultMessage) {
        this(resultCode, resultMessage, null);
    }

    @NonNull
    public MobillResult getResult() {
        return mResult;
    }
}
