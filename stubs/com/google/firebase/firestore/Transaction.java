/*
 * Replacement for Cloud Firestore's Transaction: reads see the current documents, and updates
 * are held back until the function returns.
 */
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class Transaction {

    public interface Function<TResult> {
        TResult apply(@NonNull Transaction transaction) throws FirebaseFirestoreException;
    }

    private final List<DocumentReference> mReferences = new ArrayList<>();
    private final List<String> mFields = new ArrayList<>();
    private final List<Object> mValues = new ArrayList<>();

    Transaction() {
    }

    public DocumentSnapshot get(DocumentReference reference) throws FirebaseFirestoreException {
        return reference.snapshot();
    }

    public Transaction update(DocumentReference reference, String field, Object value) {
        mReferences.add(reference);
        mFields.add(field);
        mValues.add(value);
        return this;
    }

    /**
     * Writes every held update, or none where one of the documents is missing.
     */
    void commit() throws FirebaseFirestoreException {
        for (DocumentReference reference : mReferences) {
            if (!reference.snapshot().exists()) {
                throw new FirebaseFirestoreException("No document to update: " + reference.getPath(), FirebaseFirestoreException.Code.NOT_FOUND);
            }
        }
        for (int i = 0; i < mReferences.size(); i++) {
            mReferences.get(i).update(mFields.get(i), mValues.get(i));
        }
    }

}
