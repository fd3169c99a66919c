package com.pridalio.android.iap.mobill;

import androidx.annotation.NonNull;

import com.pridalio.android.util.Validate;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Carries the parameters for a purchase status change request. Instances come only from Builder,
 * and both fields are non-empty once built.
 */
public class ChangeStatusParams {
    private String purchaseStatus;
    private String accessToken;

    /**
     * 구매하려는 상품의 상태. {@link PurchaseStatus} 어노테이션에 정의된 상태만 사용할 수 있습니다.
     */
    @NonNull
    public String getPurchaseStatus() {
        return purchaseStatus;
    }

    /**
     * 검증 대상이 되는 구매 내역의 {@linkplain MobillPurchase#getAccessToken() 엑세스 토큰}
     */
    @NonNull
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * 구매 상태 변경 파라미터의 빌더를 생성합니다.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * 구매 상태 변경 파라미터를 쉽게 생성할 수 있도록 만들어진 빌더 클래스입니다.
     * @see ChangeStatusParams
     */
    public static class Builder {
        /**
         * The builder returns this same instance from build(), so later setter calls on the
         * builder also change params that were already built.
         */
        private final ChangeStatusParams params = new ChangeStatusParams();

        private Builder() {
        }

        /**
         * 구매하려는 상품의 상태를 설정합니다.
         * {@link PurchaseStatus} 어노테이션에 정의된 상태로만 설정할 수 있습니다.
         */
        public Builder setPurchaseStatus(@NonNull String status) {
            // The value is not checked against PurchaseStatus, because the SOURCE-retention
            // annotation gives only lint checking; build() checks only that it is non-empty.
            params.purchaseStatus = status;
            return this;
        }

        /**
         * 검증 대상이 되는 구매 내역의 {@linkplain MobillPurchase#getAccessToken() 엑세스 토큰}을 설정합니다.
         */
        public Builder setAccessToken(@NonNull String accessToken) {
            params.accessToken = accessToken;
            return this;
        }

        /**
         * 구매 상태 변경 파라미터를 생성합니다.
         */
        public ChangeStatusParams build() {
            // Throws here if either field was never set or was set empty, so a built object never
            // holds null.
            Validate.notNullOrEmpty(params.purchaseStatus, "Purchase status cannot be null or empty.");
            Validate.notNullOrEmpty(params.accessToken, "Access token cannot be null or empty.");
            return params;
        }
    }

    /**
     * 구매 상품의 상태를 저장하기 위한 값입니다.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PurchaseStatus {
        /** 구매한 상품 정보를 가져오지 못한 경우 */
        String ITEM_FETCH_FAIL = "ITEM_FETCH_FAIL";
        /** 구매한 상품 정보를 가져오고 검증까지 끝난 경우 */
        String VERIFY_COMPLETED = "VERIFY_COMPLETED";
        /**
         * {@link #ITEM_FETCH_FAIL}, {@link #VERIFY_COMPLETED} 이외의 경우
         */
        String USER_CLOSE = "USER_CLOSE";
    }
}
