package com.pridalio.android.iap.google;

import androidx.annotation.NonNull;

import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.util.TextUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A registered user: the user id and the account id given to the store, a one-way hash (SHA-256,
 * hex) of it, so the store never sees the user id.
 */
public class AccountInfo {

    /**
     * Reported both for an empty user id and for one that cannot be hashed.
     */
    private static final int CODE_INVALID_USER_ID = 3007;

    @NonNull
    private final String userId;
    @NonNull
    private final String accountId;

    private AccountInfo(@NonNull String userId, @NonNull String accountId) {
        this.userId = userId;
        this.accountId = accountId;
    }

    /**
     * @throws IapException when the user id is empty or cannot be hashed
     */
    @NonNull
    public static AccountInfo fromUserId(String userId) throws IapException {
        // Both null and "" are refused before hashing.
        if (TextUtil.isEmpty(userId)) {
            throw new IapException(new IapResult(CODE_INVALID_USER_ID, "The user ID is empty.", null));
        }
        try {
            // UTF-8 is named explicitly so the same user id hashes alike whatever the device's
            // default charset.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(userId.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Two lowercase hex digits per byte, padded with a leading zero, and a negative
                // byte such as -1 prints as "ff"; 32 bytes give a 64-character id.
                hex.append(String.format("%02x", b));
            }
            return new AccountInfo(userId, hex.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IapException(new IapResult(CODE_INVALID_USER_ID, "Cannot hash the user ID.", e));
        }
    }

    @NonNull
    public String getUserId() {
        return userId;
    }

    @NonNull
    public String getAccountId() {
        return accountId;
    }

    public boolean matchesUserId(String userId) {
        // Exact, case-sensitive match; null never matches.
        return this.userId.equals(userId);
    }

    @NonNull
    @Override
    public String toString() {
        // Shows the user id, not the hashed account id.
        return "AccountInfo{" + userId + "}";
    }
}
