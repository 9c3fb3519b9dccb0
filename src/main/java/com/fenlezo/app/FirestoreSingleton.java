package com.fenlezo.app;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

/**
 * Where user data lives: the signed-in user's own document, or, while a dietitian has chosen a
 * client with setClient, that client's document.
 */
public class FirestoreSingleton {

    private static FirestoreSingleton mInstance;

    private String mClientId;

    private FirestoreSingleton() {
    }

    public static synchronized FirestoreSingleton getInstance() {
        if (mInstance == null) {
            mInstance = new FirestoreSingleton();
        }
        return mInstance;
    }

    /**
     * A null or empty id goes back to the signed-in user's own data.
     */
    public void setClientId(String clientId) {
        mClientId = clientId;
    }

    public FirebaseFirestore getDB() {
        return FirebaseFirestore.getInstance();
    }

    /**
     * users/<uid> of the signed-in user, or null while nobody is signed in.
     */
    public DocumentReference getTrueUserIdDoc() {
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null) return null;
        return getDB().collection("users").document(uid);
    }

    /**
     * users/<clientId> while a client is set, else the signed-in user's own document; null while
     * nobody is signed in.
     */
    public DocumentReference getUserIdDoc() {
        DocumentReference trueUserIdDoc = getTrueUserIdDoc();
        if (trueUserIdDoc == null || mClientId == null || mClientId.isEmpty()) return trueUserIdDoc;
        return getDB().collection("users").document(mClientId);
    }

}
