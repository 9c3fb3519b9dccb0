/*
 * Replacement for Cloud Firestore's SetOptions: merge() is the only option here.
 */
package com.google.firebase.firestore;

public final class SetOptions {

    private SetOptions() {
    }

    public static SetOptions merge() {
        return new SetOptions();
    }

}
