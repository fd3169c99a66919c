package com.pridalio.android.iap.mobill;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.pridalio.android.ServiceZone;
import com.pridalio.android.util.Validate;

import java.util.List;

public interface MobillClient {
    /**
     * 등록된 상품의 정보를 요청합니다.
     *
     * <p>요청이 성공하면 {@link ProductDetailsResponseListener#onProductDetailsResponse(MobillResult, List)}
     * 메소드의 첫번째 파라미터에 성공 결과가 포함되어 오며,
     * 두번째 {@code productDetailsList} 파라미터에도 상품 정보 목록이 포함되어 옵니다.</p>
     *
     * <p>반면 오류가 발생하게 되면 첫번째 파라미터에 실패 결과가 포함되어 오며,
     * 두번째 {@code productDetailsList} 파라미터에는 {@code null} 값이 포함되어 옵니다.</p>
     *
     * @param listener 정보 요청 결과가 전달되는 리스너
     * @param isRealServer 실서버 정보를 가져오려면 {@code true} 를, 테스트서버 정보를 가져오려면 {@code false} 값을 설정
     */
    void queryProductDetailsAsync(@NonNull ProductDetailsResponseListener listener,
            boolean isRealServer);

    /**
     * 등록된 상품의 정보를 요청합니다.
     *
     * <p>항상 <b>컨넥션 스레드(Connection Thread)</b>에서 호출해야 합니다.</p>
     *
     * <p>요청이 성공하면 상품 정보 목록이 반환됩니다.</p>
     *
     * <p>반면 오류가 발생하게 되면 실패 결과가 포함된 {@code MobillException} 오류가 발생합니다.</p>
     *
     * @param isRealServer 실서버 정보를 가져오려면 {@code true} 를, 테스트서버 정보를 가져오려면 {@code false} 값을 설정
     * @return 상품 정보가 담긴 목록
     * @throws MobillException 서버와 통신 시 문제가 발생한 경우
     */
    @WorkerThread
    @NonNull
    List<MobillProductDetails> queryProductDetails(boolean isRealServer) throws MobillException;

    /**
     * 구매한 내역 중 '소비'되지 않은 구매 내역을 불러온다.
     *
     * <p>요청이 성공하면 {@link PurchasesResponseListener#onPurchasesResponse(MobillResult, List)}
     * 메소드의 첫번째 파라미터에 성공 결과가 포함되어 오며,
     * 두번째 {@code purchases} 파라미터에도 구매 내역이 포함되어 옵니다.</p>
     *
     * <p>반면 오류가 발생하게 되면 첫번째 파라미터에 실패 결과가 포함되어 오며
     * 두번째 {@code purchases} 파라미터에는 {@code null} 값이 포함되어 옵니다.</p>
     *
     * @param userId 구매 내역을 요청할 유저 아이디
     * @param listener 정보 요청 결과가 전달되는 리스너
     */
    void queryConsumablePurchasesAsync(@NonNull String userId, @NonNull PurchasesResponseListener listener);

    /**
     * 구매한 내역 중 '소비'되지 않은 구매 내역을 불러온다.
     *
     * <p>항상 <b>컨넥션 스레드(Connection Thread)</b>에서 호출해야 합니다.</p>
     *
     * @param userId 구매 내역을 요청할 유저 아이디
     * @return 소비되지 않은 구매 내역이 담긴 목록
     * @throws MobillException 서버와 통신 시 문제가 발생한 경우
     */
    @WorkerThread
    @NonNull
    List<MobillPurchase> queryConsumablePurchases(@NonNull String userId) throws MobillException;

    /**
     * 활성화된 구매 내역을 불러온다.
     *
     * <p>요청이 성공하면 {@link PurchasesResponseListener#onPurchasesResponse(MobillResult, List)}
     * 메소드의 첫번째 파라미터에 성공 결과가 포함되어 오며,
     * 두번째 {@code purchases} 파라미터에도 구매 내역이 포함되어 옵니다.</p>
     *
     * <p>반면 오류가 발생하게 되면 첫번째 파라미터에 실패 결과가 포함되어 오며
     * 두번째 {@code purchases} 파라미터에는 {@code null} 값이 포함되어 옵니다.</p>
     *
     * @param userId 구매 내역을 요청할 유저 아이디
     * @param listener 정보 요청 결과가 전달되는 리스너
     */
    void queryActivatedPurchasesAsync(@NonNull String userId, @NonNull PurchasesResponseListener listener);

    /**
     * 활성화된 구매 내역을 불러온다.
     *
     * <p>항상 <b>컨넥션 스레드(Connection Thread)</b>에서 호출해야 합니다.</p>
     *
     * @param userId 구매 내역을 요청할 유저 아이디
     * @return 활성화된 구매 내역이 담긴 목록
     * @throws MobillException 서버와 통신 시 문제가 발생한 경우
     */
    @WorkerThread
    @NonNull
    List<MobillPurchase> queryActivatedPurchases(@NonNull String userId) throws MobillException;

    /**
     * 상품을 예약한다.
     *
     * <p>예약 요청이 성공하면 {@link ReserveFinishedListener#onReserveFinished(MobillResult, MobillReservation)}
     * 메소드의 첫번째 파라미터에 성공 결과가 포함되어 오며,
     * 두번째 {@code reservation} 파라미터에는 예약 정보가 포함되어 옵니다.</p>
     *
     * <p>반면 오류가 발생하게 되면 실패 결과가 포함되어 오며
     * 두번째 {@code reservation} 파라미터에는 {@code null} 값이 포함되어 옵니다.</p>
     *
     * @param params 예약 요청 파라미터
     * @param listener 예약 요청 결과가 전달되는 리스너
     */
    void reservePurchaseAsync(@NonNull ReservationParams params, @NonNull ReserveFinishedListener listener);

    /**
     * 상품을 예약한다.
     *
     * <p>항상 <b>컨넥션 스레드(Connection Thread)</b>에서 호출해야 합니다.</p>
     *
     * <p>예약 요청이 성공하면 예약 정보가 반환됩니다.</p>
     *
     * <p>반면 오류가 발생하게 되면 실패 결과가 포함된 {@code MobillException} 오류가 발생합니다.</p>
     *
     * @param params 예약 요청 파라미터
     * @return 예약 정보가 담긴 클라스
     * @throws MobillException 서버와 통신 시 문제가 발생한 경우
     */
    @WorkerThread
    @NonNull
    MobillReservation reservePurchase(@NonNull ReservationParams params) throws MobillException;

    /**
     * 예약된 상품 구매를 처리하고 처리 결과를 반환한다.
     *
     * <p>요청이 성공하면 {@link VerifyResponseListener#onVerifyResponse(MobillResult, MobillPurchase)}
     * 메소드의 첫번째 파라미터에 성공 결과가 포함되어 오며,
     * 두번째 {@code purchase} 파라미터에도 구매 내역 정보가 포함되어 옵니다.</p>
     *
     * <p>반면 오류가 발생하게 되면 첫번째 파라미터에 실패 결과가 포함되어 오며
     * 두번째 {@code purchase} 파라미터에는 {@code null} 값이 포함되어 옵니다.</p>
     *
     * @param params 검증 요청 파라미터
     * @param listener 검증 요청 결과가 전달되는 리스너
     */
    void verifyReservedPurchaseAsync(@NonNull ReservedVerificationParams params,
            @NonNull VerifyResponseListener listener);

    /**
     * 예약된 상품 구매를 처리하고 처리 결과를 반환한다.
     *
     * <p>항상 <b>컨넥션 스레드(Connection Thread)</b>에서 호출해야 합니다.</p>
     *
     * <p>요청이 성공하면 구매 내역 정보가 반환됩니다.</p>
     *
     * <p>반면 오류가 발생하게 되면 실패 결과가 포함된 {@code MobillException} 오류가 발생합니다.</p>
     *
     * @param params 검증 요청 파라미터
     * @return 구매 내역 정보가 담긴 클라스
     * @throws MobillException 서버와 통신 시 문제가 발생한 경우
     */
    @WorkerThread
    @NonNull
    MobillPurchase verifyReservedPurchase(@NonNull ReservedVerificationParams params)
            throws MobillException;

    /**
     * 예약과정을 거치지 않은 상품 구매를 처리하고 처리 결과를 반환한다.
     *
     * <p>요청이 성공하면 {@link VerifyResponseListener#onVerifyResponse(MobillResult, MobillPurchase)}
     * 메소드의 첫번째 파라미터에 성공 결과가 포함되어 오며,
     * 두번째 {@code purchase} 파라미터에도 구매 내역 정보가 포함되어 옵니다.</p>
     *
     * <p>반면 오류가 발생하게 되면 첫번째 파라미터에 실패 결과가 포함되어 오며
     * 두번째 {@code purchase} 파라미터에는 {@code null} 값이 포함되어 옵니다.</p>
     *
     * @param params 검증 요청 파라미터
     * @param listener 검증 요청 결과가 전달되는 리스너
     */
    void verifyUnreservedPurchaseAsync(@NonNull UnreservedVerificationParams params,
            @NonNull VerifyResponseListener listener);

    /**
     * 예약과정을 거치지 않은 상품 구매를 처리하고 처리 결과를 반환한다.
     *
     * <p>항상 <b>컨넥션 스레드(Connection Thread)</b>에서 호출해야 합니다.</p>
     *
     * <p>요청이 성공하면 구매 내역 정보가 반환됩니다.</p>
     *
     * <p>반면 오류가 발생하게 되면 실패 결과가 포함된 {@code MobillException} 오류가 발생합니다.</p>
     *
     * @param params 검증 요청 파라미터
     * @return 구매 내역 정보가 담긴 클라스
     * @throws MobillException 서버와 통신 시 문제가 발생한 경우
     */
    @WorkerThread
    @NonNull
    MobillPurchase verifyUnreservedPurchase(@NonNull UnreservedVerificationParams params)
            throws MobillException;

    /**
     * 구매 상태를 변경한다.
     *
     * @param params 상태 변경 요청 파라미터
     * @param listener 요청 결과가 전달되는 리스너
     */
    void changePurchaseStatusAsync(@NonNull ChangeStatusParams params,
            @NonNull ChangeStatusFinishedListener listener);

    /**
     * 구매 상태를 변경한다.
     *
     * <p>항상 <b>컨넥션 스레드(Connection Thread)</b>에서 호출해야 합니다.</p>
     *
     * <p>오류가 발생하게 되면 실패 결과가 포함된 {@code MobillException} 오류가 발생합니다.</p>
     *
     * @param params 상태 변경 요청 파라미터
     * @throws MobillException 서버와 통신 시 문제가 발생한 경우
     */
    @WorkerThread
    void changePurchaseStatus(@NonNull ChangeStatusParams params) throws MobillException;

    /**
     * 구매 내역 목록에 포함된 상품을 소비 처리한다.
     *
     * <p>요청이 성공하면 {@link ConsumeResponseListener#onConsumeResponse(MobillResult)}
     * 메소드에 성공 결과가 포함되어 오며
     * 실패할 경우에는 실패 결과가 포함되어 옵니다.</p>
     *
     * @param params 소비 요청 파라미터
     * @param listener 소비 처리 결과가 전달되는 리스너
     */
    void consumePurchaseAsync(@NonNull ConsumptionParams params,
            @NonNull ConsumeResponseListener listener);

    /**
     * 구매 내역 목록에 포함된 상품을 소비 처리한다.
     *
     * <p>항상 <b>컨넥션 스레드(Connection Thread)</b>에서 호출해야 합니다.</p>
     *
     * <p>오류가 발생하게 되면 실패 결과가 포함된 {@code MobillException} 오류가 발생합니다.</p>
     *
     * @param params 소비 요청 파라미터
     * @throws MobillException 서버와 통신 시 문제가 발생한 경우
     */
    @WorkerThread
    void consumePurchase(@NonNull ConsumptionParams params) throws MobillException;

    /**
     * 클라이언트의 기본설정을 생성할 수 있도록 만들어진 빌더 클래스입니다.
     *
     * @see MobillClient
     */
    class Builder {
        /**
         * appKey, storeCode and packageName have no defaults, so build() fails until each one is
         * set to a non-empty value.
         */
        private String appKey;
        private String storeCode;
        private String packageName;
        /**
         * The service zone defaults to REAL, so clients target the real zone unless another one is
         * set.
         */
        private ServiceZone serviceZone = ServiceZone.REAL;

        /**
         * App Key를 설정합니다.
         */
        public Builder setAppKey(@NonNull String appKey) {
            this.appKey = appKey;
            return this;
        }

        /**
         * 스토어 코드를 설정합니다.
         */
        public Builder setStoreCode(@NonNull String storeCode) {
            this.storeCode = storeCode;
            return this;
        }

        /**
         * 패키지 이름을 설정합니다.
         */
        public Builder setPackageName(@NonNull String packageName) {
            this.packageName = packageName;
            return this;
        }

        /**
         * 서비스존을 설정합니다.
         */
        public Builder setServiceZone(@NonNull ServiceZone serviceZone) {
            this.serviceZone = serviceZone;
            return this;
        }

        /**
         * Checks every field before it constructs the implementation. A null passed to
         * setServiceZone is caught here rather than in the setter.
         */
        public MobillClient build() {
            Validate.notNullOrEmpty(appKey, "App key cannot be null or empty.");
            Validate.notNullOrEmpty(storeCode, "Store code cannot be null or empty.");
            Validate.notNullOrEmpty(packageName, "Package name cannot be null or empty.");
            Validate.notNull(serviceZone, "Service zone cannot be null.");
            return new MobillClientImpl(appKey, storeCode, packageName, serviceZone);
        }
    }

    /** 등록된 상품의 정보를 요청하는 결과를 수신하기 위한 리스너 */
    interface ProductDetailsResponseListener {
        /**
         * 상품 정보 요청 결과를 수신하는 메소드
         */
        void onProductDetailsResponse(@NonNull MobillResult result,
                @Nullable List<MobillProductDetails> productDetailsList);
    }

    /** 구매 내역을 불러오는 결과를 수신하기 위한 리스너 */
    interface PurchasesResponseListener {
        /**
         * 구매 내역 정보 요청 결과를 수신하는 메소드
         */
        void onPurchasesResponse(@NonNull MobillResult result, @Nullable List<MobillPurchase> purchases);
    }

    /** 예약 요청의 결과를 수신하기 위한 리스너 */
    interface ReserveFinishedListener {
        /**
         * 예약 요청의 결과를 수신하는 메소드
         */
        void onReserveFinished(@NonNull MobillResult result,
                @Nullable MobillReservation reservation);
    }

    /** 구매 검증 요청 결과를 수신하기 위한 리스너 */
    interface VerifyResponseListener {
        /**
         * 구매 검증 요청 결과를 수신하는 메소드
         */
        void onVerifyResponse(@NonNull MobillResult result, @Nullable MobillPurchase purchase);
    }

    /** 구매 상태 변경 요청 결과를 수신하기 위한 리스너 */
    interface ChangeStatusFinishedListener {
        /**
         * 구매 상태 변경 요청 결과를 수신하는 메소드
         */
        void onChangeStatusFinished(@NonNull MobillResult result);
    }

    /** 구매 내역 목록에 포함된 상품을 소비 처리하는 결과를 수신하기 위한 리스너 */
    interface ConsumeResponseListener {
        /**
         * 소비 처리 요청 결과를 수신하는 메소드
         */
        void onConsumeResponse(@NonNull MobillResult result);
    }

    /**
     * @return 스토어 코드
     */
    @NonNull
    String getStoreCode();

    /**
     * @return 패키지 이름
     */
    @NonNull
    String getPackageName();

    /** @return App Key */
    @NonNull
    String getAppKey();

    /**
     * @return 현재 사용 중인 서비스 존
     */
    @NonNull
    ServiceZone getServiceZone();

    /**
     * 가속화 도메인의 활성화 상태를 설정합니다.
     *
     * @param enabled 가속화 도메인 활성화 여부
     */
    void setEnabledAccelerationDomain(boolean enabled);

    /**
     * @return 가속화 도메인 활성화 상태
     */
    boolean isEnabledAccelerationDomain();
}
