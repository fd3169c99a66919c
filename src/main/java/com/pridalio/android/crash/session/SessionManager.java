package com.pridalio.android.crash.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

/**
 * A crash session: started once, it gets a new id that crash logs carry.
 */
public class SessionManager {

    @Nullable
    private volatile String sessionId;

    /**
     * Each call makes a new random id that replaces the earlier one. The hook runs after the id is
     * stored.
     */
    public void start() {
        String id = UUID.randomUUID().toString();
        sessionId = id;
        onSessionCreated(id);
    }

    /**
     * False until start has run.
     */
    public boolean hasSessionId() {
        return sessionId != null;
    }

    @Nullable
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Called when a new session has started.
     */
    protected void onSessionCreated(@NonNull String sessionId) {
    }
}
