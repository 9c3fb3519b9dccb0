/*
 * Replacement for Cloud Firestore's Source: where a get reads from.
 */
package com.google.firebase.firestore;

public enum Source {
    CACHE
}
