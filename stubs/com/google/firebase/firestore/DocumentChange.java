/*
 * Stand-in for the Firestore database service, in-memory, for running under Robolectric.
 */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One document that entered, changed in, or left a query's result since the previous event. */
public class DocumentChange {

    public enum Type {
        ADDED,
        MODIFIED,
        REMOVED
    }

    private final Type type;
    private final QueryDocumentSnapshot document;

    private DocumentChange(Type type, QueryDocumentSnapshot document) {
        this.type = type;
        this.document = document;
    }

    public Type getType() {
        return type;
    }

    /** The document as it is now; for REMOVED, as it was last seen. */
    public QueryDocumentSnapshot getDocument() {
        return document;
    }

    /**
     * The changes from one result to the next: the removed documents first, then the added and
     * modified ones in the new result's order. With no earlier result every document is ADDED.
     */
    static List<DocumentChange> between(List<QueryDocumentSnapshot> before,
                                        List<QueryDocumentSnapshot> after) {
        Map<String, QueryDocumentSnapshot> old = new HashMap<>();
        Map<String, QueryDocumentSnapshot> now = new HashMap<>();
        if (before != null) {
            for (QueryDocumentSnapshot doc : before) old.put(doc.getReference().path, doc);
        }
        for (QueryDocumentSnapshot doc : after) now.put(doc.getReference().path, doc);

        List<DocumentChange> changes = new ArrayList<>();
        if (before != null) {
            for (QueryDocumentSnapshot doc : before) {
                if (!now.containsKey(doc.getReference().path)) {
                    changes.add(new DocumentChange(Type.REMOVED, doc));
                }
            }
        }
        for (QueryDocumentSnapshot doc : after) {
            QueryDocumentSnapshot previous = old.get(doc.getReference().path);
            if (previous == null) {
                changes.add(new DocumentChange(Type.ADDED, doc));
            } else if (!previous.data.equals(doc.data)) {
                changes.add(new DocumentChange(Type.MODIFIED, doc));
            }
        }
        return changes;
    }
}
