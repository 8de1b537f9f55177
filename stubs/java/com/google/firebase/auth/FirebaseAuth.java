// Stand-in for Firebase Authentication (Google's sign-in service can't be had here): it keeps the account
// that the stand-in sign-in screen (com.firebase.ui.auth.SignInActivity) signed in.
package com.google.firebase.auth;

import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth sInstance = new FirebaseAuth();
    /**
     * Kept in memory only; Firebase keeps the sign-in across restarts.
     */
    private FirebaseUser mCurrentUser;

    public static FirebaseAuth getInstance() {
        return sInstance;
    }

    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    /** Signs in the account given on the sign-in screen: an e-mail (Google) or a phone number. */
    public void signIn(String provider, String account) {
        String uid = UUID.nameUUIDFromBytes((provider + ":" + account).getBytes()).toString();
        boolean phone = provider.equals("phone");
        mCurrentUser = new FirebaseUser(uid, phone ? null : account, phone ? account : null);
    }
}
