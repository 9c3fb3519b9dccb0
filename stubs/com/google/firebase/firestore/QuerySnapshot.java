/*
 * Replacement for Cloud Firestore's QuerySnapshot: a query's results in order.
 */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Has no isEmpty, getMetadata or getDocumentChanges, which Firestore's QuerySnapshot offers.
 */
public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {

    private final List<QueryDocumentSnapshot> mDocuments;

    QuerySnapshot(List<QueryDocumentSnapshot> documents) {
        mDocuments = documents;
    }

    public int size() {
        return mDocuments.size();
    }

    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<>(mDocuments);
    }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        return mDocuments.iterator();
    }

    Object content() {
        List<Object> content = new ArrayList<>();
        for (QueryDocumentSnapshot document : mDocuments) {
            content.add(document.content());
        }
        return content;
    }

}
