/*
 * Replacement for Cloud Firestore's Query, in memory (see FirebaseFirestore). Filters compare
 * numbers by value whatever their Java type and strings by their characters; a range filter or
 * an order leaves out documents that lack the field, and a range filter those that hold a value
 * of another kind. Equal sort values go by document id.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    final FirebaseFirestore mFirestore;
    final String mPath;
    private final List<Predicate<Map<String, Object>>> mFilters = new ArrayList<>();
    private String mRangeField;
    private String mOrderField;
    private Direction mDirection = Direction.ASCENDING;
    private long mLimit = Long.MAX_VALUE;

    Query(FirebaseFirestore firestore, String path) {
        mFirestore = firestore;
        mPath = path;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, found -> isEqual(found, value));
    }

    /**
     * An empty list here just matches nothing, while Firestore throws for an empty 'in' list.
     */
    public Query whereIn(String field, List<? extends Object> values) {
        return where(field, found -> values.stream().anyMatch(value -> isEqual(found, value)));
    }

    public Query whereLessThan(String field, Object value) {
        return whereRange(field, value, result -> result < 0);
    }

    public Query whereLessThanOrEqualTo(FieldPath fieldPath, Object value) {
        return whereRange(fieldPath.getName(), value, result -> result <= 0);
    }

    public Query whereGreaterThan(FieldPath fieldPath, Object value) {
        return whereRange(fieldPath.getName(), value, result -> result > 0);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return whereRange(field, value, result -> result >= 0);
    }

    public Query orderBy(String field, Direction direction) {
        return with(query -> {
            query.mOrderField = field;
            query.mDirection = direction;
        });
    }

    public Query orderBy(FieldPath fieldPath, Direction direction) {
        return orderBy(fieldPath.getName(), direction);
    }

    /**
     * Firestore throws for a limit that is not positive; here a limit of zero gives an empty
     * result.
     */
    public Query limit(long limit) {
        return with(query -> query.mLimit = limit);
    }

    /**
     * The task is already complete when returned, unlike Firestore, which completes it once the
     * read finishes.
     */
    public Task<QuerySnapshot> get() {
        return Tasks.forResult(snapshot());
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return mFirestore.listen(this::snapshot, QuerySnapshot::content, listener);
    }

    QuerySnapshot snapshot() {
        // Without an orderBy, a range filter's field orders the results, as in Firestore.
        String orderField = (mOrderField != null) ? mOrderField : mRangeField;
        List<QueryDocumentSnapshot> documents = new ArrayList<>();
        for (String id : mFirestore.documentIds(mPath)) {
            String path = mPath + "/" + id;
            HashMap<String, Object> data = mFirestore.read(path);
            if ((orderField == null || data.containsKey(orderField)) && mFilters.stream().allMatch(filter -> filter.test(data))) {
                documents.add(new QueryDocumentSnapshot(new DocumentReference(mFirestore, path), data));
            }
        }
        documents.sort((a, b) -> {
            int result = (orderField == null) ? 0 : order(a.get(orderField), b.get(orderField));
            if (result == 0) result = a.getId().compareTo(b.getId());
            return (mDirection == Direction.DESCENDING) ? -result : result;
        });
        return new QuerySnapshot(documents.subList(0, (int) Math.min(mLimit, documents.size())));
    }

    private Query with(Consumer<Query> change) {
        Query query = new Query(mFirestore, mPath);
        query.mFilters.addAll(mFilters);
        query.mRangeField = mRangeField;
        query.mOrderField = mOrderField;
        query.mDirection = mDirection;
        query.mLimit = mLimit;
        change.accept(query);
        return query;
    }

    private Query where(String field, Predicate<Object> test) {
        return with(query -> query.mFilters.add(data -> data.containsKey(field) && test.test(data.get(field))));
    }

    private Query whereRange(String field, Object bound, IntPredicate accepts) {
        Query query = where(field, found -> {
            Integer result = compare(found, bound);
            return result != null && accepts.test(result);
        });
        if (query.mRangeField == null) query.mRangeField = field;
        return query;
    }

    private static boolean isEqual(Object found, Object value) {
        Integer result = compare(found, value);
        return (result != null) ? result == 0 : Objects.equals(found, FirebaseFirestore.copy(value));
    }

    /**
     * Null where the two values are of different kinds, or of a kind that has no order here.
     */
    private static Integer compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String && b instanceof String) {
            // Java compares UTF-16 code units, while Firestore orders strings by their UTF-8
            // bytes, so some characters outside the Basic Multilingual Plane sort differently.
            return ((String) a).compareTo((String) b);
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        return null;
    }

    /**
     * Values of different kinds sort as Firestore does: booleans, numbers, strings, the rest.
     */
    private static int order(Object a, Object b) {
        int result = Integer.compare(kind(a), kind(b));
        if (result != 0) return result;
        Integer values = compare(a, b);
        return (values == null) ? 0 : values;
    }

    /**
     * A field that holds null gets kind 3 and sorts after strings, while Firestore sorts null
     * before all other values.
     */
    private static int kind(Object value) {
        if (value instanceof Boolean) return 0;
        if (value instanceof Number) return 1;
        if (value instanceof String) return 2;
        return 3;
    }

}
