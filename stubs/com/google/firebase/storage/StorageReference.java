/*
 * Replacement for Cloud Storage's StorageReference: a path in the in-memory store.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {

    private final FirebaseStorage mStorage;
    private final String mPath;

    StorageReference(FirebaseStorage storage, String path) {
        mStorage = storage;
        mPath = path;
    }

    public StorageReference child(String path) {
        return new StorageReference(mStorage, mPath.isEmpty() ? path : mPath + "/" + path);
    }

    /**
     * Reads the file that the Uri names and keeps its bytes under this path; a file that is
     * missing or can't be read fails the upload.
     */
    public UploadTask putFile(Uri uri) {
        try {
            mStorage.mFiles.put(mPath, Files.readAllBytes(new File(uri.getPath()).toPath()));
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
        } catch (IOException e) {
            return new UploadTask(Tasks.forException(e));
        }
    }

}
