/*
 * Stand-in for the Firestore database service, in-memory, for running under Robolectric.
 */
package com.google.firebase.firestore;

/** Returned by addSnapshotListener; remove() stops the events. */
public interface ListenerRegistration {

    void remove();
}
