package com.pridalio.android.unity.core.uri;

import androidx.annotation.NonNull;

/**
 * The URI that names a plug-in action, for example "toast://iap/purchase".
 */
public final class ToastUnityUri {

    @NonNull
    private final String uri;

    private ToastUnityUri(@NonNull String uri) {
        this.uri = uri;
    }

    /**
     * @throws IllegalArgumentException when the text is not of the form scheme://path
     */
    @NonNull
    public static ToastUnityUri parse(String uri) {
        if (uri == null || !uri.matches("[a-zA-Z][a-zA-Z0-9+.-]*://.+")) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }
        return new ToastUnityUri(uri);
    }

    @Override
    public boolean equals(Object o) {
        // Equality is exact string comparison and hashCode agrees with it, as the action map's
        // keys need.
        return o instanceof ToastUnityUri && uri.equals(((ToastUnityUri) o).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return uri;
    }
}
