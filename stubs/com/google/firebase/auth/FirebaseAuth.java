/*
 * Stand-in for Firebase Auth (com.google.firebase.auth), a sign-in service that can't be had
 * here: one per application, and a user is signed in or out by signIn and signOut, with no
 * password and no token.
 */
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    private static FirebaseAuth mInstance;

    private final Application mApplication;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<AuthStateListener> mListeners = new ArrayList<>();
    private FirebaseUser mCurrentUser;

    private FirebaseAuth(Application application) {
        mApplication = application;
    }

    public static synchronized FirebaseAuth getInstance() {
        Application application = ActivityThread.currentApplication();
        if (mInstance == null || mInstance.mApplication != application) {
            mInstance = new FirebaseAuth(application);
        }
        return mInstance;
    }

    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public String getUid() {
        return (mCurrentUser == null) ? null : mCurrentUser.getUid();
    }

    /**
     * The listener is called once right after it is registered and again after each sign-in and
     * sign-out, posted on the main thread.
     */
    public void addAuthStateListener(AuthStateListener listener) {
        mListeners.add(listener);
        mMainHandler.post(() -> listener.onAuthStateChanged(this));
    }

    public void signIn(FirebaseUser user) {
        mCurrentUser = user;
        notifyListeners();
    }

    public void signOut() {
        mCurrentUser = null;
        notifyListeners();
    }

    private void notifyListeners() {
        for (AuthStateListener listener : mListeners) {
            mMainHandler.post(() -> listener.onAuthStateChanged(this));
        }
    }

}
