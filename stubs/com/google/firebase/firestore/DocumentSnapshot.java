/*
 * Replacement for Cloud Firestore's DocumentSnapshot, in memory (see FirebaseFirestore). Every
 * read hands out a fresh copy.
 */
package com.google.firebase.firestore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {

    private final DocumentReference mReference;
    // null for a missing document
    private final HashMap<String, Object> mData;

    DocumentSnapshot(DocumentReference reference, HashMap<String, Object> data) {
        mReference = reference;
        mData = data;
    }

    public boolean exists() {
        return mData != null;
    }

    public String getId() {
        String path = mReference.getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public Map<String, Object> getData() {
        return (HashMap<String, Object>) FirebaseFirestore.copy(mData);
    }

    /**
     * Only top-level keys here: a dotted name such as a.b is one key in this stub, while Firestore
     * reads it as a nested path.
     */
    public Object get(String field) {
        return (mData == null) ? null : FirebaseFirestore.copy(mData.get(field));
    }

    public boolean contains(String field) {
        return mData != null && mData.containsKey(field);
    }

    public DocumentReference getReference() {
        return mReference;
    }

    public SnapshotMetadata getMetadata() {
        return new SnapshotMetadata();
    }

    Object content() {
        return Arrays.asList(getId(), mData);
    }

}
