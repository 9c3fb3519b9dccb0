/*
 * Stand-in for Firebase Auth's FirebaseUser: the signed-in user as signIn was given it.
 */
package com.google.firebase.auth;

public class FirebaseUser {

    private final String mUid;
    private final String mEmail;
    private final String mDisplayName;
    private final boolean mEmailVerified;
    private final boolean mAnonymous;

    /**
     * Firebase's FirebaseUser is abstract and built by the SDK; this stub is built directly with
     * fixed values.
     */
    public FirebaseUser(String uid, String email, String displayName, boolean emailVerified, boolean anonymous) {
        mUid = uid;
        mEmail = email;
        mDisplayName = displayName;
        mEmailVerified = emailVerified;
        mAnonymous = anonymous;
    }

    public String getUid() {
        return mUid;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public boolean isEmailVerified() {
        return mEmailVerified;
    }

    public boolean isAnonymous() {
        return mAnonymous;
    }

}
