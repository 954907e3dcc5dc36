// Stand-in for com.google.firebase.auth.GoogleAuthProvider (Firebase Auth, not served).
package com.google.firebase.auth;

public final class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    /**
     * The ID token is the credential; the access token is used only when there is no ID token.
     */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", idToken != null ? idToken : accessToken);
    }
}
