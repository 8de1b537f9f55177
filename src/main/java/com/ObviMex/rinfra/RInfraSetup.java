package com.ObviMex.rinfra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.rinfra.RInfraCommon.RspGetManagerInfo;
import com.ObviMex.rinfra.RInfraCommon.RspGetMyInfo;
import com.ObviMex.rinfra.RInfraCommon.RspGetUserList;
import com.ObviMex.rinfra.RInfraCommon.RspSearchManager;
import com.ObviMex.rinfra.RInfraCommon.RspSetMyInfo;

/**
 * Account settings screen for the RInfra service. On create it hides the subscriber-only and push
 * parts as needed, then asks the server for the user's info. Each button sends one request through
 * RInfraCommon with a Handler.Callback and shows a progress dialog when the call returns 0. The
 * callback dismisses the dialog and acts on the reply: it fills fields, opens the user list or
 * manager screen, or rolls back the push switch. Logout is not done here; the screen returns
 * RESULT_OK with a "logout" extra for its caller to act on.
 */
public class RInfraSetup extends Activity implements View.OnClickListener {
	private ProgressDialog mProgressDialog = null;
	private RInfraCommon mRInfraCommon;
	/**
	 * The alert holds only this activity, so creating it before onCreate works.
	 */
	public RInfraAlert mAlert = new RInfraAlert(this);

	private EditText mUserName;
	private EditText mUserPhone;
	private EditText mUserEmail;
	private EditText mPassword;
	private EditText mPasswdConfirm;
	private EditText m112Msg;
	private CheckBox mPushEnable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rinfra_setup);
		mRInfraCommon = RInfraCommon.getInstance();

		mUserName = (EditText) findViewById(R.id.user_name);
		mUserPhone = (EditText) findViewById(R.id.user_phone);
		mUserEmail = (EditText) findViewById(R.id.user_email);
		mPassword = (EditText) findViewById(R.id.password);
		mPasswdConfirm = (EditText) findViewById(R.id.passwd_confirm);
		m112Msg = (EditText) findViewById(R.id.edit_112msg);
		mPushEnable = (CheckBox) findViewById(R.id.push_enable);

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.goto_user_list).setOnClickListener(this);
		findViewById(R.id.goto_manager).setOnClickListener(this);
		findViewById(R.id.goto_push_conf).setOnClickListener(this);
		findViewById(R.id.logout).setOnClickListener(this);
		mPushEnable.setOnClickListener(this);

		// Non-subscribers get no user-list or manager entries.
		if (!mRInfraCommon.isSubscriber()) {
			findViewById(R.id.goto_user_list).setVisibility(View.GONE);
			findViewById(R.id.goto_manager).setVisibility(View.GONE);
		}
		// Only these two packages show the editable message, filled from the value RInfraCommon
		// holds.
		if (RappManager.mPackage == RappManager.PACKAGE_KPSKT || RappManager.mPackage == RappManager.PACKAGE_KPSCCTV) {
			m112Msg.setVisibility(View.VISIBLE);
			m112Msg.setText(mRInfraCommon.mPref112Msg);
		}
		// The switch starts checked when the device's current registration ID equals the push
		// token RInfraCommon has stored. Any other token shows it unchecked.
		if (RInfraPush.getInstance(this).enablePush())
			mPushEnable.setChecked(RInfraPush.mRegId.equals(mRInfraCommon.getPushToken()));
		else
			findViewById(R.id.push_group).setVisibility(View.GONE);

		if (mRInfraCommon.requestGetMyInfo(mGetMyInfoCallback) == 0)
			showProgress();
	}

	/**
	 * Indeterminate and not cancelable; every callback dismisses it first.
	 */
	void showProgress() {
		mProgressDialog = ProgressDialog.show(this, null, getString(R.string.rinfra_waiting), true, false);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_back) {
			onBackPressed();
		} else if (id == R.id.btn_ok) {
			onClickSave();
		} else if (id == R.id.goto_user_list) {
			if (mRInfraCommon.requestGetUserList(mGetUserListCallback) == 0)
				showProgress();
		} else if (id == R.id.goto_manager) {
			if (mRInfraCommon.requestGetManagerInfo(mManagerCallback) == 0)
				showProgress();
		} else if (id == R.id.push_enable) {
			// The checkbox has already flipped by the time onClick runs, so isChecked is the state
			// being requested.
			if (mRInfraCommon.requestSetPush(mPushEnable.isChecked(), mSetPushCallback) == 0)
				showProgress();
		} else if (id == R.id.goto_push_conf) {
			startActivity(new Intent(this, RInfraPushConf.class));
		} else if (id == R.id.logout) {
			setResult(RESULT_OK, new Intent().putExtra("logout", true));
			finish();
		}
	}

	/**
	 * Validates an optional new password, saves the 112 message locally, and sends name, phone,
	 * email and password. An empty password field becomes null, meaning no password change. A
	 * filled one must match the confirmation and pass isValidPW; otherwise a warning shows and
	 * nothing is sent.
	 */
	void onClickSave() {
		String newPw = mPassword.getText().toString();
		if (newPw.length() == 0) {
			newPw = null;
		} else if (!newPw.equals(mPasswdConfirm.getText().toString())) {
			mAlert.warningAlert(getString(R.string.rinfra_pw_same_warning));
			return;
		} else if (!mRInfraCommon.isValidPW(newPw)) {
			mAlert.warningAlert(getString(R.string.rinfra_pw_warning) + "\n" + getString(R.string.rinfra_passwordcomment));
			return;
		}
		// The message field is visible only for the packages checked in onCreate, so other
		// packages never overwrite the stored message.
		if (m112Msg.getVisibility() == View.VISIBLE)
			mRInfraCommon.save112Msg(m112Msg.getText().toString());
		if (mRInfraCommon.requestSetMyInfo(newPw, mUserName.getText().toString(), mUserPhone.getText().toString(),
				mUserEmail.getText().toString(), mSetMyInfoCallback) == 0)
			showProgress();
	}

	/**
	 * Asks for a manager ID in a dialog; an empty entry just closes the dialog with no request.
	 * The search reply goes to mManagerCallback, the same handler the manager-info request uses.
	 */
	void searchManager() {
		LayoutInflater inflater = getLayoutInflater();
		final View layout = inflater.inflate(R.layout.rinfra_id_search, (ViewGroup) findViewById(R.id.layout_root));
		final EditText editId = (EditText) layout.findViewById(R.id.edit_id);
		AlertDialog.Builder builder = RappManager.makeAlert(this);
		builder.setTitle(R.string.rinfra_input_search_id);
		builder.setView(layout);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (editId.getText().toString().length() == 0) return;
				if (mRInfraCommon.requestSearchManager(editId.getText().toString(), mManagerCallback) == 0)
					showProgress();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * Opens the manager screen with the four values as extras under RInfraSetupMana's keys.
	 */
	void startSetupMana(String managerId, String managerName, String managerPhone, String managerPolicy) {
		Intent intent = new Intent(this, RInfraSetupMana.class);
		intent.putExtra(RInfraSetupMana.KEY_MANAGER_ID, managerId);
		intent.putExtra(RInfraSetupMana.KEY_MANAGER_NAME, managerName);
		intent.putExtra(RInfraSetupMana.KEY_MANAGER_PHONE, managerPhone);
		intent.putExtra(RInfraSetupMana.KEY_MANAGER_POLICY, managerPolicy);
		startActivity(intent);
	}

	private Handler.Callback mGetMyInfoCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			mProgressDialog.dismiss();
			RspGetMyInfo rsp = (RspGetMyInfo) msg.obj;
			if (rsp.result != 0) {
				mAlert.warningAlert(getString(R.string.rinfra_server_warning));
			} else if (rsp.returnValue.equals("success")) {
				mUserName.setText(rsp.user_name);
				mUserPhone.setText(rsp.user_phone);
				mUserEmail.setText(rsp.user_email);
			} else {
				mAlert.warningAlert(getString(R.string.rinfra_known) + "\n" + rsp.returnValue);
			}
			return false;
		}
	};

	private Handler.Callback mSetMyInfoCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			mProgressDialog.dismiss();
			RspSetMyInfo rsp = (RspSetMyInfo) msg.obj;
			if (rsp.result != 0) {
				mAlert.warningAlert(getString(R.string.rinfra_server_warning));
			} else if (rsp.returnValue.equals("success")) {
				// When the reply carries new_pw, it becomes the saved login password. The password
				// fields are cleared on every success.
				if (rsp.new_pw != null)
					mRInfraCommon.setLoginPW(rsp.new_pw);
				mPassword.setText("");
				mPasswdConfirm.setText("");
				mAlert.noticeAlert(getString(R.string.rinfra_user_set_success));
			} else {
				mAlert.warningAlert(getString(R.string.rinfra_user_set_fail) + "\n" + rsp.returnValue);
			}
			return false;
		}
	};

	private Handler.Callback mGetUserListCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			mProgressDialog.dismiss();
			RspGetUserList rsp = (RspGetUserList) msg.obj;
			if (rsp.result != 0) {
				mAlert.warningAlert(getString(R.string.rinfra_server_warning));
			} else if (rsp.returnValue.equals("success")) {
				// The list is handed to RInfraCommon rather than to the Intent, which carries no
				// extras.
				mRInfraCommon.setUserListData(rsp);
				startActivity(new Intent(RInfraSetup.this, RInfraUserList.class));
			} else {
				mAlert.warningAlert(getString(R.string.rinfra_known) + "\n" + rsp.returnValue);
			}
			return false;
		}
	};

	/**
	 * Serves both the manager-info request and the search started from searchManager, and tells
	 * them apart by reply type. Example: an info reply of "nodata" means no manager is set, so the
	 * search dialog opens; a search reply of "nodata" falls through to the generic warning.
	 */
	private Handler.Callback mManagerCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			mProgressDialog.dismiss();
			RInfraCommon.RspData rsp = (RInfraCommon.RspData) msg.obj;
			if (rsp.result != 0) {
				mAlert.warningAlert(getString(R.string.rinfra_server_warning));
			} else if (rsp.returnValue.equals("success")) {
				if (rsp instanceof RspGetManagerInfo) {
					RspGetManagerInfo info = (RspGetManagerInfo) rsp;
					startSetupMana(info.manager_id, info.manager_name, info.manager_phone, info.manager_policy);
				} else {
					RspSearchManager info = (RspSearchManager) rsp;
					startSetupMana(info.manager_id, info.manager_name, info.manager_phone, info.manager_policy);
				}
			} else if (rsp.returnValue.equals("nodata") && rsp instanceof RspGetManagerInfo) {
				searchManager();
			} else {
				mAlert.warningAlert(getString(R.string.rinfra_known) + "\n" + rsp.returnValue);
			}
			return false;
		}
	};

	/**
	 * On failure the switch is flipped back, since it already changed when tapped. On success, the
	 * stored token becomes the device registration ID when the switch is on, or an empty string
	 * when it is off, which keeps the check in onCreate consistent.
	 */
	private Handler.Callback mSetPushCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			mProgressDialog.dismiss();
			RInfraCommon.RspData rsp = (RInfraCommon.RspData) msg.obj;
			if (rsp.result != 0) {
				mPushEnable.setChecked(!mPushEnable.isChecked());
				mAlert.warningAlert(getString(R.string.rinfra_server_warning));
			} else if (rsp.returnValue.equals("success")) {
				mRInfraCommon.setPushToken(mPushEnable.isChecked() ? RInfraPush.mRegId : "");
			} else {
				mPushEnable.setChecked(!mPushEnable.isChecked());
				mAlert.warningAlert(getString(R.string.rinfra_user_set_fail) + "\n" + rsp.returnValue);
			}
			return false;
		}
	};
}
