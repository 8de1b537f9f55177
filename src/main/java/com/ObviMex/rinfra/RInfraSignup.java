/*
 * Runs the account sign-up screen: it validates the ID, password and contact fields and requires a
 * successful server ID-duplication check for the exact ID being submitted. It then sends the
 * sign-up request through the shared RInfraCommon instance. Depending on bits in
 * RappManager.mRinfraOtp, it may first send the user to an OTP activity for the phone number or to
 * a Firebase authentication activity, and onActivityResult feeds their results back into the same
 * validation path. Server replies for both the duplication check and the sign-up arrive in
 * mSignupCallback, which dismisses the waiting dialog shown when the request was issued.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ObviMex.R;
import com.ObviMex.RappManager;

public class RInfraSignup extends Activity implements View.OnClickListener {
	private RInfraCommon mRInfraCommon;
	/**
	 * Request codes that tell the two child activities apart in onActivityResult.
	 */
	private final int REQUESTCODE_OTP_ACTIVITY = 2001;
	private final int REQUESTCODE_FIREBASE_AUTH = 2002;
	private ProgressDialog mProgressDialog = null;
	EditText mUserName;
	EditText mUserID;
	EditText mUserPassword;
	EditText mPasswordConf;
	EditText mUserEmail;
	EditText mUserPhone;
	Button mBtnAuth;
	TextView mAuthComment;
	/**
	 * mOtpPhone holds the phone number last verified by the OTP activity, mCheckID the ID last
	 * confirmed free by the server, and mAuthType the Firebase provider name; all start empty, so
	 * each check must pass once on this screen.
	 */
	String mOtpPhone = "";
	String mCheckID = "";
	String mAuthType = "";

	public RInfraAlert mAlert = new RInfraAlert(this);

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_signup) {
			onClickSignup();
		} else if(v.getId() == R.id.duplication_check) {
			if(!mRInfraCommon.isValidID(mUserID.getText().toString())) {
				mAlert.warningAlert(getString(R.string.rinfra_id_warning)+"\n"+getString(R.string.rinfra_idcomment));
				return;
			}
			// A zero return is treated as the request having been sent; the waiting dialog is then
			// shown (not cancelable by the user) and mSignupCallback dismisses it when the reply
			// arrives.
			if (mRInfraCommon.requestIdDuplicationCheck(mUserID.getText().toString(), mSignupCallback) == 0) {
				mProgressDialog = ProgressDialog.show(this, null, getString(R.string.rinfra_waiting), true, false);
			}
		} else if(v.getId() == R.id.btn_auth) {
			Intent intent = new Intent(RInfraSignup.this, RInfraFirebaseAuth.class);
			startActivityForResult(intent, REQUESTCODE_FIREBASE_AUTH);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rinfra_signup);
		mRInfraCommon = RInfraCommon.getInstance();
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mUserName = (EditText) findViewById(R.id.user_name);
		mUserID = (EditText) findViewById(R.id.user_id);
		mUserPassword = (EditText) findViewById(R.id.password);
		mPasswordConf = (EditText) findViewById(R.id.passwd_confirm);
		mUserEmail = (EditText) findViewById(R.id.user_email);
		mUserPhone = (EditText) findViewById(R.id.user_phone);
		mBtnAuth = (Button) findViewById(R.id.btn_auth);
		mAuthComment = (TextView) findViewById(R.id.auth_comment);

		findViewById(R.id.btn_signup).setOnClickListener(this);
		Button btnDuplication = (Button) findViewById(R.id.duplication_check);
		btnDuplication.setPaintFlags(btnDuplication.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		btnDuplication.setOnClickListener(this);

		// With Firebase authentication enabled, email and phone start locked; onActivityResult
		// unlocks whichever field the chosen provider did not fill.
		if(isAuthFirebase()) {
			mBtnAuth.setOnClickListener(RInfraSignup.this);
			mBtnAuth.setVisibility(View.VISIBLE);
			mUserEmail.setEnabled(false);
			mUserPhone.setEnabled(false);
			mAuthComment.setVisibility(View.VISIBLE);
		}
	}
	boolean isAuthFirebase() {
		return ((RappManager.mRinfraOtp & RappManager.OTP_BITSET_FIREBASE) != 0);
	}
	void onClickSignup() {
		if(!mRInfraCommon.isValidID(mUserID.getText().toString())) {
			mAlert.warningAlert(getString(R.string.rinfra_id_warning)+"\n"+getString(R.string.rinfra_idcomment));
			return;
		}
		// The ID must equal the one the last duplication check approved, so editing the ID after a
		// successful check forces a new check.
		if (mCheckID == null || !mCheckID.equals(mUserID.getText().toString())) {
			mAlert.warningAlert(getString(R.string.rinfra_duplication_warning));
			return;
		}
		if(mUserPassword.getText().toString().equals(mPasswordConf.getText().toString()) == false) {
			mAlert.warningAlert(getString(R.string.rinfra_pw_same_warning));
			return;
		}
		if(mRInfraCommon.isValidPW(mUserPassword.getText().toString()) == false) {
			mAlert.warningAlert(getString(R.string.rinfra_pw_warning)+"\n"+getString(R.string.rinfra_passwordcomment));
			return;
		}
		// Sign-up is blocked until onActivityResult has recorded a Firebase provider in mAuthType.
		if(isAuthFirebase() && (mAuthType == null || mAuthType.length() == 0)) {
			mAlert.warningAlert(getString(R.string.rinfra_auth_must));
			return;
		}
		if(mUserName.getText().toString().length() > 0 &&
				mUserEmail.getText().toString().length() > 0 && mUserPhone.getText().toString().length() > 0) {
			// OTP verification is required when the phone number has not been verified yet
			if((RappManager.mRinfraOtp & (RappManager.OTP_BITSET_LOGIN | RappManager.OTP_BITSET_FIND_PW)) != 0) {
				// OTP runs only while the phone differs from mOtpPhone; after a successful OTP,
				// onActivityResult stores the phone and calls this method again, which then skips
				// this branch and sends the request. Changing the phone afterwards triggers OTP
				// again.
				if(!mUserPhone.getText().toString().equals(mOtpPhone)) {
					Intent intent = new Intent(this, RInfraOtp.class);
					intent.putExtra("OTP_PHONENUM", mUserPhone.getText().toString());
					intent.putExtra("OTP_USER", mUserID.getText().toString());
					startActivityForResult(intent, REQUESTCODE_OTP_ACTIVITY);
					overridePendingTransition(R.anim.hold,R.anim.hold);
					return;
				}
			}
			if(mRInfraCommon.requestSignUp(mUserName.getText().toString(),
					mUserID.getText().toString(), mUserPassword.getText().toString(),
					mUserPhone.getText().toString(), mUserEmail.getText().toString(),
					mAuthType, mSignupCallback) == 0) {
				mProgressDialog = ProgressDialog.show(this, null, getString(R.string.rinfra_waiting), true, false);
			}
		} else {
			mAlert.warningAlert(getString(R.string.rinfra_all_input_warning));
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed child activities change nothing, so a cancelled OTP leaves mOtpPhone
		// as it was.
		if(resultCode != RESULT_OK) return;
		if(requestCode == REQUESTCODE_OTP_ACTIVITY) {
			mOtpPhone = mUserPhone.getText().toString();
			onClickSignup();
		} else if(requestCode == REQUESTCODE_FIREBASE_AUTH) {
			String provider = data.getStringExtra("provider");
			if(provider == null) return;
			// Google sign-in supplies the email, so the phone field is unlocked for typing; phone
			// sign-in does the reverse. Any other provider returns early and leaves mAuthType
			// empty.
			if(provider.equals("google")) {
				mUserPhone.setEnabled(true);
				mUserEmail.setText(data.getStringExtra("email"));
			} else if(provider.equals("phone")) {
				mUserEmail.setEnabled(true);
				mUserPhone.setText(data.getStringExtra("phone"));
			} else return;
			mAuthComment.setText(getString(R.string.rinfra_auth_success) + " : " + provider);
			mAuthType = provider;
			// The auth button is disabled after success, so a provider can be chosen only once per
			// screen.
			mBtnAuth.setEnabled(false);
			mBtnAuth.setTextColor(Color.GRAY);
		}
	}
	private Handler.Callback mSignupCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(final Message msg) {
			mProgressDialog.dismiss();
			RInfraCommon.RspData rsp = (RInfraCommon.RspData)msg.obj;
			// A non-zero result is reported as a server warning; only a zero result has its
			// command and return value examined.
			if(rsp.result != 0) {
				mAlert.warningAlert(getString(R.string.rinfra_server_warning));
				return false;
			}
			if (rsp.command.equals("RINFRA_ID_DUPLICATION_CHECK")) {
				if (rsp.returnValue.equals("success")) {
					// Stores whatever the ID field holds when the reply arrives as the approved ID
					// that onClickSignup compares against.
					mCheckID = mUserID.getText().toString();
					mAlert.noticeAlert(getString(R.string.rinfra_id_duplication_success));
				} else {
					mAlert.noticeAlert(getString(R.string.rinfra_id_duplication_fail));
				}
			} else if (rsp.command.equals("RINFRA_SIGN_UP")) {
				if (rsp.returnValue.equals("success")) {
					mAlert.noticeAlertWithFinish(getString(R.string.rinfra_signup_success));
				} else {
					mAlert.noticeAlert(getString(R.string.rinfra_signup_fail)+"\n"+rsp.returnValue);
				}
			}
			return false;
		}
	};
}
