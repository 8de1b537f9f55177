/*
 * Shows one subscriber's devices to a manager account. From this list the user can search by name,
 * rename a device or change its tag, pick its connection path, open live view, monitor mirroring,
 * web setup or map placement, and add a device by scanning a QR code that holds a MAC address. The
 * full device list comes from the RInfraCommon singleton's login data, and a filtered copy feeds
 * the list adapter below a fixed search row. Server requests go through RInfraCommon with
 * Handler.Callback fields: a progress dialog is shown when a request call returns 0, and the
 * matching callback dismisses it and reports the returned status. Any per-device action first
 * stores the device in mSelectedDevice, which the callbacks and gotoDvr read later.
 */
package com.ObviMex.rinfra;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.site.DvrSite;
import com.google.zxing.client.android.CaptureActivity;

import java.util.ArrayList;
import java.util.Date;

/**
 * Serves as the click listener for the map and add buttons; every other view gets an anonymous
 * listener.
 */
public class RInfraManaDeviceList extends Activity implements View.OnClickListener {
	public RappManager mRappManager;

	public RInfraCommon mRInfraCommon;
	/**
	 * Full device list: it starts as the login data's devices and is replaced by the
	 * subscriber-info response after a device is added. The duplicate-MAC check and the name
	 * search both read this list, never the filtered one.
	 */
	public ArrayList<RInfraCommon.RspDeviceItem> mDeviceItemList;
	/**
	 * Rows the adapter shows after the search row. This is either a reference copy of
	 * mDeviceItemList made by makeAllList or a name-filtered subset built by serachAction.
	 */
	private ArrayList<RInfraCommon.RspDeviceItem> mListDevices;

	/**
	 * Request code passed to the permission check and matched in onRequestPermissionsResult, so
	 * that a granted camera permission resumes the QR scan.
	 */
	private static final int PERMISSION_CODE_CAMERA = 11;
	private String mUserID;
	private String mUserName;

	/**
	 * Shared by every server request: it is set when a request starts and dismissed by whichever
	 * callback answers, so only one waiting dialog is tracked at a time.
	 */
	private ProgressDialog mProgressDialog = null;
	public RInfraAlert mAlert = new RInfraAlert(this);

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.map_viewer: {
				// The map opens only if at least one device has a non-empty position; if none has
				// one, for example with an empty list, a warning is shown instead.
				for(RInfraCommon.RspDeviceItem item : mDeviceItemList) {
					if(item.position != null && item.position.length() > 0) {
						Intent intent = new Intent(this, RInfraMapViewer.class);
						startActivity(intent);
						return;
					}
				}
				mAlert.warningAlert(getString(R.string.rinfra_map_no_data));
			} break;
			case R.id.add_device: {
				// Shows the user ID and QR instructions first, and the camera is only reached
				// after the user confirms this dialog.
				mAlert.askAlert(getString(R.string.add) + " - " + getString(R.string.site_add_qr_camera),
					getString(R.string.rinfra_user_id)+" : "+mUserID + "\n\n" +
					getString(R.string.rinfra_qrcode_msg), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// A true result returns without scanning. In that case the scan starts
						// only if onRequestPermissionsResult later receives a grant for
						// PERMISSION_CODE_CAMERA. A false result starts the scan at once.
						if (RappManager.appCheckPermissionWithCode(RInfraManaDeviceList.this, Manifest.permission.CAMERA, PERMISSION_CODE_CAMERA)) {
							return;
						}
						else {
							goToQrcode();
						}
					}
				});
			} break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first entry is read because a single permission is asked for. An empty array,
		// as the platform delivers for an interrupted request, does nothing.
		if (grantResults == null || grantResults.length == 0) {
			return;
		}
		if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
			return;
		}
		switch (requestCode) {
			case PERMISSION_CODE_CAMERA:
				goToQrcode();
				break;
		}
	}

	/**
	 * Launches the zxing scanner by its SCAN action. NO_HISTORY keeps it off the back stack, and
	 * the scanned text returns to onActivityResult under RINFRA_CALL_QRCODE_CAM.
	 */
	void goToQrcode() {
		Intent intent = new Intent(RInfraManaDeviceList.this, CaptureActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.setAction("com.google.zxing.client.android.SCAN");
		startActivityForResult(intent, RINFRA_CALL_QRCODE_CAM);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rinfra_mana_device_list);

		// RappManager is given this activity as its context; it is later used to build alerts and
		// to open the DVR screens.
		mRappManager = RappManager.getInstance();
		mRappManager.setContext(this);

		{
			// The device list must be loaded before dvrListCreate, because makeAllList iterates
			// mDeviceItemList.
			mRInfraCommon = RInfraCommon.getInstance();
			RInfraCommon.RspLogin loginData = mRInfraCommon.getLoginData();
			mDeviceItemList = loginData.devices;
		}
		mUserName = getIntent().getStringExtra("user_name");
		mUserID = getIntent().getStringExtra("user_id");
		// If either extra is missing, both are cleared so that name and ID stay consistent. An
		// empty name leaves group_add at its layout default and the title unchanged.
		if(mUserName == null || mUserID == null) {
			mUserName = "";
			mUserID = "";
		}
		if(mUserName.length() > 0){
			findViewById(R.id.group_add).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.tv_title)).setText(mUserName + " - " + getString(R.string.rinfra_device_list));
		}

		findViewById(R.id.add_device).setOnClickListener(this);
		findViewById(R.id.map_viewer).setOnClickListener(this);

		// dvrListCreate builds mListDevices and attaches the adapter, and the refresh then asks
		// the list to redraw.
		dvrListCreate();
		dvrListReflash();

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * Turns a scanned code into lowercase "xx:xx:xx:xx:xx:xx" form. A 12-character code gets
	 * colons inserted. For example, "001A2B3C4D5E" becomes "00:1a:2b:3c:4d:5e". A 17-character
	 * code must already have colons at indexes 2, 5, 8, 11 and 14, with hex digits everywhere
	 * else. Any bad character clears strMAC, and the 17-length test below then rejects the code.
	 */
	void verifyQrstring(String qrcode) {
		// MAC 정보 입력
		String strMAC = "";
		if (qrcode != null) {
			if (qrcode.length() == 12) {
				byte[] arrBytes = qrcode.toLowerCase().getBytes();
				for (int i = 0; i < arrBytes.length; i++) {
					byte cc = arrBytes[i];
					if (('0' <= cc && cc <= '9') || ('a' <= cc && cc <= 'f')) {
						strMAC += new String(arrBytes, i, 1);
						// A colon follows indexes 1, 3, 5, 7 and 9 but not the last digit at 11,
						// so 12 digits plus 5 colons give 17 characters.
						if (i % 2 == 1 && i < 11) {
							strMAC += ":";
						}
					}
					else {
						strMAC = "";
						break;
					}
				}
			}
			else if (qrcode.length() == 17) {
				byte[] arrBytes = qrcode.toLowerCase().getBytes();
				for (int i = 0; i < arrBytes.length; i++) {
					byte cc = arrBytes[i];
					// Every third character, starting at index 2, must be a colon; with a dash as
					// separator, for example, the code fails at index 2.
					if (i%3 == 2) {
						if (cc == ':') {
							strMAC += new String(arrBytes, i, 1);
						}
						else {
							strMAC = "";
							break;
						}
					}
					else {
						if (('0' <= cc && cc <= '9') || ('a' <= cc && cc <= 'f')) {
							strMAC += new String(arrBytes, i, 1);
						}
						else {
							strMAC = "";
							break;
						}
					}
				}				
			}
		}
		
		// A null code, a code of any other length, or a rejected character all leave strMAC
		// shorter than 17, so this single length test covers every failure.
		if(strMAC.length() != 17) {
			mAlert.warningAlert(getString(R.string.unknown_qr_code));
			return;
		}
		// 동일 디바이스가 있는지 찾기
		for(RInfraCommon.RspDeviceItem item : mDeviceItemList){
			// Compares against the full list rather than the filtered rows, so a device hidden by
			// the search is still caught as a duplicate.
			if(item.mac_address.equals(strMAC)){
				mAlert.warningAlert(getString(R.string.rinfra_existme));
				return;
			}
		}

		// The waiting dialog appears only when the request was issued (return value 0);
		// mAddDeviceByManagerCallback dismisses it.
		if (mRInfraCommon.requestAddDeviceByManager(strMAC, mUserID, mAddDeviceByManagerCallback) == 0) { 
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.rinfra_waiting), true, false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored. For the scanner, the decoded text arrives in the
		// SCAN_RESULT extra.
		if (resultCode == Activity.RESULT_CANCELED) {
			return;
		}
		switch(requestCode){
		case RINFRA_CALL_QRCODE_CAM:
			Bundle bun = data.getExtras();
			String strResult = bun.getString("SCAN_RESULT");
			verifyQrstring(strResult);
			break;
		}
	}

	public void dvrMonitorStart(DvrSite site) {
		// Nothing opens when the site or its IP is null.
		if (site != null && site.m_strIP != null) {
			mRappManager.gotoDvrMonitorSite(site);
		}
	}
	public void dvrStart(DvrSite site, Date date) {
		// Live view passes a null date from gotoDvr.
		if (site != null && site.m_strIP != null) {
			mRappManager.gotoDvrSite(site, date);
		}
	}

	/**
	 * Last password typed in gotoCheckDvr's dialog. It is pre-filled the next time that dialog
	 * opens and is held only in this activity's memory.
	 */
	private String mPrevInputPw = "";

	/**
	 * Answers the device-key request that gotoDvr makes for web setup. On success it opens the
	 * browser at an address built from mSelectedDevice: the host comes from its selected connect
	 * type, and devkey is the server's key followed by device_hash.
	 */
	private Handler.Callback mGetDevKeyCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			mProgressDialog.dismiss();
			RInfraCommon.RspGetDevKey res = (RInfraCommon.RspGetDevKey) msg.obj;
			// A nonzero result gets the generic server warning; otherwise the server's returnValue
			// string picks the outcome.
			if (res.result == 0) {
				if (res.returnValue.equals("success")) {
					//parameter
					//- mac	:	장비고유번호
					//- ip	:	접속ip
					//- port	:	접속port
					//- https_enable	:	https 등록장비의 경우 =true
					//- devkey	:	장비의 pw
					String connectInfo = getConnectTypeInfo(mSelectedDevice, mSelectedDevice.selectConnect);

					String toMyWeb = "https://" + RappManager.mRinfraServer + "/goMyWeb.jsp"
							+ "?ip=" + connectInfo
							+ "&port=" + mSelectedDevice.web_port
							+ "&mac=" + mSelectedDevice.mac_address
							+ "&https_enable=" + mSelectedDevice.https_enable
							+ "&devkey=" + res.devKey + mSelectedDevice.device_hash;
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(toMyWeb));
					startActivity(intent);
				}
				else {
					mAlert.warningAlert(getString(R.string.rinfra_known) + "\n" + res.returnValue);
				}

			}
			else {
				mAlert.warningAlert(getString(R.string.rinfra_server_warning));
			}

			// Returning false lets the Handler's own handleMessage also see the message, as
			// Handler.Callback defines.
			return false;
		}
	};

	/**
	 * Handles the add-device reply. "noregist" and "existmac" each show their own warning.
	 * "success" chains a subscriber-info request so the list reflects the server's new device set,
	 * and any other value is shown as is.
	 */
	private Handler.Callback mAddDeviceByManagerCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			mProgressDialog.dismiss();
			RInfraCommon.RspData res = (RInfraCommon.RspData) msg.obj;
			if (res.result == 0) {
				if (res.returnValue.equals("noregist")) {
					// 장비가 승인되지 않은 경우에 발생
					mAlert.warningAlert(getString(R.string.rinfra_add_fail_device));
				}
				else if (res.returnValue.equals("existmac")) {
					// 관리중인 장비인 경우에 발생
					mAlert.warningAlert(getString(R.string.rinfra_add_fail_user));
				}
				else if (res.returnValue.equals("success")) {
					// A new waiting dialog replaces the one dismissed at the top of this callback.
					if (mRInfraCommon.requestSubscriberInfo(mUserID, mSubscriberInfoCallback) == 0) {
						mProgressDialog = ProgressDialog.show(RInfraManaDeviceList.this, null, getString(R.string.rinfra_waiting), true, false);
					}
				}
				else {
					mAlert.warningAlert(getString(R.string.rinfra_known) + "\n" + res.returnValue);
				}

			}
			else {
				mAlert.warningAlert(getString(R.string.rinfra_server_warning));
			}

			return false;
		}
	};

	/**
	 * On success, stores the returned devices in RInfraCommon and in mDeviceItemList, ends search
	 * mode, rebuilds the shown rows from the full list and redraws it.
	 */
	private Handler.Callback mSubscriberInfoCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			mProgressDialog.dismiss();
			RInfraCommon.RspSubscriberInfo res = (RInfraCommon.RspSubscriberInfo) msg.obj;
			if (res.result == 0) {
				if (res.returnValue.equals("success")) {
					{
						mRInfraCommon.setManagerDevices(res.devices);
					}
					// The adapter reads mListDevices, not this field, which is why makeAllList
					// must follow; without it the new device would not appear.
					mDeviceItemList = res.devices;
					((CustomAdapter)mListView.getAdapter()).searchModeFinish();
					makeAllList();
					dvrListReflash();
					mAlert.noticeAlert(getString(R.string.rinfra_regist_success));

				}
				else if (res.returnValue.equals("nodata")) {
					mAlert.warningAlert(getString(R.string.rinfra_subscriber_nodata));
				}
				else if (res.returnValue.equals("other")) {
					mAlert.warningAlert(getString(R.string.rinfra_subscriber_other));
				}
				else {
					mAlert.warningAlert(getString(R.string.rinfra_known) + "\n" + res.returnValue);
				}

			}
			else {
				mAlert.warningAlert(getString(R.string.rinfra_server_warning));
			}

			return false;
		}
	};

	/**
	 * Reports the outcome of a remote registration request: a notice on "success", otherwise the
	 * server's returnValue or the generic server warning.
	 */
	private Handler.Callback mAsRemoteRegistCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			mProgressDialog.dismiss();
			RInfraCommon.RspData res = (RInfraCommon.RspData) msg.obj;
			if (res.result == 0) {
				if (res.returnValue.equals("success")) {
					mAlert.noticeAlert(getString(R.string.rinfra_asremote_success));

				}
				else {
					mAlert.warningAlert(getString(R.string.rinfra_known) + "\n" + res.returnValue);
				}

			}
			else {
				mAlert.warningAlert(getString(R.string.rinfra_server_warning));
			}

			return false;
		}
	};

	/**
	 * Same handling as mAsRemoteRegistCallback, with its own success message.
	 */
	private Handler.Callback mAsRemoteUnregistCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			mProgressDialog.dismiss();
			RInfraCommon.RspData res = (RInfraCommon.RspData) msg.obj;
			if (res.result == 0) {
				if (res.returnValue.equals("success")) {
					mAlert.noticeAlert(getString(R.string.rinfra_asremote_close_success));

				}
				else {
					mAlert.warningAlert(getString(R.string.rinfra_known) + "\n" + res.returnValue);
				}

			}
			else {
				mAlert.warningAlert(getString(R.string.rinfra_server_warning));
			}

			return false;
		}
	};

	/**
	 * Copies the server-confirmed name into mSelectedDevice. That is the same object held in both
	 * lists, so the refresh shows the new name.
	 */
	private Handler.Callback mDeviceNameChangeCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			mProgressDialog.dismiss();
			RInfraCommon.RspModifyDevice res = (RInfraCommon.RspModifyDevice) msg.obj;
			if (res.result == 0) {
				if (res.returnValue.equals("success")) {
					mAlert.noticeAlert(getString(R.string.rinfra_modify_success));
					mSelectedDevice.device_name = res.device_name;
					dvrListReflash();
				}
				else {
					mAlert.warningAlert(getString(R.string.rinfra_known) + "\n" + res.returnValue);
				}
			}
			else {
				mAlert.warningAlert(getString(R.string.rinfra_server_warning));
			}

			return false;
		}
	};

	/**
	 * Same pattern as the name change, applied to mana_tag, which is shown as the row's name
	 * prefix.
	 */
	private Handler.Callback mManaTagChangeCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			mProgressDialog.dismiss();
			RInfraCommon.RspModifyManaTag res = (RInfraCommon.RspModifyManaTag) msg.obj;
			if (res.result == 0) {
				if (res.returnValue.equals("success")) {
					mAlert.noticeAlert(getString(R.string.rinfra_modify_success));
					mSelectedDevice.mana_tag = res.mana_tag;
					dvrListReflash();
				}
				else {
					mAlert.warningAlert(getString(R.string.rinfra_known) + "\n" + res.returnValue);
				}
			}
			else {
				mAlert.warningAlert(getString(R.string.rinfra_server_warning));
			}

			return false;
		}
	};

	/**
	 * Request code for the scanner, matched in onActivityResult.
	 */
	public static final int RINFRA_CALL_QRCODE_CAM = 4;

	@Override
	public void onBackPressed() {
		// While the search cancel button is visible, back leaves search mode instead of closing
		// the screen. mSearchCancel stays null until the search row is first drawn.
		if (mSearchCancel == null || mSearchCancel.getVisibility() == View.GONE) {
			super.onBackPressed();
		}
		else {
			((CustomAdapter)mListView.getAdapter()).searchCancelAction();
		}
	}
	
	private ListView mListView;
	private EditText mSearchText;
	private Button mSearchCancel;

	void dvrListCreate() {
		// mListDevices must exist before the adapter is attached, because getCount reads its size.
		makeAllList();
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setAdapter(new CustomAdapter());
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	void dvrListReflash() {
		((CustomAdapter) mListView.getAdapter()).notifyDataSetChanged();
	}
	

	void makeAllList() {
		// Copies references, not items, so edits made through a row's item also show up in
		// mDeviceItemList.
		mListDevices = new ArrayList<RInfraCommon.RspDeviceItem>();
		for(RInfraCommon.RspDeviceItem item : mDeviceItemList){
			mListDevices.add(item);
		}
	}

	String getConnectTypeInfo(RInfraCommon.RspDeviceItem item, int connectType){
		// Private connections use the private IP and P2P uses the uid; every other type falls back
		// to the public IP.
		switch (connectType){
			case RInfraCommon.RspDeviceItem.CONNECT_TYPE_PRIVATE: return item.private_ip;
			case RInfraCommon.RspDeviceItem.CONNECT_TYPE_P2P: return item.p2p_uid;
			default: return item.public_ip;
		}

	}

	String getConnectTypeString(int connectType){
		switch (connectType){
			// Any type that is neither private nor P2P is labelled external, matching
			// getConnectTypeInfo's fallback.
			case RInfraCommon.RspDeviceItem.CONNECT_TYPE_PRIVATE: return getString(R.string.rinfra_internal);
			case RInfraCommon.RspDeviceItem.CONNECT_TYPE_P2P: return "P2P";
			default: return getString(R.string.rinfra_external);
		}
	}
	private RInfraCommon.RspDeviceItem mSelectedDevice;

	/**
	 * Offers one "type - address" entry per supported connect type, in suportConnectType order, so
	 * the tapped index maps straight back to a type. For example, types [PRIVATE, P2P] give two
	 * rows, and tapping row 1 saves P2P.
	 */
	void deviceConnectType(final RInfraCommon.RspDeviceItem deviceItem){
		mSelectedDevice = deviceItem;

		String[] connectTypeItems = new String[4];
		int numItems =0;
		for(int i = 0; i < mSelectedDevice.suportConnectCount; i++){
			connectTypeItems[numItems++] = getConnectTypeString(mSelectedDevice.suportConnectType[i])
					+ " - " + getConnectTypeInfo(mSelectedDevice, mSelectedDevice.suportConnectType[i]);
		}

		final String[] items = new String[numItems];
		for(int i = 0; i < numItems; i++){
			items[i] = connectTypeItems[i];
		}

		AlertDialog.Builder builder = RappManager.makeAlert(this)
				.setTitle(R.string.rinfra_menu);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mSelectedDevice.saveConnectType(mSelectedDevice.suportConnectType[which]);
				// The redraw updates the row's connect-type button, which shows the device's
				// selectConnect.
				dvrListReflash();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}

	/**
	 * Menu ids index both arrays in deviceMenu; DEVICE_MENU_MAX sizes those arrays.
	 */
	static final int DEVICE_MENU_MODIFY_NAME	= 0;
	static final int DEVICE_MENU_MODIFY_MANA_TAG	= 1;
	static final int DEVICE_MENU_INFO = 	2;
	static final int DEVICE_MENU_SETUP = 	3;
	static final int DEVICE_MENU_MONITOR = 	4;
	static final int DEVICE_MENU_MAP_POINT = 5;
	static final int DEVICE_MENU_MAX = 6;
	/**
	 * Outside the menu range: it is used only by a row's live-view button through gotoCheckDvr and
	 * gotoDvr.
	 */
	static final int DEVICE_MENU_LIVE = 	10;

	/**
	 * menuarray maps each list position to a menu id. All six ids are currently added in id order,
	 * but the click switch reads through menuarray, so entries could be made conditional without
	 * breaking it.
	 */
	void deviceMenu(final RInfraCommon.RspDeviceItem deviceItem){
		mSelectedDevice = deviceItem;

		// texts are indexed by menu id, menuarray lists the shown menu ids
		final int[] menuarray = new int[DEVICE_MENU_MAX];
		int[] itemtexts = new int[DEVICE_MENU_MAX];
		int	numItems =0;

		itemtexts[DEVICE_MENU_MODIFY_NAME] = R.string.rinfra_device_name_change;
		menuarray[numItems++] = DEVICE_MENU_MODIFY_NAME;

		itemtexts[DEVICE_MENU_MODIFY_MANA_TAG] = R.string.rinfra_mana_tag_change;
		menuarray[numItems++] = DEVICE_MENU_MODIFY_MANA_TAG;

		itemtexts[DEVICE_MENU_INFO] = R.string.rinfra_device_info;
		menuarray[numItems++] = DEVICE_MENU_INFO;

		itemtexts[DEVICE_MENU_SETUP] = R.string.rinfra_device_web_setting;
		menuarray[numItems++] = DEVICE_MENU_SETUP;

		itemtexts[DEVICE_MENU_MONITOR] = R.string.rinfra_device_monitor_mirroring;
		menuarray[numItems++] = DEVICE_MENU_MONITOR;

		itemtexts[DEVICE_MENU_MAP_POINT] = R.string.rinfra_map_point;
		menuarray[numItems++] = DEVICE_MENU_MAP_POINT;

		String[] items = new String[numItems];
		for(int i = 0; i < numItems; i++){
			items[i] = getString(itemtexts[menuarray[i]]);
		}

		AlertDialog.Builder builder = RappManager.makeAlert(this)
				.setTitle(R.string.rinfra_menu);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch(menuarray[which]) {
					case DEVICE_MENU_MODIFY_NAME :
					{
						LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
						// Reuses the rinfra_id_search layout, and its edit_id field serves as the
						// name input.
						View layout = inflater.inflate(R.layout.rinfra_id_search,(ViewGroup)findViewById(R.id.layout_root));
						AlertDialog.Builder alertDialogBuilder = RappManager.makeAlert(RInfraManaDeviceList.this)
							.setTitle(R.string.rinfra_device_name_change);
						alertDialogBuilder.setView(layout);
						
						// Kept in a field so the OK listener can read the typed text when it runs.
						mDeviceName = (EditText)layout.findViewById(R.id.edit_id);
						mDeviceName.setText(mSelectedDevice.device_name);

						alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The local name is not touched here; mDeviceNameChangeCallback
								// sets it once the server confirms.
								if (mRInfraCommon.requestDeviceNameChange(mDeviceNameChangeCallback, mSelectedDevice.mac_address, mDeviceName.getText().toString()) == 0) {
									mProgressDialog = ProgressDialog.show(RInfraManaDeviceList.this, null, getString(R.string.rinfra_waiting), true, false);
								}
							}
						});
						alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alertDialogBuilder.show();
					} break;
					case DEVICE_MENU_MODIFY_MANA_TAG :
					{
						LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
						View layout = inflater.inflate(R.layout.rinfra_id_search,(ViewGroup)findViewById(R.id.layout_root));
						AlertDialog.Builder alertDialogBuilder = RappManager.makeAlert(RInfraManaDeviceList.this)
							.setTitle(R.string.rinfra_mana_tag_change);
						alertDialogBuilder.setView(layout);
						
						// Same reuse of edit_id, this time for the tag.
						mManaTag = (EditText)layout.findViewById(R.id.edit_id);
						mManaTag.setText(mSelectedDevice.mana_tag);

						alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (mRInfraCommon.requestManaTagChange(mManaTagChangeCallback, mSelectedDevice.mac_address, mManaTag.getText().toString()) == 0) {
									mProgressDialog = ProgressDialog.show(RInfraManaDeviceList.this, null, getString(R.string.rinfra_waiting), true, false);
								}
							}
						});
						alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alertDialogBuilder.show();
					} break;
					// Lists the MAC, one line per supported connect type, then the client and web
					// ports.
					case DEVICE_MENU_INFO : {
						String infoString;
						// 장비 정보
						infoString = getString(R.string.rinfra_mac_address) + " - " + mSelectedDevice.mac_address + "\n";
						for(int i = 0; i < mSelectedDevice.suportConnectCount; i++) {
							switch(mSelectedDevice.suportConnectType[i]) {
								// A P2P entry shows its uid with a ".p2p" suffix.
								case RInfraCommon.RspDeviceItem.CONNECT_TYPE_P2P: infoString += "P2P - " + mSelectedDevice.p2p_uid + ".p2p" + "\n"; break;
								case RInfraCommon.RspDeviceItem.CONNECT_TYPE_PRIVATE: infoString += "IP (" + getString(R.string.rinfra_internal) + ") - " + mSelectedDevice.private_ip + "\n"; break;
								default: infoString += "IP (" + getString(R.string.rinfra_external) + ") - " + mSelectedDevice.public_ip + "\n"; break;
							}
						}
						infoString += getString(R.string.rinfra_connect_port) + " - " + mSelectedDevice.client_port + "\n";
						infoString += getString(R.string.rinfra_web_port) + " - " + mSelectedDevice.web_port + "\n";
						mAlert.normalAlert(getString(R.string.rinfra_device_info), infoString);
					} break;
					case DEVICE_MENU_MONITOR : {
						gotoCheckDvr(DEVICE_MENU_MONITOR);
					} break;
					case DEVICE_MENU_SETUP: {
						// 웹설정이면 
						if(mSelectedDevice.selectConnect == RInfraCommon.RspDeviceItem.CONNECT_TYPE_P2P){
							mAlert.noticeAlert(getString(R.string.not_support) + ": " + "P2P");
							// TODO P2P연결로 웹설정 진입
						} else {
							gotoCheckDvr(DEVICE_MENU_SETUP);
						}
					} break;
					case DEVICE_MENU_MAP_POINT: {
						Intent intent = new Intent(RInfraManaDeviceList.this, RInfraMapSetup.class);
						// The map setup screen identifies the device by its MAC in the DEVICEMAC
						// extra.
						intent.putExtra("DEVICEMAC", mSelectedDevice.mac_address);
						startActivity(intent);
					} break;
				}				
				// The menu closes after any choice, including ones that open another dialog.
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}

	/**
	 * Row 0 is always the search row, and device rows are shifted by ENABLE_LIST_SEARCH. With 3
	 * shown devices, getCount is 4 and position 2 maps to mListDevices index 1.
	 */
	private class CustomAdapter extends BaseAdapter {
		private final int ENABLE_LIST_SEARCH = 1;
		private LayoutInflater mInflater;
		/**
		 * Inflated once and reused, so the search text and focus survive list redraws.
		 */
		private View mSearchView = null;

		public CustomAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return ENABLE_LIST_SEARCH + mListDevices.size();
		}

		public Object getItem(int position) {
			// Placeholder for the search row, which has no device.
			if (position == 0) return "";
			return mListDevices.get(position - ENABLE_LIST_SEARCH);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Case-insensitive substring match on device_name over the full list; for example, "cam"
		 * matches "Front CAM".
		 */
		void serachAction(String text) {
			mListDevices = new ArrayList<RInfraCommon.RspDeviceItem>();
			for(RInfraCommon.RspDeviceItem item : mDeviceItemList){
				if(item.device_name.toLowerCase().contains(text.toLowerCase())){
					mListDevices.add(item);
				}
			}
			notifyDataSetChanged();
		}

		/**
		 * Hides the keyboard and clears the text, focus and cancel button, but leaves the rows as
		 * they are. It does nothing before the search row exists or when search mode is not
		 * active.
		 */
		void searchModeFinish(){
			if(mSearchCancel == null) return;
			if(mSearchCancel.getVisibility() == View.GONE) return;
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
			mSearchText.setText("");
			mSearchText.clearFocus();
			mSearchCancel.setVisibility(View.GONE);
		}

		void searchCancelAction() {
			searchModeFinish();
			// The filter only removes items, so equal sizes mean every device is already shown and
			// no rebuild is needed.
			if(mDeviceItemList.size() != mListDevices.size()) {
				makeAllList();
				notifyDataSetChanged();
			}
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == 0) {
				View v = mSearchView;
				if (mSearchView == null) {
					mSearchView = v = mInflater.inflate(R.layout.rinfra_item_search, null);
					mSearchText = (EditText) v.findViewById(R.id.search_text);
					mSearchText.clearFocus();
					mSearchCancel = (Button) v.findViewById(R.id.search_cancel);
					mSearchCancel.setVisibility(View.GONE);
				}
				// Listeners are reattached on every draw of the reused search row.
				mSearchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// The visible cancel button is the search-mode flag that onBackPressed and
						// searchModeFinish test.
						if(hasFocus) mSearchCancel.setVisibility(View.VISIBLE);
					}
				});
				mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Key-up events are ignored so that Enter triggers only once. A null event
						// means an IME action with no key behind it.
						if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
							return false;
						}
						// if key for search or event is ENTER key down
						if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
							// Submitting an empty query leaves search mode and restores the full
							// list.
							if (v.getText().toString().length() == 0) {
								searchCancelAction();
							}
							else {
								serachAction(v.getText().toString());
							}
						}
						return false;
					}
				});
				mSearchCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						searchCancelAction();
					}
				});
				return v;
			}

			// A recycled search row must not be filled as a device row, so a fresh device layout
			// is inflated instead.
			if (convertView == null | mSearchView == convertView) {
				convertView = mInflater.inflate(R.layout.rinfra_item_site, null);
			}

			final RInfraCommon.RspDeviceItem deviceItem = mListDevices.get(position-ENABLE_LIST_SEARCH);

			// A non-empty tag prefixes the name; for example, tag "B1" and name "Cam" show
			// "B1_Cam".
			final String dv_name = deviceItem.mana_tag.length() > 0 ? deviceItem.mana_tag + "_" + deviceItem.device_name : deviceItem.device_name;
			((TextView) convertView.findViewById(R.id.device_name)).setText(dv_name);

			convertView.findViewById(R.id.btn_device_menu).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deviceMenu(deviceItem);
				}
			});
			convertView.findViewById(R.id.device_liveview).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The live button bypasses deviceMenu, so it sets mSelectedDevice itself
					// before gotoCheckDvr reads it.
					mSelectedDevice = deviceItem;
					gotoCheckDvr(DEVICE_MENU_LIVE);
				}
			});

			// The connect-type button appears only when more than one type is supported. INVISIBLE
			// keeps its layout space.
			if (deviceItem.suportConnectCount > 1) {
				convertView.findViewById(R.id.device_connecttype).setVisibility(View.VISIBLE);
				((Button) convertView.findViewById(R.id.device_connecttype)).setText(getConnectTypeString(deviceItem.selectConnect));
				convertView.findViewById(R.id.device_connecttype).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deviceConnectType(deviceItem);
					}
				});
			}
			else {
				convertView.findViewById(R.id.device_connecttype).setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

	}
	
	private EditText mManaTag;
	private EditText mDeviceName;

	/**
	 * Uses the device's own policy when it has one, else "a". Setup asks the server for a device
	 * key; monitor and live convert the device into a DvrSite and open it.
	 */
	void gotoDvr(int go){
		String policy = "a";
		if (mSelectedDevice.existPolicy()) {
			policy = mSelectedDevice.policy;
		}

		switch (go) {
			case DEVICE_MENU_SETUP: {
				if (mRInfraCommon.requestGetDevKey(mSelectedDevice.mac_address, mGetDevKeyCallback) == 0) {
					mProgressDialog = ProgressDialog.show(RInfraManaDeviceList.this, null, getString(R.string.rinfra_waiting), true, false);
				}
			}break;
			case DEVICE_MENU_MONITOR: {
				DvrSite site = mSelectedDevice.toDvrSite(policy);
				dvrMonitorStart(site);
			}break;
			case DEVICE_MENU_LIVE: {
				DvrSite site = mSelectedDevice.toDvrSite(policy);
				dvrStart(site, null);
			}break;
		}
	}
	/**
	 * Devices with a policy go straight to gotoDvr. Others first prompt for the device password,
	 * store its SHA-256 in device_hash and then continue with gotoDvr.
	 */
	void gotoCheckDvr(final int go){
		
		if (mSelectedDevice.existPolicy()) {
			gotoDvr(go);
			return;
		}

		LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.rinfra_id_search,(ViewGroup)findViewById(R.id.layout_root));
		AlertDialog.Builder alertDialogBuilder = RappManager.makeAlert(RInfraManaDeviceList.this);
		// The same menu ids pick the dialog title for each action.
		switch(go) {
			case DEVICE_MENU_SETUP: alertDialogBuilder.setTitle(R.string.rinfra_device_web_setting); break;
			case DEVICE_MENU_MONITOR: alertDialogBuilder.setTitle(R.string.rinfra_device_monitor_mirroring); break;
			case DEVICE_MENU_LIVE: alertDialogBuilder.setTitle(R.string.play_goto_live); break;
		}
		alertDialogBuilder.setView(layout);
		
		final TextView discription = (TextView)layout.findViewById(R.id.discription);
		discription.setVisibility(View.VISIBLE);
		discription.setText(R.string.rinfra_mana_device_pw);

		final EditText mEditPW = (EditText)layout.findViewById(R.id.edit_id);
		// Masks the typed password.
		mEditPW.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mEditPW.setText(mPrevInputPw);
		alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard before leaving for the next screen or the browser.
				imm.hideSoftInputFromWindow(mEditPW.getWindowToken(), 0);


				mPrevInputPw = mEditPW.getText().toString();

				// Set before gotoDvr so that the setup address built in mGetDevKeyCallback carries
				// this hash.
				mSelectedDevice.device_hash = RappManager.sha256String(mPrevInputPw);
				gotoDvr(go);
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialogBuilder.create().show();
	}


}
