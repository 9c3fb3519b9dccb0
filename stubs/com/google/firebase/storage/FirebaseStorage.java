/*
 * Replacement for Cloud Storage for Firebase (com.google.firebase.storage), which is not served
 * here: uploaded files are kept in memory, one store per application, for the process.
 */
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.app.Application;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {

    private static FirebaseStorage mInstance;

    private final Application mApplication;
    // The bytes of every uploaded file by its path
    final Map<String, byte[]> mFiles = new HashMap<>();

    private FirebaseStorage(Application application) {
        mApplication = application;
    }

    public static synchronized FirebaseStorage getInstance() {
        Application application = ActivityThread.currentApplication();
        if (mInstance == null || mInstance.mApplication != application) {
            mInstance = new FirebaseStorage(application);
        }
        return mInstance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

}
