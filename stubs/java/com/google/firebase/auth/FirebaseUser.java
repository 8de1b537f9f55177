// Stand-in for Firebase Authentication's signed-in user (Firebase sign-in can't be had here).
package com.google.firebase.auth;

public class FirebaseUser {
    private final String mUid;
    private final String mEmail;
    private final String mPhoneNumber;

    FirebaseUser(String uid, String email, String phoneNumber) {
        mUid = uid;
        mEmail = email;
        mPhoneNumber = phoneNumber;
    }

    public String getUid() {
        return mUid;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }
}
