/*
 * Replacement for Cloud Firestore's FirebaseFirestoreException, with gRPC's status numbers.
 */
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {

    /**
     * Only two codes exist here; Firestore's Code enum has seventeen, from OK to UNAUTHENTICATED.
     */
    public enum Code {
        NOT_FOUND(5),
        UNAVAILABLE(14);

        private final int mValue;

        Code(int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }
    }

    private final Code mCode;

    public FirebaseFirestoreException(String message, Code code) {
        super(message);
        mCode = code;
    }

    public Code getCode() {
        return mCode;
    }

}
