package com.pridalio.android.iap.mobill;

import androidx.annotation.NonNull;

import com.pridalio.android.util.Validate;

/**
 * Carries the parameters for a consume request. Both fields are non-empty after build().
 */
public class ConsumptionParams {
    private String paymentSequence;
    private String accessToken;

    private ConsumptionParams() {
    }

    /** 소비하려는 구매 내역의 {@linkplain MobillPurchase#getPaymentSequence() 결제 순번} */
    @NonNull
    public String getPaymentSequence() {
        return paymentSequence;
    }

    /** 소비하려는 구매 내역의 {@linkplain MobillPurchase#getAccessToken() 엑세스 토큰} */
    @NonNull
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * 구매 소비 파라미터의 빌더를 생성합니다.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * 구매 소비 파라미터를 쉽게 생성할 수 있도록 만들어진 빌더 클래스입니다.
     * @see ConsumptionParams
     */
    public static class Builder {
        /**
         * The builder always returns this single instance, so setters called after build() change
         * the returned object.
         */
        private final ConsumptionParams params = new ConsumptionParams();

        private Builder() {
        }

        /**
         * 소비하려는 구매 내역의 {@linkplain MobillPurchase#getPaymentSequence() 결제 순번}을 설정합니다.
         */
        public Builder setPaymentSequence(@NonNull String paymentSequence) {
            params.paymentSequence = paymentSequence;
            return this;
        }

        /**
         * 소비하려는 구매 내역의 {@linkplain MobillPurchase#getAccessToken() 엑세스 토큰}을 설정합니다.
         */
        public Builder setAccessToken(@NonNull String accessToken) {
            params.accessToken = accessToken;
            return this;
        }

        /**
         * 구매 소비 파라미터를 생성합니다.
         */
        public ConsumptionParams build() {
            // The payment sequence and access token must both be non-empty, or build() throws.
            Validate.notNullOrEmpty(params.paymentSequence, "Payment sequence cannot be null or empty.");
            Validate.notNullOrEmpty(params.accessToken, "Access token cannot be null or empty.");
            return params;
        }
    }
}
