/*
 * A plain stand-in for the phone sign-in service's credential, for running the app under
 * Robolectric (see FirebaseAuth).
 */
package com.google.firebase.auth;

/**
 * A verification id and the code the user entered for it, made by PhoneAuthProvider.getCredential.
 */
public class PhoneAuthCredential {

    final String verificationId;
    final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }
}
