/*
 * Stand-in for the Firestore database service, in-memory, for running under Robolectric.
 */
package com.google.firebase.firestore;

/**
 * Markers that a write turns into a value when it is applied: the current time, a sum with the
 * stored number, or the removal of the field.
 */
public final class FieldValue {

    static final int SERVER_TIMESTAMP = 0;
    static final int INCREMENT = 1;
    static final int DELETE = 2;

    final int kind;
    final Number amount;

    private FieldValue(int kind, Number amount) {
        this.kind = kind;
        this.amount = amount;
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue(SERVER_TIMESTAMP, null);
    }

    public static FieldValue delete() {
        return new FieldValue(DELETE, null);
    }

    public static FieldValue increment(long l) {
        return new FieldValue(INCREMENT, l);
    }

    public static FieldValue increment(double l) {
        return new FieldValue(INCREMENT, l);
    }
}
