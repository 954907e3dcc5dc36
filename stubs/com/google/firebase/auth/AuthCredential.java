// Stand-in for com.google.firebase.auth.AuthCredential (Firebase Auth, not served): the provider and token a sign-in was given.
package com.google.firebase.auth;

/**
 * What a provider's sign-in handed over: the provider's id and its token.
 */
public class AuthCredential {
    final String provider;
    final String token;

    AuthCredential(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }
}
