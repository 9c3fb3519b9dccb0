/*
 * Replacement for Cloud Firestore's CollectionReference, in memory (see FirebaseFirestore).
 */
package com.google.firebase.firestore;

import java.security.SecureRandom;

public class CollectionReference extends Query {

    private static final String ID_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom mRandom = new SecureRandom();

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    public DocumentReference document(String id) {
        return new DocumentReference(mFirestore, mPath + "/" + id);
    }

    /**
     * A new document with a random id of 20 letters and digits.
     */
    public DocumentReference document() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(ID_CHARACTERS.charAt(mRandom.nextInt(ID_CHARACTERS.length())));
        }
        return document(id.toString());
    }

}
