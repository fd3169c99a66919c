package com.pridalio.android.iap;

/**
 * Results that the SDK reports on its own.
 */
public final class IapResults {

    /**
     * IapResult's fields are final, so these shared instances cannot change.
     */
    public static final IapResult SUCCESS = IapResult.newSuccess();

    public static final IapResult NULL_UPDATE_PURCHASES =
            new IapResult(IapExceptions.CODE_NULL_UPDATE_PURCHASES, "The store reported no purchases.", null);

    private IapResults() {
    }
}
