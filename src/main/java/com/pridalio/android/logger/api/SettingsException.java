package com.pridalio.android.logger.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Represents an error that occurred while configuring settings.
 */
public class SettingsException extends Exception {

    private static final long serialVersionUID = -8244524869768435138L;

    /**
     * Creates a new {@code SettingsException}.
     *
     * @param message Error message.
     */
    SettingsException(@NonNull String message) {
        // Only this package can construct this, so it is raised by SDK code, not by callers.
        super(message);
    }

    /**
     * Creates a new {@code SettingsException}.
     *
     * @param message Error message.
     * @param cause   Throwable that caused this exception to be thrown.
     */
    SettingsException(@NonNull String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
