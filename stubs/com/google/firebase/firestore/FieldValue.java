/*
 * Replacement for Cloud Firestore's FieldValue: a change worked out against the stored value
 * when it is written, in set, merge and update alike.
 */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;

public final class FieldValue {

    private final UnaryOperator<Object> mChange;

    private FieldValue(UnaryOperator<Object> change) {
        mChange = change;
    }

    Object applyTo(Object current) {
        return mChange.apply(current);
    }

    /**
     * Adds each element that is not there yet, equal by value.
     */
    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue(current -> {
            List<Object> list = asList(current);
            for (Object element : elements) {
                Object value = FirebaseFirestore.copy(element);
                if (!list.contains(value)) list.add(value);
            }
            return list;
        });
    }

    /**
     * Removes every element equal to one given.
     */
    public static FieldValue arrayRemove(Object... elements) {
        return new FieldValue(current -> {
            List<Object> list = asList(current);
            for (Object element : elements) {
                list.removeAll(Collections.singleton(FirebaseFirestore.copy(element)));
            }
            return list;
        });
    }

    /**
     * Adds n to a number; anything else becomes n.
     */
    public static FieldValue increment(long n) {
        return new FieldValue(current -> {
            if (current instanceof Double) return (Double) current + n;
            if (current instanceof Long) return (Long) current + n;
            return n;
        });
    }

    private static List<Object> asList(Object current) {
        return (current instanceof List) ? (List<Object>) FirebaseFirestore.copy(current) : new ArrayList<>();
    }

}
