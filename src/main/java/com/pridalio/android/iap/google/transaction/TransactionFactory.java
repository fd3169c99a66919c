/*
 * Public entry points for the two transaction builders, whose newBuilder methods are
 * package-private. Each method only forwards its argument.
 */
package com.pridalio.android.iap.google.transaction;

import androidx.annotation.NonNull;

import com.pridalio.android.iap.google.AccountInfo;
import com.pridalio.android.iap.google.PurchaseFlowParams;

public class TransactionFactory {

    public static ReservedTransaction.ReservedTransactionBuilder reservedBuilder(@NonNull final PurchaseFlowParams flowParams) {
        return ReservedTransaction.newBuilder(flowParams);
    }

    public static UnreservedTransaction.UnreservedTransactionBuilder unreservedBuilder(@NonNull final AccountInfo accountInfo) {
        return UnreservedTransaction.newBuilder(accountInfo);
    }

}
