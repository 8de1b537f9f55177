/*
 * Lists the managed subscribers held by RInfraCommon and lets the user filter them, open one, or
 * register a new one by ID. onCreate points mUserItemList at the shared mManaSubscribers list and
 * copies it into mListUsers. CustomAdapter shows mListUsers beneath a fixed search row at position
 * 0. Tapping a user sends requestSubscriberInfo, and mSubscriberInfoCallback opens
 * RInfraManaDeviceList on success. The add dialog sends requestRegisterSubscriber, and
 * mResisterCallback appends the new subscriber and rebuilds the visible list. A progress dialog is
 * shown only when a request call returns 0, and each callback dismisses it first.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.rinfra.RInfraCommon.RspRegisterSubscriber;
import com.ObviMex.rinfra.RInfraCommon.RspSubscriberInfo;
import com.ObviMex.rinfra.RInfraCommon.RspSubscriberItem;

import java.util.ArrayList;

public class RInfraManaUserList extends Activity implements OnClickListener{
	
	public RappManager mRappManager;
	public RInfraCommon mRInfraCommon;
	
	public ArrayList<RspSubscriberItem> mUserItemList;		// 라이브러리가 가지고 있는 리스트
	private ArrayList<RspSubscriberItem> mListUsers;		// 리스트에 보이는 리스트(서치 결과 포함)
	private ListView mListView;
	private ProgressDialog mProgressDialog = null;
	public RInfraAlert mAlert = new RInfraAlert(this);
	private EditText mDeviceName;
	private RspSubscriberItem mSelectedUser;
	private EditText mSearchText;
	private Button mSearchCancel;

	
	public EditText mEditID;

	private OnItemClickListener mClickListItem = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			CustomAdapter adapter = (CustomAdapter)mListView.getAdapter();
			adapter.onClickItem(i);
		}
	};

	@Override
	public void onClick(View v) {
		// Only the add button uses this listener. mEditID is kept so the positive button can read
		// the typed ID after the dialog is built.
		if (v.getId() == R.id.add_user) {
			LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.rinfra_id_search, (ViewGroup) findViewById(R.id.layout_root));

			AlertDialog.Builder builder = RappManager.makeAlert(this);
			builder.setTitle(R.string.rinfra_input_search_id);
			builder.setView(layout);
			mEditID = (EditText)layout.findViewById(R.id.edit_id);
			builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// An empty ID is ignored and the dialog just closes.
					if (mEditID.getText().toString().length() == 0) return;
					// 같은것이 있는지 판별
					for (RspSubscriberItem item : mUserItemList) {
						// The check runs against the full mUserItemList, not the filtered list,
						// and is case-sensitive, so "abc" and "ABC" are both accepted.
						if (item.user_id.equals(mEditID.getText().toString())) {
							mAlert.warningAlert(getString(R.string.rinfra_existme));
							return;
						}
					}

					// A return of 0 means the request was sent. The progress dialog cannot be
					// cancelled and is dismissed in mResisterCallback; any other return shows no
					// dialog.
					if (mRInfraCommon.requestRegisterSubscriber(mEditID.getText().toString(), mResisterCallback) == 0) {
						mProgressDialog = ProgressDialog.show(RInfraManaUserList.this, null, getString(R.string.rinfra_waiting), true, false);
					}
				}
			});

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { }});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rinfra_mana_user_list);

		mRappManager = RappManager.getInstance();
		mRappManager.setContext(this);

		mRInfraCommon = RInfraCommon.getInstance();
		// This is the same list object as mRInfraCommon.mManaSubscribers, so adding to
		// mUserItemList also changes the shared list.
		mUserItemList = mRInfraCommon.mManaSubscribers;

		findViewById(R.id.add_user).setOnClickListener(this);

		// userListCreate must run first because userListReflash reads the adapter from mListView.
		userListCreate();
		userListReflash();
		
		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}

	@Override
	public void onBackPressed() {
		// While the search cancel button is visible, Back leaves search mode and restores the full
		// list instead of closing the screen. Before the search row is first drawn, mSearchCancel
		// is null and Back behaves normally.
		if (mSearchCancel == null || mSearchCancel.getVisibility() == View.GONE) {
			super.onBackPressed();
			return;
		}
		CustomAdapter adapter = (CustomAdapter)mListView.getAdapter();
		adapter.searchCancelAction();
	}

	
	void userListCreate() {
		makeAllList();	// 전체에 보이도록

		mListView = (ListView)findViewById(R.id.listview);
		mListView.setAdapter(new CustomAdapter());
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(mClickListItem);
	}

	void userListReflash() {
		CustomAdapter adapter = (CustomAdapter)mListView.getAdapter();
		adapter.notifyDataSetChanged();
	}

	void makeAllList() {
		// Copies the full list rather than sharing it, so filtering can replace mListUsers without
		// touching the shared data.
		mListUsers = new ArrayList<RspSubscriberItem>();
		for (RspSubscriberItem item : mUserItemList) {
			mListUsers.add(item);
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	// 리스트어댑터
	//////////////////////////////////////////////////////////////////////////////////////
	private class CustomAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		/**
		 * Number of rows placed before the users; with 1, position 0 is the search box and every
		 * user row is shifted down by one.
		 */
		private final int ENABLE_LIST_SEARCH = 1;
		private View mSearchView = null;

		public CustomAdapter() {
			super();
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// For example, 3 users give 4 rows, and position 3 shows mListUsers.get(2).
			return mListUsers.size() + ENABLE_LIST_SEARCH;
		}

		public void onClickItem(int i) {
			if (ENABLE_LIST_SEARCH == 1) {
				// Tapping the search row does nothing; otherwise position 2 maps to
				// mListUsers.get(1).
				if (i == 0) return;
				i -= 1;
			}
			RspSubscriberItem item = mListUsers.get(i);

			if (mRInfraCommon.requestSubscriberInfo(item.user_id, mSubscriberInfoCallback) == 0) {
				mProgressDialog = ProgressDialog.show(RInfraManaUserList.this, null, getString(R.string.rinfra_waiting), true, false);
			}
		}

		@Override
		public Object getItem(int i) {
			if (ENABLE_LIST_SEARCH == 1) {
				return i == 0 ? "" : mListUsers.get(i-1);
			}
			return mListUsers.get(i);
		}

		@Override
		public long getItemId(int i) { return i; }

		void serachAction(String search) {
			// Keeps entries whose ID or name contains the text, ignoring case; searching "kim"
			// matches ID "Kim01" and name "Kimberly".
			mListUsers = new ArrayList<RspSubscriberItem>();

			for (RspSubscriberItem item : mUserItemList) {
				if (item.user_id.toLowerCase().contains(search.toLowerCase())
					|| item.user_name.toLowerCase().contains(search.toLowerCase())) 
				{
					mListUsers.add(item);
				}
			}
			this.notifyDataSetChanged();
		};

		void searchModeFinish() {
			// Runs only while search mode is active, which is marked by the cancel button being
			// shown. It hides the keyboard, clears the text and hides the button, but leaves
			// mListUsers unchanged.
			if (mSearchCancel == null) return;
			if (mSearchCancel.getVisibility() == View.GONE) return;

			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);

			mSearchText.setText("");
			mSearchText.clearFocus();
			mSearchCancel.setVisibility(View.GONE);	
		}

		void searchCancelAction() {
			searchModeFinish();

			// The list is rebuilt only when the sizes differ; a filter that matched every user
			// already holds the same entries.
			if (mUserItemList.size() != mListUsers.size()) {
				makeAllList();
				this.notifyDataSetChanged();
			}
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			if (ENABLE_LIST_SEARCH == 1 && i == 0) {
				// The search row is inflated once and cached, so typed text survives scrolling.
				if (mSearchView == null) {
					mSearchView = mInflater.inflate(R.layout.rinfra_item_search, null);

					mSearchText = (EditText)mSearchView.findViewById(R.id.search_text);
					mSearchText.clearFocus();

					mSearchCancel = (Button)mSearchView.findViewById(R.id.search_cancel);
					mSearchCancel.setVisibility(View.GONE);	
				}
				mSearchText.setOnFocusChangeListener(new OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							// Focusing the field shows the cancel button, which is what marks
							// search mode for onBackPressed and searchModeFinish.
							mSearchCancel.setVisibility(View.VISIBLE);
						}
					}});
				mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() { 
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Key-up events are dropped so a hardware Enter triggers one search, not
						// two.
						if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
							return false;
						}

						if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
							// Submitting empty text acts like cancel and restores the full list.
							if (v.getText().toString().length() == 0) {
								searchCancelAction();
							} else {
								serachAction(v.getText().toString());
							}
						}
						return false;
					}
				});
				mSearchCancel.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						searchCancelAction();
					}});

				return mSearchView;
			}

			// A recycled view may be the cached search row, which has no user fields, so a new
			// user row is inflated instead.
			if (view == null || mSearchView == view) {
				view = mInflater.inflate(R.layout.rinfra_item_user, null);
			}
			
			RspSubscriberItem item = mListUsers.get(i-1);
			TextView name = (TextView)view.findViewById(R.id.user_name);
			TextView id = (TextView)view.findViewById(R.id.user_id);
			name.setText(item.user_name);
			id.setText(item.user_id);
			
			return view;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////
	// Callback 
	//////////////////////////////////////////////////////////////////////////////////////
	private Handler.Callback mSubscriberInfoCallback = new Handler.Callback() {
		public boolean handleMessage(Message message) {
			// The dialog is dismissed before anything else, so it closes on every outcome. A
			// nonzero result skips the returnValue checks.
			mProgressDialog.dismiss();
			RspSubscriberInfo rspData = (RspSubscriberInfo)message.obj;
			
			if (rspData.result != 0) {
				mAlert.warningAlert(getString(R.string.rinfra_server_warning));
				return false;
			}

			if (rspData.returnValue.equals("success")) {
				// user정보를 가지고 온다 -> user_id, devices
				Log.d("bcwtest", "########################## rspData.devices = " + rspData.devices.size());
				// Hands the returned devices to RInfraCommon, then opens the device list with the
				// user's name and ID as extras.
				mRInfraCommon.setManagerDevices(rspData.devices);

				Intent intent = new Intent(RInfraManaUserList.this, RInfraManaDeviceList.class);
				intent.putExtra("user_name", rspData.user_name);
				intent.putExtra("user_id", rspData.user_id);
				RInfraManaUserList.this.startActivity(intent);
			} else if (rspData.returnValue.equals("nodata")) {
				mAlert.warningAlert(getString(R.string.rinfra_subscriber_nodata));
			} else if (rspData.returnValue.equals("other")) {
				mAlert.warningAlert(getString(R.string.rinfra_subscriber_other));
			} else {
				mAlert.warningAlert(getString(R.string.rinfra_known) + "\n" + rspData.returnValue);
			}
			return false;
		}
	};

	private Handler.Callback mResisterCallback = new Handler.Callback() {
		public boolean handleMessage(Message message) {
			mProgressDialog.dismiss();
			RspRegisterSubscriber rspData = (RspRegisterSubscriber)message.obj;
			
			if (rspData.result != 0) {
				mAlert.warningAlert(getString(R.string.rinfra_server_warning));
				return false;
			}

			if (rspData.returnValue.equals("success")) {
				// 등록된 가입자를 추가한다
				RspSubscriberItem me = mRInfraCommon.createRspSubscriberItem();
				me.user_name = rspData.user_name;
				me.user_id = rspData.user_id;
				mUserItemList.add(me);
				
				// 서치 모드 종료
				CustomAdapter adapter = (CustomAdapter)mListView.getAdapter();
				// Search mode is ended before makeAllList so the refreshed screen shows every
				// user, including the new one, rather than an old filter.
				adapter.searchModeFinish();

				makeAllList();
				userListReflash();

				// 알럿!
				mAlert.noticeAlert(getString(R.string.rinfra_user_set_success));
			} else if (rspData.returnValue.equals("nodata")) {
				mAlert.warningAlert(getString(R.string.rinfra_subscriber_nodata));
			} else if (rspData.returnValue.equals("other")) {
				mAlert.warningAlert(getString(R.string.rinfra_subscriber_other));
			} else {
				mAlert.warningAlert(getString(R.string.rinfra_known) + "\n" + rspData.returnValue);
			}

			return false;
		}
	};

}
