// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions (Google Play services sign-in, not served).
package com.google.android.gms.auth.api.signin;

/**
 * What a Google sign-in asks for. The stand-in keeps only the server client id an ID token is
 * requested for.
 */
public final class GoogleSignInOptions {
    /**
     * Holds no scopes, unlike the real DEFAULT_SIGN_IN, which asks for the user's id and basic
     * profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null);

    final String serverClientId;

    private GoogleSignInOptions(String serverClientId) {
        this.serverClientId = serverClientId;
    }

    public static final class Builder {
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            serverClientId = options.serverClientId;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        /**
         * The stand-in account has no email address to hand back.
         */
        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId);
        }
    }
}
