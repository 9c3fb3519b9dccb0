/*
 * Replacement for Cloud Firestore's SnapshotMetadata. The in-memory database has no cache apart
 * from itself, so no snapshot comes from a cache.
 */
package com.google.firebase.firestore;

public class SnapshotMetadata {

    public boolean isFromCache() {
        return false;
    }

}
