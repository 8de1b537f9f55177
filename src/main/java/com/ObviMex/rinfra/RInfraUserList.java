/*
 * Shows the user list that RInfraCommon loads, and lets the user add, modify or delete entries.
 * The list is copied into mUserList and, in the same order, into CustomAdapter as name/id string
 * pairs, so a row index is also an index into mUserList. Tapping a row stores that index in the
 * adapter, and the modify and delete buttons act on the user at that index. Each server request
 * goes through RInfraCommon with mUserCallback while a progress dialog is shown. The callback
 * either opens RInfraUserInfo with the fetched data or removes the user locally, and any return
 * from RInfraUserInfo reloads the list.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ObviMex.R;
import com.ObviMex.RappManager;

import java.util.ArrayList;
import java.util.Vector;

public class RInfraUserList extends Activity implements View.OnClickListener {

	/**
	 * Fields start as empty strings rather than null.
	 */
	public static class UserItem {
		public String userName = "";
		public String userID = "";
	}

	private RInfraCommon mRInfraCommon;
	private ListView mListView;
	private UserItem mSelectUser;
	/**
	 * Rebuilt on every refresh, and index i here must be the same user as adapter row i.
	 */
	private Vector<UserItem> mUserList = new Vector<UserItem>();
	private RInfraAlert mAlert = new RInfraAlert(this);
	/**
	 * Assigned only when a request returns 0, and mUserCallback dismisses it when the answer
	 * arrives.
	 */
	private ProgressDialog mProgressDialog = null;
	
	/**
	 * Selection lives in the adapter's mPosition, not in the ListView's checked state; setPosition
	 * redraws the rows so the tapped one gets the highlight background.
	 */
	private AdapterView.OnItemClickListener mClickListItem = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parentView, View v, int position, long id) {
			CustomAdapter adapter = (CustomAdapter)mListView.getAdapter();
			adapter.setPosition(position);
		}
	};
	
	//////////////////////////////////////////////////////////////////////////////
	// Common
	//////////////////////////////////////////////////////////////////////////////
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.rinfra_user_list);
    	
    	mRInfraCommon = RInfraCommon.getInstance();
    	// Navigation bar 
		View btnBack = findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				RInfraUserList.this.onBackPressed();
			}
		});
    	
    	// Creating the list and its adapter must come first, because userListReflash reads the
    	// adapter back from mListView.
    	userListCreate();
    	userListReflash();
    	
    	findViewById(R.id.add).setOnClickListener(this);
    	findViewById(R.id.modify).setOnClickListener(this);
    	findViewById(R.id.delete).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		int position;

		if(v.getId() == R.id.add) {
			// Modify stores fetched info before opening the same screen, so add clears the shared
			// user info to null instead.
			mRInfraCommon.setUserInfo(null);
			Intent intent = new Intent(this, RInfraUserInfo.class);
			// Request codes 1 (add) and 2 (modify) are not distinguished in onActivityResult.
			startActivityForResult(intent, 1);
			
		} else if (v.getId() == R.id.modify) {
			position = userListPosition();
			// Rejects -1, which means no row has been tapped yet, and an index left over from a
			// longer list after a refresh.
			if(position < 0 || position >= mUserList.size())
				return;

			mSelectUser = mUserList.get(position);
			// Only a return of 0 shows the non-cancelable dialog; any other value leaves the
			// screen unchanged with no message.
			if(mRInfraCommon.requestGetUserInfo(mSelectUser.userID, mUserCallback) == 0) {
				mProgressDialog = ProgressDialog.show(this, null, getString(R.string.rinfra_waiting), true, false);
			}
			
		} else if (v.getId() == R.id.delete) {
			position = userListPosition();
			if(position < 0 || position >= mUserList.size())
				return;
			
			mSelectUser = mUserList.get(position);
			// The selected user is recorded before confirming, so the delete listener and the
			// callback both act on this user; the "no" button only closes the alert.
			RappManager.makeAlert(this)
					.setTitle(R.string.notice)
					.setMessage(R.string.delete_message)
					.setPositiveButton(R.string.yes, new UserDeleteListener())
					.setNeutralButton(R.string.no, null)
					.show();
		}
	}
	
	/**
	 * Runs when the delete alert is confirmed, and sends the remove request for mSelectUser.
	 */
	class UserDeleteListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialoginterface, int i) {
			if(mRInfraCommon.requestRemoveUser(
					mSelectUser.userID, mUserCallback) == 0) {
				mProgressDialog = ProgressDialog.show(RInfraUserList.this, null, getString(R.string.rinfra_waiting), true, false);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Reloads whatever the result code, so a cancelled add or modify also refreshes the list.
		userListReflash();
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// ListView
	//////////////////////////////////////////////////////////////////////////////
	void userListCreate() {
		mListView = (ListView)findViewById(R.id.listview);
		CustomAdapter adapter = new CustomAdapter();
		mListView.setOnItemClickListener(mClickListItem);
		mListView.setAdapter(adapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
	
	/**
	 * Returns -1 until a row is tapped; refreshing does not reset it, so an old index can outlive
	 * the list it came from.
	 */
	int userListPosition() {
		CustomAdapter adapter = (CustomAdapter)mListView.getAdapter();
		return adapter.mPosition;
	}

	void userListReflash() {
		CustomAdapter adapter = (CustomAdapter)mListView.getAdapter();
		// Both are emptied first, so the rows rebuilt below come only from what loadUserList puts
		// into the empty vector.
		adapter.clear();
		mUserList.clear();
		
		mRInfraCommon.loadUserList(mUserList);

	    for (int i = 0; i < mUserList.size(); i++) {
	    	UserItem item = mUserList.get(i);
	    	adapter.add(item.userName, item.userID);
	    }
	    // Adding rows does not notify, so a single notify after the loop redraws the list once.
	    adapter.notifyDataSetChanged();
	}

	//////////////////////////////////////////////////////////////////////////////
	// CustomAdapter
	//////////////////////////////////////////////////////////////////////////////
	private class CustomAdapter extends BaseAdapter {

		/**
		 * Each element is a String[2] of {name, id}, and getView casts it back to that form.
		 */
		private ArrayList<Object> mData = new ArrayList<Object>();
		private LayoutInflater mInflater = (LayoutInflater) RInfraUserList.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		/**
		 * -1 means no row is selected.
		 */
		private int mPosition = -1;
		
	    public CustomAdapter(){
	    	
	    }

		public void add(String mainText, String secondaryText) {
			String sdata[] = {mainText, secondaryText};
		    mData.add (sdata);
		}

		public void remove(int position) {
			mData.remove(position);
			notifyDataSetChanged();
		}
	
		public void clear() {
			mData.clear();
		}

		public void setPosition(int position) {
			this.mPosition = position;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so everything below must reset every field of the row.
			if (convertView == null) {
		    	convertView = mInflater.inflate(R.layout.list_item, null);
		    }
			
			String[] data = (String[])mData.get(position);
				
			View layout = convertView.findViewById(R.id.item_layout);
			TextView textview1 = (TextView)convertView.findViewById(R.id.item_name);
			TextView textview2 = (TextView)convertView.findViewById(R.id.item_secondary);
			
			textview1.setText(data[0]);
			textview2.setText(data[1]);
				
			// Both branches set a background, so a recycled row that was highlighted before does
			// not keep its highlight.
			if(mPosition == position)
				layout.setBackgroundResource(R.drawable.action_list_background);
			else
				layout.setBackgroundResource(R.drawable.action_list_item);

			return convertView;
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// Callback
	//////////////////////////////////////////////////////////////////////////////
	private Handler.Callback mUserCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// The dialog is dismissed first, before any branch, so an error or an unknown command
			// still clears it.
			mProgressDialog.dismiss();
			RInfraCommon.RspData data = (RInfraCommon.RspData) msg.obj;
			// A non-zero result is reported as a server warning and stops here, before the command
			// is checked.
			if( data.result != 0 ) {
				mAlert.warningAlert(getString(R.string.rinfra_server_warning));
				return false;
			}
			if (data.command.equals("RINFRA_GET_USER_INFO")) {
				if (data.returnValue.equals("success")){
					// The answer to this command is cast to RspGetUserInfo and stored before
					// RInfraUserInfo is opened, so that screen starts with the fetched data.
					mRInfraCommon.setUserInfo((RInfraCommon.RspGetUserInfo)data);
					Intent intent = new Intent(RInfraUserList.this, RInfraUserInfo.class);
					startActivityForResult(intent, 2);
				} else {
					mAlert.noticeAlert(getString(R.string.rinfra_known) + "\n" + data.returnValue);
				}
				
			} else if (data.command.equals("RINFRA_REMOVE_USER")) {
				if (data.returnValue.equals("success")){
					// The local copy is removed before the refresh, because the refresh reloads
					// from RInfraCommon and would otherwise show the deleted user again.
					mRInfraCommon.removeUserItem(mSelectUser.userID);
					userListReflash();
					mAlert.noticeAlert(getString(R.string.rinfra_user_set_success));
				} else {
					mAlert.noticeAlert(getString(R.string.rinfra_known) + "\n" + data.returnValue);
				}
			}
			return false;
		}
	};
}
