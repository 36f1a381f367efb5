/*
 * A plain stand-in for the phone sign-in service's sign-in result, for running the app under
 * Robolectric (see FirebaseAuth).
 */
package com.google.firebase.auth;

/**
 * The result of a successful sign-in. The signed-in user is read from
 * FirebaseAuth.getCurrentUser().
 */
public class AuthResult {

    AuthResult() {
    }
}
