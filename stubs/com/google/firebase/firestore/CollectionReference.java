/*
 * Stand-in for the Firestore database service, in-memory, for running under Robolectric.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

/** A collection: a query over its documents, and the way to name or add one. */
public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path, null);
    }

    /** A document with a new random id (nothing is written). */
    public DocumentReference document() {
        return document(FirebaseFirestore.newId());
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, collectionPath + "/" + documentPath);
    }

    /** Writes the map or object as a new document with a random id. */
    public Task<DocumentReference> add(Object data) {
        DocumentReference reference = document();
        return FirebaseFirestore.write(FirebaseFirestore.Write.set(reference, data, null), reference);
    }
}
