/*
 * Replacement for Cloud Firestore's EventListener: called with a snapshot, or with an error.
 */
package com.google.firebase.firestore;

import androidx.annotation.Nullable;

public interface EventListener<T> {

    void onEvent(@Nullable T value, @Nullable FirebaseFirestoreException error);

}
