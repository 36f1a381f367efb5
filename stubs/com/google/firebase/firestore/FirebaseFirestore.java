/*
 * Stand-in for the Firestore database service, in-memory, for running under Robolectric.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

/**
 * The database: one store of documents per process, keyed by path ("wallets/+91.../..."),
 * shared by every getInstance(). Writes are applied at once; their Tasks complete, and listeners
 * get their events, on the main thread after the call returns. clear() empties it.
 */
public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private static final String ID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random RANDOM = new Random();

    /** Guards the documents and the listeners. */
    private static final Object LOCK = new Object();
    private static final Map<String, Map<String, Object>> DOCUMENTS = new HashMap<>();
    private static final List<Registration> LISTENERS = new ArrayList<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /**
     * The stand-in's own: empties the store and drops every listener, so that each test starts
     * from nothing.
     */
    public static void clear() {
        synchronized (LOCK) {
            DOCUMENTS.clear();
            for (Registration registration : LISTENERS) registration.removed = true;
            LISTENERS.clear();
        }
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /** Every collection of that name, wherever it is. */
    public Query collectionGroup(String collectionId) {
        return new Query(this, null, collectionId);
    }

    public WriteBatch batch() {
        return new WriteBatch();
    }

    /**
     * Runs the function in a main-thread post; its writes are applied together when it returns.
     * An exception it throws, or an update of a missing document, fails the Task and nothing is
     * written.
     */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> updateFunction) {
        TaskCompletionSource<TResult> source = new TaskCompletionSource<>();
        post(() -> {
            TResult result;
            try {
                Transaction transaction = new Transaction();
                result = updateFunction.apply(transaction);
                commit(transaction.writes);
            } catch (Exception e) {
                source.setException(e);
                return;
            }
            source.setResult(result);
        });
        return source.getTask();
    }

    // ---- The store, used by the other classes of this package ----

    /** One write of a set, a merging set or an update; its data is already a copy. */
    static final class Write {
        private static final int SET = 0;
        private static final int MERGE = 1;
        private static final int UPDATE = 2;
        private static final int DELETE = 3;

        final String path;
        final int kind;
        final Map<String, Object> data;

        private Write(String path, int kind, Map<String, Object> data) {
            this.path = path;
            this.kind = kind;
            this.data = data;
        }

        static Write set(DocumentReference reference, Object data, SetOptions options) {
            return new Write(reference.path, options == null ? SET : MERGE, Values.toData(data));
        }

        static Write delete(DocumentReference reference) {
            return new Write(reference.path, DELETE, null);
        }

        /** The keys are field paths. */
        static Write update(DocumentReference reference, Map<String, Object> fields) {
            return new Write(reference.path, UPDATE, Values.toData(fields));
        }

        static Write update(DocumentReference reference, String field, Object value,
                            Object[] moreFieldsAndValues) {
            if (moreFieldsAndValues.length % 2 != 0) {
                throw new IllegalArgumentException("Fields and values must come in pairs");
            }
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put(field, value);
            for (int i = 0; i < moreFieldsAndValues.length; i += 2) {
                fields.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
            }
            return update(reference, fields);
        }
    }

    static String newId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        return id.toString();
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A Task that completes in a main-thread post. */
    static <T> Task<T> done(T result, Exception error) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> {
            if (error == null) {
                source.setResult(result);
            } else {
                source.setException(error);
            }
        });
        return source.getTask();
    }

    static <T> Task<T> write(Write write, T result) {
        return write(Collections.singletonList(write), result);
    }

    /** Applies the writes now; the Task gives the result, or the failure, in a post. */
    static <T> Task<T> write(List<Write> writes, T result) {
        try {
            commit(writes);
        } catch (FirebaseFirestoreException e) {
            return done(null, e);
        }
        return done(result, null);
    }

    /** Applies the writes together, or none of them if an update finds no document. */
    private static void commit(List<Write> writes) throws FirebaseFirestoreException {
        synchronized (LOCK) {
            Map<String, Map<String, Object>> changed = new LinkedHashMap<>();
            for (Write write : writes) {
                Map<String, Object> current = changed.containsKey(write.path)
                        ? changed.get(write.path) : DOCUMENTS.get(write.path);
                if (write.kind == Write.UPDATE && current == null) {
                    throw new FirebaseFirestoreException("No document to update: " + write.path,
                            FirebaseFirestoreException.Code.NOT_FOUND);
                }
                if (write.kind == Write.DELETE) {
                    changed.put(write.path, null);
                    continue;
                }
                Map<String, Object> document = new LinkedHashMap<>();
                if (write.kind != Write.SET && current != null) document = Values.copyMap(current);
                if (write.kind == Write.UPDATE) {
                    Values.update(document, write.data);
                } else {
                    Values.merge(document, write.data);
                }
                changed.put(write.path, document);
            }
            for (Map.Entry<String, Map<String, Object>> entry : changed.entrySet()) {
                if (entry.getValue() == null) {
                    DOCUMENTS.remove(entry.getKey());
                } else {
                    DOCUMENTS.put(entry.getKey(), entry.getValue());
                }
            }
            for (Registration registration : LISTENERS) registration.schedule();
        }
    }

    static DocumentSnapshot read(DocumentReference reference) {
        synchronized (LOCK) {
            Map<String, Object> data = DOCUMENTS.get(reference.path);
            return new DocumentSnapshot(reference, data == null ? null : Values.copyMap(data));
        }
    }

    /** The query's result now, sorted and limited. */
    static List<QueryDocumentSnapshot> find(Query query) {
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        synchronized (LOCK) {
            for (Map.Entry<String, Map<String, Object>> entry : DOCUMENTS.entrySet()) {
                if (query.matches(entry.getKey(), entry.getValue())) {
                    found.add(new QueryDocumentSnapshot(
                            new DocumentReference(query.firestore, entry.getKey()),
                            Values.copyMap(entry.getValue())));
                }
            }
        }
        found.sort(query::compare);
        if (query.limit >= 0 && found.size() > query.limit) {
            found = new ArrayList<>(found.subList(0, (int) query.limit));
        }
        return found;
    }

    /** Registers a listener on a query or on a document; its first event is posted now. */
    static ListenerRegistration listen(Query query, DocumentReference document,
                                       EventListener<QuerySnapshot> queryListener,
                                       EventListener<DocumentSnapshot> documentListener) {
        Registration registration =
                new Registration(query, document, queryListener, documentListener);
        synchronized (LOCK) {
            LISTENERS.add(registration);
            registration.schedule();
        }
        return registration;
    }

    /**
     * A listener. After a write it posts one delivery, which computes the current result and
     * fires only if it differs from the last one delivered.
     */
    private static final class Registration implements ListenerRegistration {
        private final Query query;
        private final DocumentReference document;
        private final EventListener<QuerySnapshot> queryListener;
        private final EventListener<DocumentSnapshot> documentListener;
        private boolean removed;
        private boolean pending;
        private List<QueryDocumentSnapshot> lastResult;
        private DocumentSnapshot lastDocument;

        Registration(Query query, DocumentReference document,
                     EventListener<QuerySnapshot> queryListener,
                     EventListener<DocumentSnapshot> documentListener) {
            this.query = query;
            this.document = document;
            this.queryListener = queryListener;
            this.documentListener = documentListener;
        }

        /** Called holding LOCK. */
        void schedule() {
            if (pending || removed) return;
            pending = true;
            post(this::deliver);
        }

        @Override
        public void remove() {
            synchronized (LOCK) {
                removed = true;
                LISTENERS.remove(this);
            }
        }

        private void deliver() {
            QuerySnapshot querySnapshot = null;
            DocumentSnapshot documentSnapshot = null;
            synchronized (LOCK) {
                pending = false;
                if (removed) return;
                if (query != null) {
                    List<QueryDocumentSnapshot> result = find(query);
                    List<DocumentChange> changes = DocumentChange.between(lastResult, result);
                    if (lastResult != null && changes.isEmpty()) return;
                    lastResult = result;
                    querySnapshot = new QuerySnapshot(result, changes);
                } else {
                    DocumentSnapshot current = read(document);
                    if (lastDocument != null && Objects.equals(lastDocument.data, current.data)) return;
                    lastDocument = current;
                    documentSnapshot = current;
                }
            }
            if (querySnapshot != null) {
                queryListener.onEvent(querySnapshot, null);
            } else {
                documentListener.onEvent(documentSnapshot, null);
            }
        }
    }
}
