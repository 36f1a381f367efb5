/*
 * Stand-in for the Firestore database service, in-memory, for running under Robolectric.
 */
package com.google.firebase.firestore;

/** Receives each snapshot of a listened document or query. */
public interface EventListener<T> {

    void onEvent(T value, FirebaseFirestoreException error);
}
