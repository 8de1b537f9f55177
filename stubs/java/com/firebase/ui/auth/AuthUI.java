// Stand-in for FirebaseUI's AuthUI (Firebase sign-in can't be had here): the sign-in Intent opens the
// stand-in screen SignInActivity for the one provider asked for.
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.List;

public class AuthUI {
    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";
    public static final String EXTRA_PROVIDER = "provider";
    private static final AuthUI sInstance = new AuthUI();

    public static AuthUI getInstance() {
        return sInstance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class SignInIntentBuilder {
        private List<IdpConfig> mProviders;

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            mProviders = providers;
            return this;
        }

        public Intent build() {
            // Only the first provider in the list reaches the sign-in screen, unlike FirebaseUI,
            // whose screen offers every provider in the list.
            return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_PROVIDER, mProviders.get(0).mProvider);
        }
    }

    public static class IdpConfig {
        final String mProvider;

        IdpConfig(String provider) {
            mProvider = provider;
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google");
            }
        }

        public static class PhoneBuilder {
            public IdpConfig build() {
                return new IdpConfig("phone");
            }
        }
    }
}
