/*
 * Stand-in for the Firestore database service, in-memory, for running under Robolectric.
 */
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

/** A failed read or write, with the reason as a Code. */
public class FirebaseFirestoreException extends FirebaseException {

    public enum Code {
        NOT_FOUND,
        ABORTED
    }

    private final Code code;

    public FirebaseFirestoreException(String detailMessage, Code code) {
        super(detailMessage);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
