// Stand-in for com.google.firebase.auth.AuthResult (Firebase Auth, not served): the type of a sign-in task.
package com.google.firebase.auth;

/**
 * Declares none of the real AuthResult's methods, such as getUser.
 */
public interface AuthResult {
}
