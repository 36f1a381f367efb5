/*
 * Stand-in for the Firestore database service, in-memory, for running under Robolectric.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The documents of one collection, or of every collection with a given name (a collection
 * group), narrowed by filters, sorted and limited. Each where/orderBy/limit returns a new query.
 */
public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    private static final int EQUAL = 0;
    private static final int IN = 1;
    private static final int GREATER = 2;

    /** One where-condition on a field (a dotted path reaches into maps). */
    private static final class Filter {
        final String field;
        final int op;
        final Object value;

        Filter(String field, int op, Object value) {
            this.field = field;
            this.op = op;
            this.value = Values.copy(value);
        }

        boolean test(Map<String, Object> data) {
            Object stored = Values.get(data, field);
            if (stored == Values.MISSING) return false;
            switch (op) {
                case EQUAL:
                    return Values.same(stored, value);
                case IN:
                    for (Object candidate : (List<?>) value) {
                        if (Values.same(stored, candidate)) return true;
                    }
                    return false;
                default:
                    return Values.rank(stored) == Values.rank(value)
                            && Values.compare(stored, value) > 0;
            }
        }
    }

    /** One orderBy. */
    private static final class Order {
        final String field;
        final boolean descending;

        Order(String field, boolean descending) {
            this.field = field;
            this.descending = descending;
        }
    }

    final FirebaseFirestore firestore;
    /** The collection's path, or null for a collection group. */
    final String collectionPath;
    /** The collection group's name, or null. */
    final String collectionId;
    private final List<Filter> filters;
    private final List<Order> orders;
    final long limit;

    Query(FirebaseFirestore firestore, String collectionPath, String collectionId) {
        this(firestore, collectionPath, collectionId, new ArrayList<>(), new ArrayList<>(), -1);
    }

    private Query(FirebaseFirestore firestore, String collectionPath, String collectionId,
                  List<Filter> filters, List<Order> orders, long limit) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.collectionId = collectionId;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        return with(new Filter(field, EQUAL, value), null, limit);
    }

    public Query whereIn(String field, List<? extends Object> values) {
        return with(new Filter(field, IN, values), null, limit);
    }

    public Query whereGreaterThan(String field, Object value) {
        return with(new Filter(field, GREATER, value), null, limit);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    /** Documents without the field are left out. */
    public Query orderBy(String field, Direction direction) {
        return with(null, new Order(field, direction == Direction.DESCENDING), limit);
    }

    public Query limit(long limit) {
        return with(null, null, limit);
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> found = FirebaseFirestore.find(this);
        return FirebaseFirestore.done(new QuerySnapshot(found, DocumentChange.between(null, found)), null);
    }

    /** The first event lists every document as ADDED, the later ones what changed. */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return FirebaseFirestore.listen(this, null, listener, null);
    }

    private Query with(Filter filter, Order order, long newLimit) {
        List<Filter> newFilters = new ArrayList<>(filters);
        if (filter != null) newFilters.add(filter);
        List<Order> newOrders = new ArrayList<>(orders);
        if (order != null) newOrders.add(order);
        return new Query(firestore, collectionPath, collectionId, newFilters, newOrders, newLimit);
    }

    /** Whether the stored document at the path belongs to this query's result (before the limit). */
    boolean matches(String path, Map<String, Object> data) {
        String parent = path.substring(0, path.lastIndexOf('/'));
        if (collectionPath != null) {
            if (!parent.equals(collectionPath)) return false;
        } else if (!parent.substring(parent.lastIndexOf('/') + 1).equals(collectionId)) {
            return false;
        }
        for (Filter filter : filters) {
            if (!filter.test(data)) return false;
        }
        for (Order order : orders) {
            if (Values.get(data, order.field) == Values.MISSING) return false;
        }
        return true;
    }

    /**
     * The result's order: the orderBy fields, then the document path. With no orderBy, an
     * inequality's field comes first.
     */
    int compare(DocumentSnapshot a, DocumentSnapshot b) {
        List<Order> sort = orders;
        if (sort.isEmpty()) {
            sort = new ArrayList<>();
            for (Filter filter : filters) {
                if (filter.op == GREATER) {
                    sort.add(new Order(filter.field, false));
                    break;
                }
            }
        }
        boolean descending = false;
        for (Order order : sort) {
            int result = Values.compare(Values.get(a.data, order.field), Values.get(b.data, order.field));
            if (result != 0) return order.descending ? -result : result;
            descending = order.descending;
        }
        int result = a.getReference().path.compareTo(b.getReference().path);
        return descending ? -result : result;
    }
}
