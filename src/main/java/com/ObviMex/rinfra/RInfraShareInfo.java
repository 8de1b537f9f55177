/*
 * Edits one existing share of a device. onCreate finds the device by MAC address and the share by
 * share number in the lists held by RInfraCommon, then fills the name field, the connection button
 * and the date and time buttons from them. The date picker and the hour menu change
 * mEffectiveCalendar, and the connection menu changes mSelectedConnect. OK sends a modify request
 * with the time in seconds. mModifyShareCallback then writes the returned share back into
 * RInfraCommon.mShares, so the calling list shows the change.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.rinfra.RInfraCommon.RspDeviceItem;
import com.ObviMex.rinfra.RInfraCommon.RspModifyShare;
import com.ObviMex.rinfra.RInfraCommon.RspShareItem;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class RInfraShareInfo extends Activity implements View.OnClickListener{
	/**
	 * Intent extra keys: DEVICEMAC carries the device's MAC address string and SHARENO the int
	 * share number; RInfraShareList fills both when it opens this screen.
	 */
	public static final String DEVICEMAC = "DEVICEMAC";
	public static final String SHARENO = "SHARENO";
	
	private RInfraCommon mRinfraCommon;
	RspDeviceItem mDevice;
	private RspShareItem mShare;
	/**
	 * An index into mDevice.suportConnectType, not a connect-type constant. It starts as the
	 * share's selected_connect and is sent unchanged in the modify request.
	 */
	int mSelectedConnect;
	EditText mShareName;
	Button mBtnDate;
	Button mBtnTime;
	Button mBtnType;
	/**
	 * The share's effective time as edited so far. The date picker, the hour menu and the OK
	 * handler all read or write it, so each change is followed by updateDateTimeButton to keep the
	 * buttons in step.
	 */
	Calendar mEffectiveCalendar;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Sets only year, month and day, so the chosen hour, minute and second are kept;
			// monthOfYear is zero-based like Calendar.MONTH and passes through unchanged.
			mEffectiveCalendar.set(year, monthOfYear, dayOfMonth);
			updateDateTimeButton();
		}
	};
	
	public RInfraAlert mAlert = new RInfraAlert(this);
	
	@Override
    public void onClick(View v) {
		if(v.getId() == R.id.btn_ok) {
			// An empty name blocks the request, but spaces alone pass because the text is not
			// trimmed.
			if(mShareName.getText().toString().length() <= 0) {
				mAlert.warningAlert(getString(R.string.rinfra_all_input_warning));
				return;
			}
			// Milliseconds since the epoch, divided by 1000 on the next line to get the seconds
			// used by effective_time, e.g. 5000999 ms becomes 5000 s.
			long effectiveTime = mEffectiveCalendar.getTime().getTime();
			int ret = mRinfraCommon.requestModifyShare(mShare.share_no, mSelectedConnect, mShareName.getText().toString(), effectiveTime/1000, mModifyShareCallback);
			// The progress dialog opens only when the request is accepted (return 0); it cannot be
			// cancelled, so it stays up until mModifyShareCallback dismisses it.
			if(ret == 0)
				mProgressDialog = ProgressDialog.show(this, null, getString(R.string.rinfra_waiting), true, false);
		} else if(v.getId() == R.id.btn_connect_type) {
			selectConnectType();
		} else if(v.getId() == R.id.btn_date) {
			new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, mDateSetListener, mEffectiveCalendar.get(Calendar.YEAR),
        			mEffectiveCalendar.get(Calendar.MONTH), mEffectiveCalendar.get(Calendar.DAY_OF_MONTH)).show();
		} else if(v.getId() == R.id.btn_time) {
			selectTime();
		}
	}

	void updateDateTimeButton() {
		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
		// Uses the calendar's own time zone so the formatted date matches the fields read for the
		// time button.
		df.setTimeZone(mEffectiveCalendar.getTimeZone());
		mBtnDate.setText(df.format(mEffectiveCalendar.getTime()));
		// 24-hour time with zero padding, e.g. hour 9, minute 5, second 0 gives "09:05:00".
		mBtnTime.setText(String.format("%02d:%02d:%02d", mEffectiveCalendar.get(Calendar.HOUR_OF_DAY),
				mEffectiveCalendar.get(Calendar.MINUTE), mEffectiveCalendar.get(Calendar.SECOND)));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rinfra_share_info);
		mRinfraCommon = RInfraCommon.getInstance();
		
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		String macAddr = getIntent().getStringExtra(DEVICEMAC);
		// Linear scans; if several entries match, the last one wins.
		for(RspDeviceItem item : mRinfraCommon.getLoginData().devices) {
			if(macAddr.equals(item.mac_address)) {
				mDevice = item;
			}
		}
		
		int shareNo = getIntent().getIntExtra(SHARENO, 0);
		for(RspShareItem item : mRinfraCommon.mShares) {
			if(item.share_no == shareNo)
				mShare = item;
		}
		
		mSelectedConnect = mShare.selected_connect;
		mBtnType = (Button)findViewById(R.id.btn_connect_type);
		// selected_connect indexes suportConnectType, and the constant found there picks both the
		// label and the address shown.
		mBtnType.setText(getConnectTypeString(mDevice.suportConnectType[mShare.selected_connect]) + " - " + 
				getConnectTypeInfo(mDevice, mDevice.suportConnectType[mShare.selected_connect]));
		
		mShareName = (EditText)findViewById(R.id.share_name);
		mShareName.setText(mShare.share_name);
		
		mBtnDate = (Button)findViewById(R.id.btn_date);
		mBtnTime = (Button)findViewById(R.id.btn_time);
		mEffectiveCalendar = Calendar.getInstance();
		// effective_time is in seconds; the 1000L literal makes the multiplication long so the
		// millisecond value cannot overflow int.
		mEffectiveCalendar.setTime(new Date(mShare.effective_time*1000L));
		updateDateTimeButton();
		
		mBtnType.setOnClickListener(this);
		mBtnDate.setOnClickListener(this);
		mBtnTime.setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
	}
	
	void selectTime() {
		// Offers whole hours only. Picking one also zeroes the minutes and seconds, so a share
		// loaded with minutes keeps them until an hour is chosen.
		String[] items = new String[24];
		for(int i=0; i<24; i++) {
			if(i<10) {
				// Pads single-digit hours, e.g. 7 gives "07:00:00".
				items[i] = "0"+i+":00:00";
			} else {
				items[i] = i+":00:00";
			}
		}
		
		AlertDialog.Builder builder = RappManager.makeAlert(this).setTitle(R.string.rinfra_menu);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// The item position equals the hour, because items[i] was built from hour i.
				mEffectiveCalendar.set(Calendar.HOUR_OF_DAY, item);
				mEffectiveCalendar.set(Calendar.MINUTE, 0);
				mEffectiveCalendar.set(Calendar.SECOND, 0);
				updateDateTimeButton();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	void selectConnectType() {
		// The labels are built for the first suportConnectCount types, then copied into an array
		// of exact length so the dialog shows no empty rows.
		String [] menus = new String[4];
		int m=0;
		for(int i=0; i<mDevice.suportConnectCount; i++) {
			menus[m++] = getConnectTypeString(mDevice.suportConnectType[i]) + " - " + 
					getConnectTypeInfo(mDevice, mDevice.suportConnectType[i]);
		}
		
		String[] items = new String[m];
		for(int i=0; i<m; i++) {
			items[i] = menus[i];
		}
		
		AlertDialog.Builder builder = RappManager.makeAlert(this).setTitle(R.string.rinfra_menu);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Row i was built from suportConnectType[i], so storing the position keeps
				// mSelectedConnect an index, as onCreate set it.
				mSelectedConnect = item;
				mBtnType.setText(getConnectTypeString(mDevice.suportConnectType[item]) + " - " + 
						getConnectTypeInfo(mDevice, mDevice.suportConnectType[item]));
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	// connect type 1 = internal, 2 = P2P, anything else = external
	String getConnectTypeInfo(RspDeviceItem item, int type) {
		// Picks the address shown after the type label: the P2P uid, the private IP, or the public
		// IP for any other value.
		switch(type) {
		case RspDeviceItem.CONNECT_TYPE_P2P:
			return item.p2p_uid;
		case RspDeviceItem.CONNECT_TYPE_PRIVATE:
			return item.private_ip;
		}
		return item.public_ip;
	}
	
	String getConnectTypeString(int type) {
		// Only the P2P label is a literal; the other two come from string resources.
		switch(type) {
		case RspDeviceItem.CONNECT_TYPE_P2P:
			return "P2P";
		case RspDeviceItem.CONNECT_TYPE_PRIVATE:
			return getString(R.string.rinfra_internal);
		}
		return getString(R.string.rinfra_external);
	}
	
	
	private ProgressDialog mProgressDialog = null;
	private Handler.Callback mModifyShareCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// The dialog is dismissed first, so it closes on both the error path and the success
			// path.
			mProgressDialog.dismiss();
			
			RspModifyShare response = (RspModifyShare)msg.obj;
			// A nonzero result shows the generic server warning, and returnValue is not read.
			if(response.result != 0) {
				mAlert.warningAlert(getString(R.string.rinfra_server_warning));
				return false;
			}
			
			// On "success", the entry with the same share_no in the shared list is replaced, so
			// RInfraShareList shows the new data when it refreshes in onActivityResult.
			if(response.returnValue.equals("success")) {
				for(int i=0; i<mRinfraCommon.mShares.size(); i++) {
					if(mRinfraCommon.mShares.get(i).share_no == response.shareItem.share_no) {
						mRinfraCommon.mShares.set(i, response.shareItem);
						break;
					}
				}
				mAlert.noticeAlertWithFinish(getString(R.string.rinfra_user_set_success));
			}else
				mAlert.noticeAlert(getString(R.string.rinfra_known) + "\n" + response.returnValue);
			
			// Returning false lets the Handler run its own handleMessage as well.
			return false;
		}
	};
}
