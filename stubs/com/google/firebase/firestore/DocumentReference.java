/*
 * Replacement for Cloud Firestore's DocumentReference, in memory (see FirebaseFirestore).
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore mFirestore;
    private final String mPath;

    DocumentReference(FirebaseFirestore firestore, String path) {
        mFirestore = firestore;
        mPath = path;
    }

    String getPath() {
        return mPath;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(mFirestore, mPath + "/" + name);
    }

    DocumentSnapshot snapshot() {
        return new DocumentSnapshot(this, mFirestore.read(mPath));
    }

    public Task<DocumentSnapshot> get() {
        // Tasks.forResult returns an already completed task, while Firestore's get finishes
        // asynchronously.
        return Tasks.forResult(snapshot());
    }

    /**
     * The database is the cache here, so every source reads the same document.
     */
    public Task<DocumentSnapshot> get(Source source) {
        return get();
    }

    public Task<Void> set(Map<String, Object> data) {
        mFirestore.write(mPath, (HashMap<String, Object>) FirebaseFirestore.apply(null, data, false));
        return Tasks.forResult(null);
    }

    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        mFirestore.write(mPath, (HashMap<String, Object>) FirebaseFirestore.apply(mFirestore.read(mPath), data, true));
        return Tasks.forResult(null);
    }

    /**
     * Replaces the named top-level fields; fails with NOT_FOUND where the document doesn't exist.
     */
    public Task<Void> update(Map<String, Object> data) {
        HashMap<String, Object> document = mFirestore.read(mPath);
        if (document == null) {
            return Tasks.forException(new FirebaseFirestoreException("No document to update: " + mPath, FirebaseFirestoreException.Code.NOT_FOUND));
        }
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            // Each key here is taken as one top-level field name, unlike Firestore, where a dotted
            // key in update names a nested field path.
            document.put(entry.getKey(), FirebaseFirestore.apply(document.get(entry.getKey()), entry.getValue(), false));
        }
        mFirestore.write(mPath, document);
        return Tasks.forResult(null);
    }

    public Task<Void> update(String field, Object value) {
        Map<String, Object> data = new HashMap<>();
        data.put(field, value);
        return update(data);
    }

    public Task<Void> delete() {
        mFirestore.write(mPath, null);
        return Tasks.forResult(null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return mFirestore.listen(this::snapshot, DocumentSnapshot::content, listener);
    }
}
