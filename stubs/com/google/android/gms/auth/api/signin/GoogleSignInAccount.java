// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Google Play services sign-in, not served).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id;
    private final String idToken;

    /**
     * Has no email, name or photo, unlike the real account.
     */
    GoogleSignInAccount(String id, String idToken) {
        this.id = id;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    /**
     * Null unless the sign-in asked for an ID token.
     */
    public String getIdToken() {
        return idToken;
    }
}
