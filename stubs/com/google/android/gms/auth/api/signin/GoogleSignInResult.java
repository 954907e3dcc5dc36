// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInResult (Google Play services sign-in, not served).
package com.google.android.gms.auth.api.signin;

/**
 * Carries no Status, unlike the real result.
 */
public class GoogleSignInResult {
    private final GoogleSignInAccount account;

    GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
