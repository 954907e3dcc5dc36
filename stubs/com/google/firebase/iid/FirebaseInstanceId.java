// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID, not served): a token for this run of the app.
package com.google.firebase.iid;

import java.util.UUID;

/**
 * Gives this app instance a random token when first asked, kept for as long as the process lives.
 * Push messages come over the app's WebSocket, so the token is only what the server is told.
 */
public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null and new for each process; the real token survives restarts and may be null at
     * first.
     */
    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
