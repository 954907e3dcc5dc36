// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Auth, not served).
package com.google.firebase.auth;

/**
 * The signed-in user, known by the uid made from the credential it signed in with.
 */
public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
