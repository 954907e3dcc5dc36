// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Auth, not served): signs in locally with the credential given.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.Charset;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Signs in with any credential that carries a token, with no server: the user's uid is made from
 * the provider and the token, so the same credential gives the same user. Auth state listeners are
 * told on the main thread when they are added and whenever the user changes.
 */
public final class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        mainHandler.post(() -> listener.onAuthStateChanged(this));
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Fails when the credential has no token, as there is nothing to sign in with.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.token == null || credential.token.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The " + credential.provider + " credential has no token"));
        }
        String key = credential.provider + ":" + credential.token;
        setCurrentUser(new FirebaseUser(UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))).toString()));
        // Completes with a null result, where the real task gives an AuthResult that holds the
        // signed-in user.
        return Tasks.forResult(null);
    }

    public void signOut() {
        setCurrentUser(null);
    }

    private void setCurrentUser(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener listener : listeners) {
            mainHandler.post(() -> listener.onAuthStateChanged(this));
        }
    }
}
