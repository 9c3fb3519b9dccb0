/*
 * Replacement for Cloud Firestore's FieldPath: a top-level field named as given.
 */
package com.google.firebase.firestore;

public class FieldPath {

    private final String mName;

    private FieldPath(String name) {
        mName = name;
    }

    public static FieldPath of(String fieldName) {
        return new FieldPath(fieldName);
    }

    String getName() {
        return mName;
    }

}
