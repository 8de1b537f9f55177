/*
 * Implements RInfraCommon's Firebase sign-in hook with FirebaseUI. Login starts the sign-in screen
 * for phone or Google; the result turns the signed-in Firebase user into an Intent carrying
 * provider, UID, email and phone. The provider name is held between the two calls, so the same
 * instance must receive both.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.content.Intent;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Arrays;

public class RInfraFirebase implements RInfraCommon.FirebaseListener {
	private String mProvider;

	@Override
	public void onFirebaseLogin(Activity act, int requestCode, String provider) {
		mProvider = provider;
		// Any provider other than "phone" gets Google sign-in.
		AuthUI.IdpConfig idp = provider.equals("phone") ? new AuthUI.IdpConfig.PhoneBuilder().build() : new AuthUI.IdpConfig.GoogleBuilder().build();
		act.startActivityForResult(AuthUI.getInstance().createSignInIntentBuilder().setAvailableProviders(Arrays.asList(idp)).build(), requestCode);
	}

	@Override
	public Intent onFirebaseResult(int resultCode, Intent data) {
		FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
		if (resultCode != Activity.RESULT_OK || user == null)
			return null;
		Intent intent = new Intent();
		intent.putExtra(RInfraCommon.FIREBASE_RESULT_PROVIDER, mProvider);
		intent.putExtra(RInfraCommon.FIREBASE_RESULT_UID, user.getUid());
		intent.putExtra(RInfraCommon.FIREBASE_RESULT_EMAIL, user.getEmail());
		intent.putExtra(RInfraCommon.FIREBASE_RESULT_PHONE, user.getPhoneNumber());
		return intent;
	}
}
