/*
 * Stand-in for the Firestore database service, in-memory, for running under Robolectric.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;

/** One document's place in the store: reads, writes and listeners on it. */
public class DocumentReference {

    final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        return FirebaseFirestore.done(FirebaseFirestore.read(this), null);
    }

    /** Replaces the document with the map or object. */
    public Task<Void> set(Object data) {
        return FirebaseFirestore.write(FirebaseFirestore.Write.set(this, data, null), null);
    }

    public Task<Void> set(Object data, SetOptions options) {
        return FirebaseFirestore.write(FirebaseFirestore.Write.set(this, data, options), null);
    }

    /** Dotted keys write into nested maps; fails with NOT_FOUND if the document is missing. */
    public Task<Void> update(Map<String, Object> data) {
        return FirebaseFirestore.write(FirebaseFirestore.Write.update(this, data), null);
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        return FirebaseFirestore.write(
                FirebaseFirestore.Write.update(this, field, value, moreFieldsAndValues), null);
    }

    /** Removes the document; listeners see it REMOVED. */
    public Task<Void> delete() {
        return FirebaseFirestore.write(FirebaseFirestore.Write.delete(this), null);
    }

    /** Fires first with the current state (also for a missing document), then on each change. */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return FirebaseFirestore.listen(null, this, null, listener);
    }
}
