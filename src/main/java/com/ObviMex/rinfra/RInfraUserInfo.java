/*
 * Edits a user's name, access policy and allowed devices, working as an add form or an update form
 * depending on RInfraCommon.isUerInfoAdd(). The screen has two frames: a user frame with name, ID,
 * password and policy check boxes, and a device frame listing mDvrList, which is filled from
 * RInfraCommon and whose isChecked flags are toggled through the list. Pressing OK validates the
 * inputs, encodes the policy check boxes as a letter string and sends an add or update request.
 * AddCallback updates the local user list on success, while the ID-duplication check used in add
 * mode replies through mUserCallback.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ObviMex.R;

import java.util.ArrayList;
import java.util.Vector;

public class RInfraUserInfo extends Activity implements View.OnClickListener {
	private RInfraCommon mRinfraCommon;

	EditText mUserID;
	EditText mUserPassword;
	EditText mPasswordConf;
	EditText mUserName;
	/**
	 * ID last approved by the server duplication check; only add mode requires the entered ID to
	 * match it.
	 */
	String mCheckID = "";
	/**
	 * Devices shown in the device frame; each item's isChecked flag is the selection sent with add
	 * and update requests.
	 */
	public Vector<DvrItem> mDvrList = new Vector<DvrItem>();
	public RInfraAlert mAlert = new RInfraAlert(this);
	private ProgressDialog mProgressDialog = null;
	@Override
	public void onBackPressed() {
		// Back first returns from the device frame to the user frame and only leaves the activity
		// when the user frame is already showing.
		if(findViewById(R.id.fl_device).getVisibility() == View.VISIBLE) {
			findViewById(R.id.fl_user).setVisibility(View.VISIBLE);
			findViewById(R.id.fl_device).setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.cb_password) {
			if(((CheckBox)v).isChecked()) {
				findViewById(R.id.ll_password).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.ll_password).setVisibility(View.GONE);
			}
		} else if(v.getId() == R.id.duplication_check) {
			if(!mRinfraCommon.isValidID(mUserID.getText().toString())) {
				mAlert.warningAlert(getString(R.string.rinfra_id_warning)+"\n"+getString(R.string.rinfra_idcomment));
				return;
			}
			if (mRinfraCommon.requestIdDuplicationCheck(mUserID.getText().toString(), mUserCallback) == 0) {
				mProgressDialog = ProgressDialog.show(this, null, getString(R.string.rinfra_waiting), true, false);
			}
		} else if(v.getId() == R.id.all_device) {
			// When all devices is checked the device-list button is disabled so the device frame
			// cannot be opened; the request then carries allDevice as 1 along with mDvrList as it
			// stands.
			if(((CheckBox)v).isChecked()) {
				findViewById(R.id.device_list).setEnabled(false);
			} else {
				findViewById(R.id.device_list).setEnabled(true);
			}
		} else if(v.getId() == R.id.device_list) {
			findViewById(R.id.fl_user).setVisibility(View.GONE);
			findViewById(R.id.fl_device).setVisibility(View.VISIBLE);
		} else if(v.getId() == R.id.btn_ok) {
			// Each checked policy box appends one letter in the fixed order c, l, p, b, s, z, u;
			// e.g. security, live and PTZ checked gives "clz", and no box checked gives an empty
			// string. onCreate decodes the same letters back into check boxes.
			String policy = "";
			if(((CheckBox)findViewById(R.id.policy_security)).isChecked()) policy += 'c';
			if(((CheckBox)findViewById(R.id.policy_live)).isChecked()) policy += 'l';
			if(((CheckBox)findViewById(R.id.policy_play)).isChecked()) policy += 'p';
			if(((CheckBox)findViewById(R.id.policy_backup)).isChecked()) policy += 'b';
			if(((CheckBox)findViewById(R.id.policy_setup)).isChecked()) policy += 's';
			if(((CheckBox)findViewById(R.id.policy_ptz)).isChecked()) policy += 'z';
			if(((CheckBox)findViewById(R.id.policy_upgrade)).isChecked()) policy += 'u';
			boolean allDevice = ((CheckBox)findViewById(R.id.all_device)).isChecked();
			// A name is required in both modes; the remaining checks depend on the mode.
			if(mUserName.getText().toString().length() <= 0) {
				mAlert.warningAlert(getString(R.string.rinfra_all_input_warning));
				return;
			}
			if(mRinfraCommon.isUerInfoAdd()) {
				if(!mRinfraCommon.isValidID(mUserID.getText().toString())) {
					mAlert.warningAlert(getString(R.string.rinfra_id_warning)+"\n"+getString(R.string.rinfra_idcomment));
					return;
				}
				// The entered ID must equal the last ID the server approved, so changing it after
				// the check requires a new check.
				if (mCheckID == null || !mCheckID.equals(mUserID.getText().toString())) {
					mAlert.warningAlert(getString(R.string.rinfra_duplication_warning));
					return;
				}
				if(mUserPassword.getText().toString().equals(mPasswordConf.getText().toString()) == false) {
					mAlert.warningAlert(getString(R.string.rinfra_pw_same_warning));
					return;
				}
				if(mRinfraCommon.isValidPW(mUserPassword.getText().toString()) == false) {
					mAlert.warningAlert(getString(R.string.rinfra_pw_warning)+"\n"+getString(R.string.rinfra_passwordcomment));
					return;
				}
				// The callback keeps the name and ID so the local user list can be updated once
				// the server confirms.
				AddCallback callback = new AddCallback(mUserName.getText().toString(), mUserID.getText().toString());
				if(mRinfraCommon.requestAddUser(mUserID.getText().toString(), mUserPassword.getText().toString(),
						 mUserName.getText().toString(), policy, allDevice ? 1:0, mDvrList, callback) == 0) {
					mProgressDialog = ProgressDialog.show(this, null, getString(R.string.rinfra_waiting), true, false);
				}
			} else {
				// In update mode the password changes only when the password box is ticked;
				// otherwise null is passed and the two password fields are not checked at all.
				String password = null;
				if(((CheckBox)findViewById(R.id.cb_password)).isChecked()) {
					if(mUserPassword.getText().toString().equals(mPasswordConf.getText().toString()) == false) {
						mAlert.warningAlert(getString(R.string.rinfra_pw_same_warning));
						return;
					}
					if(mRinfraCommon.isValidPW(mUserPassword.getText().toString()) == false) {
						mAlert.warningAlert(getString(R.string.rinfra_pw_warning)+"\n"+getString(R.string.rinfra_passwordcomment));
						return;
					}
					password = mUserPassword.getText().toString();
				}
				// Update mode has no ID field of its own; the ID comes from the user currently
				// being edited in RInfraCommon.
				AddCallback callback = new AddCallback(mUserName.getText().toString(), mRinfraCommon.getUserInfoID());
				if(mRinfraCommon.requestUpdateUser(password, mUserName.getText().toString(),
						policy, allDevice ? 1:0, mDvrList, callback) == 0) {
					mProgressDialog = ProgressDialog.show(this, null, getString(R.string.rinfra_waiting), true, false);
				}
			}
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rinfra_user_info);
		mRinfraCommon = RInfraCommon.getInstance();
		// Starts from an empty list so only what loadUserDvrList adds is shown.
		mDvrList.clear();
		mRinfraCommon.loadUserDvrList(mDvrList);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		Button btnDuplication = (Button) findViewById(R.id.duplication_check);
		btnDuplication.setPaintFlags(btnDuplication.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		btnDuplication.setOnClickListener(this);
        
        mUserID = (EditText) findViewById(R.id.user_id);
        mUserPassword = (EditText) findViewById(R.id.password);
		mPasswordConf = (EditText) findViewById(R.id.passwd_confirm);
		mUserName = (EditText) findViewById(R.id.user_name);
		findViewById(R.id.all_device).setOnClickListener(this);
		findViewById(R.id.device_list).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);

		// Add mode shows the ID and password rows and defaults to all devices with only live
		// viewing allowed.
		if(mRinfraCommon.isUerInfoAdd()) {
			findViewById(R.id.ll_user_id).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_password).setVisibility(View.VISIBLE);
			((CheckBox)findViewById(R.id.all_device)).setChecked(true);
			findViewById(R.id.device_list).setEnabled(false);
			((CheckBox)findViewById(R.id.policy_live)).setChecked(true);
		} else {
			// Edit mode decodes the stored policy letters into check boxes, e.g. "lp" ticks live
			// and play; bytes other than the seven known letters are ignored.
			String policy = mRinfraCommon.getUserInfoPolicy();
			byte[] ba = policy.getBytes();
			findViewById(R.id.cb_password).setVisibility(View.VISIBLE);
			findViewById(R.id.cb_password).setOnClickListener(this);
			((EditText) findViewById(R.id.user_name)).setText(mRinfraCommon.getUserInfoName());
			for (int i = 0; i < ba.length; i++) {
				switch (ba[i]) {
					case 'c':
						((CheckBox) findViewById(R.id.policy_security)).setChecked(true);
						break;
					case 'l':
						((CheckBox) findViewById(R.id.policy_live)).setChecked(true);
						break;
					case 'p':
						((CheckBox) findViewById(R.id.policy_play)).setChecked(true);
						break;
					case 'b':
						((CheckBox) findViewById(R.id.policy_backup)).setChecked(true);
						break;
					case 's':
						((CheckBox) findViewById(R.id.policy_setup)).setChecked(true);
						break;
					case 'z':
						((CheckBox) findViewById(R.id.policy_ptz)).setChecked(true);
						break;
					case 'u':
						((CheckBox) findViewById(R.id.policy_upgrade)).setChecked(true);
						break;
				}
			}
			findViewById(R.id.device_list).setEnabled(!mRinfraCommon.getUserInfoAllDevice());
			if(mRinfraCommon.getUserInfoAllDevice()) {
				((CheckBox) findViewById(R.id.all_device)).setChecked(true);
			} else {
				// Device selections are matched by MAC address; a stored MAC with no matching item
				// in mDvrList is ignored.
				String[] devices = mRinfraCommon.getUserInfoDevices();
				if (devices != null && devices.length > 0) {
					for(String device : devices) {
						for(DvrItem item : mDvrList) {
							if(device.equals(item.dvrMac)) {
								item.isChecked = true;
							}
						}
					}
				}
			}
		}
		// The adapter must exist before dvrListReflash copies mDvrList, including the check flags
		// set above, into it.
		dvrListCreate();
		dvrListReflash();
	}

	/**
	 * Toggles the check state of the selected device item
	 */
	private AdapterView.OnItemClickListener mClickListItem = new AdapterView.OnItemClickListener() {
		// The row position is used as the index into mDvrList, which holds because dvrListReflash
		// adds rows in list order. The item flag, the visible check box and the adapter's copy are
		// all updated so a redrawn row shows the same state.
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			CustomAdapter adapter = (CustomAdapter) mListView.getAdapter();
			DvrItem dvrItem = mDvrList.get(pos);
			CheckBox cb = v.findViewById(R.id.item_check);
			if(dvrItem.isChecked) {
				cb.setChecked(false);
				dvrItem.isChecked = false;
			} else {
				dvrItem.isChecked = true;
				cb.setChecked(true);
			}
			adapter.setItemChecked(pos, dvrItem.isChecked);
		}
	};
	public static class DvrItem {
		public String dvrName = "";
		public String dvrMac = "";
		public String dvrIP = "";
		public boolean isChecked = false;
	}


	private ListView mListView;
	void dvrListCreate() {
		mListView = (ListView) this.findViewById(R.id.listview);
		CustomAdapter adapter = new CustomAdapter();
		//리스트뷰와 어댑터 연결
		mListView.setOnItemClickListener(mClickListItem);
		mListView.setAdapter(adapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
	/**
	 * Returns the adapter's stored position, which starts at -1.
	 */
	int dvrListPosition() {
		CustomAdapter adapter = (CustomAdapter) mListView.getAdapter();
		return adapter.mPosition;
	}
	
	/**
	 * Rebuilds the adapter rows from mDvrList; each row's secondary text is the MAC, a comma and
	 * space, then the IP.
	 */
	void dvrListReflash() {
		CustomAdapter adapter = (CustomAdapter) mListView.getAdapter();
		adapter.clear();
		for(int i=0;i<mDvrList.size();i++) {
			DvrItem dvrItem = mDvrList.get(i);
			adapter.add(dvrItem.dvrName, dvrItem.dvrMac + ", " + dvrItem.dvrIP, dvrItem.isChecked);
		}
		adapter.notifyDataSetChanged();
	}
	/**
	 * Each row is an Object[] of name, secondary text and a Boolean checked flag; setItemChecked
	 * writes the flag so redrawn rows match the item.
	 */
	private class CustomAdapter extends BaseAdapter {
		private ArrayList<Object> mData = new ArrayList<>();
		private int mPosition = -1;
		private LayoutInflater mInflater;
		public CustomAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		public void add(String name, String ip, boolean isCheck) {
			Object[] item = {name, ip, isCheck};
			mData.add(item);
		}
		public void remove(int i) {
			mData.remove(i);
			notifyDataSetChanged();
		}
		public void clear() {
			mData.clear();
		}
		public void setItemChecked(int i, boolean isCheck) {
			Object[] item = (Object[])mData.get(i);
			item[2] = isCheck;
		}
		@Override
		public int getCount() {
			return mData.size();
		}
		@Override
		public Object getItem(int i) {
			return mData.get(i);
		}
		@Override
		public long getItemId(int i) {
			return i;
		}
		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup) {
			// Reuses a recycled row when one is given; all three fields are set every time so no
			// state from another row carries over.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.rinfra_check_list_item, null);
			}
			Object[] item = (Object[])mData.get(i);
			TextView itemName = convertView.findViewById(R.id.item_name);
			TextView itemSecondary = convertView.findViewById(R.id.item_secondary);
			CheckBox itemCheck = convertView.findViewById(R.id.item_check);
			itemName.setText((String)item[0]);
			itemSecondary.setText((String)item[1]);
			itemCheck.setChecked((Boolean)item[2]);
			return convertView;
		}
	}




	/**
	 * Handles both add and update replies; the command name decides whether the stored name and ID
	 * are added to or updated in RInfraCommon's user list.
	 */
	private class AddCallback implements Handler.Callback {

		String mUserName;
		String mUserID;
		public AddCallback(String userName, String userID) {
			this.mUserName = userName;
			this.mUserID = userID;
		}
		@Override
		public boolean handleMessage(final Message msg) {
			mProgressDialog.dismiss();
			RInfraCommon.RspData rsp = (RInfraCommon.RspData)msg.obj;
			if(rsp.result != 0) {
				mAlert.warningAlert(getString(R.string.rinfra_server_warning));
				return false;
			}
			// An exception while reading the reply or updating the local list is shown as a server
			// warning instead of escaping the handler.
			try {
				boolean isAddUser = rsp.command.equals("RINFRA_ADD_USER");
				if (rsp.returnValue.equals("success")) {
					if(isAddUser) {
						mRinfraCommon.addUserItem(mUserName, mUserID);
					} else {
						mRinfraCommon.updateUserItem(mUserName, mUserID);
					}
					mAlert.noticeAlertWithFinish(getString(R.string.rinfra_user_set_success));
				} else {
					mAlert.warningAlert(getString(R.string.rinfra_user_set_fail)+"\n"+rsp.returnValue);
				}
			} catch(Exception e) {
				mAlert.warningAlert(getString(R.string.rinfra_server_warning));
			}
			return false;
		}
	}

	/**
	 * Used only for the ID-duplication check; on success it stores the ID field's text at reply
	 * time as mCheckID, which the add path in onClick compares against.
	 */
	private Handler.Callback mUserCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(final Message msg) {
			mProgressDialog.dismiss();
			RInfraCommon.RspData rsp = (RInfraCommon.RspData)msg.obj;
			if(rsp.result != 0) {
				mAlert.warningAlert(getString(R.string.rinfra_server_warning));
				return false;
			}
			if (rsp.command.equals("RINFRA_ID_DUPLICATION_CHECK")) {
				if (rsp.returnValue.equals("success")) {
					mCheckID = mUserID.getText().toString();
					mAlert.noticeAlert(getString(R.string.rinfra_id_duplication_success));
				} else {
					mAlert.noticeAlert(getString(R.string.rinfra_id_duplication_fail));
				}
			}
			return false;
		}
	};
}
