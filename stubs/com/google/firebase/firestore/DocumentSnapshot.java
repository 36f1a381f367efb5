/*
 * Stand-in for the Firestore database service, in-memory, for running under Robolectric.
 */
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Map;

/**
 * A document as it was when read. A missing document has no data: exists() and contains() are
 * false and the getters return null. Values handed out are copies.
 */
public class DocumentSnapshot {

    private final DocumentReference reference;
    final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return data == null ? null : (Map<String, Object>) Values.copy(data);
    }

    /** Whether the field (a dotted path reaches into maps) is present, even with a null value. */
    public boolean contains(String field) {
        return data != null && Values.get(data, field) != Values.MISSING;
    }

    public Object get(String field) {
        if (data == null) return null;
        Object value = Values.get(data, field);
        return value == Values.MISSING ? null : Values.copy(value);
    }

    public String getString(String field) {
        return typed(field, String.class);
    }

    public Boolean getBoolean(String field) {
        return typed(field, Boolean.class);
    }

    public Timestamp getTimestamp(String field) {
        return typed(field, Timestamp.class);
    }

    /** Any stored number, a fraction truncated. */
    public Long getLong(String field) {
        Number number = typed(field, Number.class);
        return number == null ? null : number.longValue();
    }

    public Double getDouble(String field) {
        Number number = typed(field, Number.class);
        return number == null ? null : number.doubleValue();
    }

    /** The document's fields mapped onto a new object of the class; null for a missing document. */
    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : Values.toObject(Values.copyMap(data), valueType);
    }

    private <T> T typed(String field, Class<T> type) {
        Object value = get(field);
        if (value != null && !type.isInstance(value)) {
            throw new RuntimeException("Field '" + field + "' is not a " + type.getName());
        }
        return type.cast(value);
    }
}
