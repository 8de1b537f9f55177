/*
 * Lists the shares of one device and lets the user add, delete, edit or send them. mListShares is
 * the same list object as RInfraCommon.mShares, so changes made here or in RInfraShareInfo show up
 * after the adapter is notified. Each row shows the name and the effective time, in red once that
 * time has passed. The edit button opens RInfraShareInfo for a result, and the list is redrawn
 * when it returns. Add and delete send requests, and their callbacks change the list only when the
 * server replies "success".
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.rinfra.RInfraCommon.RspAddShare;
import com.ObviMex.rinfra.RInfraCommon.RspDeleteShare;
import com.ObviMex.rinfra.RInfraCommon.RspDeviceItem;
import com.ObviMex.rinfra.RInfraCommon.RspShareItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RInfraShareList extends Activity implements View.OnClickListener {
	public static final String DEVICEMAC = "DEVICEMAC";
	public RInfraCommon mRInfraCommon;
	public RappManager mRappManager;
	private ListView mListView;
	RspDeviceItem mDevice;
	private ArrayList<RspShareItem> mListShares;
	/**
	 * Add is refused once the list holds this many entries; the check happens in onClick before
	 * any request is sent.
	 */
	private static final int MAX_SHARE_COUNT = 2;
	
	/**
	 * The row whose delete button was tapped last. deleteShareRequest and mDeleteShareCallback
	 * both read it after the confirm dialog.
	 */
	private RspShareItem mSelectedItem;
	private ProgressDialog mProgressDialog = null;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Redraws on any return from RInfraShareInfo, whatever the result code, because that
		// screen edits the shared list in place.
		shareListReflash();
	}
	
	public RInfraAlert mAlert = new RInfraAlert(this);
	
	@Override
    public void onClick(View v) {
		if(v.getId() == R.id.add_share) {
			// Counts the shares already in the list, e.g. two shares blocks a third.
			if(mListShares.size() >= MAX_SHARE_COUNT) {
				mAlert.noticeAlert(getString(R.string.rinfra_share_max));
				return;
			}
			
			long effectiveTime = System.currentTimeMillis()/1000;
			// 3600*24*10 = 864000 s, which is ten days.
			effectiveTime += 3600*24*10;
			// Integer division drops the part of an hour, e.g. 7205 s becomes 7200 s, so the new
			// share starts on a whole hour.
			effectiveTime = effectiveTime/3600*3600;
			// The device's own selectConnect and device_name seed the new share; rinfra_lang sends
			// the UI language string.
			int ret = mRInfraCommon.requestAddShare(mDevice.mac_address, mDevice.selectConnect, mDevice.device_name, effectiveTime, getString(R.string.rinfra_lang), mAddShareCallback);
			if(ret == 0)
				mProgressDialog = ProgressDialog.show(this, null, getString(R.string.rinfra_waiting), true, false);
		}
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rinfra_share_list);
		mRappManager = RappManager.getInstance();
		mRappManager.setContext(this);
		mRInfraCommon = RInfraCommon.getInstance();
		// A reference assignment, not a copy, so add and remove here change RInfraCommon.mShares
		// directly.
		mListShares = mRInfraCommon.mShares;
		findViewById(R.id.add_share).setOnClickListener(this);
		
		String macAddr = getIntent().getStringExtra(DEVICEMAC);
		for(RspDeviceItem item : mRInfraCommon.getLoginData().devices) {
			if(macAddr.equals(item.mac_address)) {
				mDevice = item;
			}
		}
		
    	// The adapter must be set before refreshing, because shareListReflash casts the list's
    	// adapter to CustomAdapter.
    	shareListCreate();
    	shareListReflash();

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	void shareListCreate() {
		mListView = (ListView)findViewById(R.id.listview);
		mListView.setAdapter(new CustomAdapter());
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
	
	void shareListReflash() {
		((CustomAdapter)mListView.getAdapter()).notifyDataSetChanged();
	}

	private class CustomAdapter extends BaseAdapter {
    	public CustomAdapter() {
    	}
    	private LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	@Override
        public int getCount() { 
    		return mListShares.size(); 
    	}
    	
    	@Override
        public Object getItem(int position) { 
    		return mListShares.get(position); 
    	}
    	
    	@Override
        public long getItemId(int position) { 
    		return position; 
    	}
    	
    	@Override
        public View getView(int position, View convertView, ViewGroup parent) {
    		// Recycled row views are reused. Every listener is set again below so it points at
    		// this position's shareItem.
    		if(convertView == null) {
    			convertView = mInflater.inflate(R.layout.rinfra_item_share, null);
			}
    		
    		final RspShareItem shareItem = mListShares.get(position);
    		
    		TextView name = (TextView)convertView.findViewById(R.id.share_name);
    		name.setText(shareItem.share_name);
    		
    		TextView time = (TextView)convertView.findViewById(R.id.effective_time);
    		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    		
    		// effective_time is in seconds and is shown in the device's default time zone.
    		time.setText(fmt.format(new Date(shareItem.effective_time*1000L)));
    		// Both sides are in milliseconds; a time already passed turns red, and a future time
    		// turns white.
    		if(shareItem.effective_time*1000L < System.currentTimeMillis()) {
    			time.setTextColor(Color.RED);
    		} else {
    			time.setTextColor(Color.WHITE);
    		}
			
    		convertView.findViewById(R.id.btn_delete_share).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSelectedItem = shareItem;
					// deleteShareRequest sends the request only when the user confirms.
					mAlert.askAlert(getString(R.string.delete), getString(R.string.delete_message), new deleteShareRequest());
				}
			});
    		
    		convertView.findViewById(R.id.btn_edit_share).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(RInfraShareList.this, RInfraShareInfo.class);
					// The share number and the same MAC extra let RInfraShareInfo find the same
					// share and device.
					intent.putExtra(RInfraShareInfo.SHARENO, shareItem.share_no);
					intent.putExtra(RInfraShareInfo.DEVICEMAC, getIntent().getStringExtra(DEVICEMAC));
					// Request code 1 is not checked; onActivityResult refreshes for any code.
					startActivityForResult(intent, 1);
				}
			});
    		
    		convertView.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					// Sends only the share's url as plain text through the system chooser.
					sendIntent.putExtra(Intent.EXTRA_TEXT, shareItem.url);
					Intent chooser = Intent.createChooser(sendIntent, getString(R.string.rinfra_share_live));
					startActivity(chooser);
				}
			});
			
			return convertView;
    	}
    }

	class deleteShareRequest implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The progress dialog opens only when the request is accepted (return 0).
			int ret = mRInfraCommon.requestDeleteShare(mSelectedItem.share_no, mDeleteShareCallback);
			if(ret == 0)
				mProgressDialog = ProgressDialog.show(RInfraShareList.this, null, getString(R.string.rinfra_waiting), true, false);
		}
	}
	
	private Handler.Callback mDeleteShareCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			mProgressDialog.dismiss();
			
			RspDeleteShare response = (RspDeleteShare)msg.obj;
			if(response.result != 0) {
				mAlert.warningAlert(getString(R.string.rinfra_server_warning));
				return false;
			}
			
			if(response.returnValue.equals("success")) {
				// List.remove(Object) drops the first element equal to mSelectedItem, then the
				// rows are redrawn.
				mListShares.remove(mSelectedItem);
				shareListReflash();
			}else
				mAlert.noticeAlert(getString(R.string.rinfra_known) + "\n" + response.returnValue);
			
			return false;
		}
	};
	
	private Handler.Callback mAddShareCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			mProgressDialog.dismiss();
			
			RspAddShare response = (RspAddShare)msg.obj;
			if(response.result != 0) {
				mAlert.warningAlert(getString(R.string.rinfra_server_warning));
				return false;
			}
			
			if(response.returnValue.equals("success")) {
				// The share returned by the server is appended, so the next add sees the higher
				// count against MAX_SHARE_COUNT.
				mListShares.add(response.shareItem);
				shareListReflash();
			}else
				mAlert.noticeAlert(getString(R.string.rinfra_known) + "\n" + response.returnValue);
			
			return false;
		}
	};
}
