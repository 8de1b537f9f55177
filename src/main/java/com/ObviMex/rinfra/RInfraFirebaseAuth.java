/*
 * Screen where the user picks Google or phone sign-in. The work goes to the FirebaseListener held
 * by RInfraCommon, which starts the sign-in activity and later turns its result into an Intent. A
 * non-null Intent is returned to this screen's caller with RESULT_OK. On failure or cancel, the
 * screen stays open for another try.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ObviMex.R;

public class RInfraFirebaseAuth extends Activity implements View.OnClickListener {
	private static final int REQUESTCODE_FIREBASE_LOGIN = 2003;
	private RInfraCommon mRInfraCommon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rinfra_firebase_auth);
		mRInfraCommon = RInfraCommon.getInstance();
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_google).setOnClickListener(this);
		findViewById(R.id.btn_phone).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_back)
			onBackPressed();
		else if (id == R.id.btn_google)
			mRInfraCommon.mFirebaseListener.onFirebaseLogin(this, REQUESTCODE_FIREBASE_LOGIN, "google");
		else if (id == R.id.btn_phone)
			mRInfraCommon.mFirebaseListener.onFirebaseLogin(this, REQUESTCODE_FIREBASE_LOGIN, "phone");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked; every result is passed to the listener.
		Intent resultData = mRInfraCommon.mFirebaseListener.onFirebaseResult(resultCode, data);
		if (resultData != null) {
			setResult(RESULT_OK, resultData);
			finish();
		}
	}
}
