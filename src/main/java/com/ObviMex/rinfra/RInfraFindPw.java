/*
 * Resets a forgotten password in three steps on one screen. Request sends the ID and phone number;
 * a success reply carries a hash of the one-time code and a user key, and enables OK. OK compares
 * the SHA-256 of the typed code with that hash locally before showing the new-password fields. The
 * last step sends ID, code, user key and new password; on success a notice appears whose OK
 * finishes the activity.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.rinfra.RInfraCommon.RspOtpPwBegin;
import com.ObviMex.rinfra.RInfraCommon.RspOtpPwChange;

public class RInfraFindPw extends Activity implements View.OnClickListener {
	private ProgressDialog mProgressDialog = null;
	private RInfraCommon mRInfraCommon;
	/**
	 * Created during field initialization; the alert only keeps the activity reference, so it can
	 * build dialogs later, once the window exists.
	 */
	public RInfraAlert mAlert = new RInfraAlert(this);

	private EditText mEditId;
	private EditText mEditPhonenum;
	private EditText mEditAuth;
	private TextView mErrorMsg;
	/**
	 * mOtpHash and mUserKey come from the begin reply, and mOtpNum is the code that matched; all
	 * three feed the change request.
	 */
	private String mOtpHash;
	private String mUserKey;
	private String mOtpNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rinfra_find_pw);
		mRInfraCommon = RInfraCommon.getInstance();

		mEditId = (EditText) findViewById(R.id.user_id);
		mEditPhonenum = (EditText) findViewById(R.id.edit_phone_number);
		mEditAuth = (EditText) findViewById(R.id.edit_auth_num);
		mErrorMsg = (TextView) findViewById(R.id.tv_errormessage);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_request).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_new_pw).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_back) {
			onBackPressed();
		} else if (id == R.id.btn_request) {
			if (mEditId.getText().toString().length() == 0 || mEditPhonenum.getText().toString().length() == 0) {
				mErrorMsg.setText(R.string.rinfra_otp_input_number);
				return;
			}
			mErrorMsg.setText("");
			// A return of 0 leads to a non-cancelable progress dialog, which the reply callback
			// dismisses; any other return shows nothing.
			if (mRInfraCommon.requestOtpPwBegin(mEditId.getText().toString(), mEditPhonenum.getText().toString(), mOtpPwBeginCallback) == 0)
				mProgressDialog = ProgressDialog.show(this, null, getString(R.string.rinfra_waiting), true, false);
		} else if (id == R.id.btn_ok) {
			String code = mEditAuth.getText().toString();
			if (code.length() == 0) {
				mErrorMsg.setText(R.string.rinfra_otp_input_authnum);
				return;
			}
			// Letter case of the two digests is ignored, so the server may send the hash in upper
			// or lower case and still match.
			if (!RappManager.sha256String(code).toUpperCase().equals(mOtpHash.toUpperCase())) {
				mErrorMsg.setText(R.string.rinfra_otp_authfail);
				return;
			}
			mErrorMsg.setText("");
			// Kept so that later edits to the code field cannot change what the change request
			// sends.
			mOtpNum = code;
			findViewById(R.id.ll_password).setVisibility(View.VISIBLE);
		} else if (id == R.id.btn_new_pw) {
			String newPw = ((EditText) findViewById(R.id.password)).getText().toString();
			if (!newPw.equals(((EditText) findViewById(R.id.passwd_confirm)).getText().toString())) {
				mAlert.warningAlert(getString(R.string.rinfra_pw_same_warning));
				return;
			}
			if (!mRInfraCommon.isValidPW(newPw)) {
				mAlert.warningAlert(getString(R.string.rinfra_pw_warning) + "\n" + getString(R.string.rinfra_passwordcomment));
				return;
			}
			if (mRInfraCommon.requestOtpPwChange(mEditId.getText().toString(), mOtpNum, mUserKey, newPw, mOtpPwChangeCallback) == 0)
				mProgressDialog = ProgressDialog.show(this, null, getString(R.string.rinfra_waiting), true, false);
		}
	}

	/**
	 * Handles the begin reply. A non-zero result shows the server warning; otherwise returnValue
	 * names the outcome. Returning false lets the Handler's own handleMessage run as well.
	 */
	private Handler.Callback mOtpPwBeginCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			mProgressDialog.dismiss();
			RspOtpPwBegin rsp = (RspOtpPwBegin) msg.obj;
			if (rsp.result != 0) {
				mAlert.warningAlert(getString(R.string.rinfra_server_warning));
			} else if (rsp.returnValue.equals("success")) {
				mOtpHash = rsp.otphash;
				mUserKey = rsp.user_key;
				// Enabling OK here is what opens step two, once a hash to compare against is
				// stored.
				findViewById(R.id.btn_ok).setEnabled(true);
			} else if (rsp.returnValue.equals("checkphone")) {
				mErrorMsg.setText(R.string.rinfra_otp_checkphone);
			} else if (rsp.returnValue.equals("noregist")) {
				mErrorMsg.setText(R.string.rinfra_otp_noregist);
			} else {
				mErrorMsg.setText(getString(R.string.rinfra_known) + " : " + rsp.returnValue);
			}
			return false;
		}
	};

	private Handler.Callback mOtpPwChangeCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			mProgressDialog.dismiss();
			RspOtpPwChange rsp = (RspOtpPwChange) msg.obj;
			if (rsp.result != 0) {
				mAlert.warningAlert(getString(R.string.rinfra_server_warning));
			} else if (rsp.returnValue.equals("success")) {
				mAlert.noticeAlertWithFinish(getString(R.string.rinfra_user_set_success));
			} else {
				mAlert.warningAlert(getString(R.string.rinfra_known) + " : " + rsp.returnValue);
			}
			return false;
		}
	};
}
