/*
 * A plain stand-in for the phone sign-in service's user, for running the app under Robolectric
 * (see FirebaseAuth).
 */
package com.google.firebase.auth;

/**
 * A user signed in with a phone number. The uid is fixed per number.
 */
public class FirebaseUser {

    private final String uid;
    private final String phoneNumber;

    FirebaseUser(String uid, String phoneNumber) {
        this.uid = uid;
        this.phoneNumber = phoneNumber;
    }

    public String getUid() {
        return uid;
    }

    /**
     * The verified number in E.164 form, e.g. "+919876543210".
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Phone sign-in sets no display name, so this is always null.
     */
    public String getDisplayName() {
        return null;
    }
}
