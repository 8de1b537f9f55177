/*
 * Shows a screen of 24 relay rows for a network or serial I/O unit, each with a name, a toggle
 * button driven by one bit of a status mask, and a rename button. A singleton DvrExtIoData, filled
 * from a relay response object, holds the names, status mask and serial/network mode; the activity
 * registers as its listener in onCreate and clears it in onDestroy. The status is polled once a
 * second through DvrManager, and replies come back through the holder's rsp methods, which drop
 * replies for the other mode and forward the rest here. Toggles and renames go out as DvrManager
 * requests; a control failure raises an alert.
 */
package com.ObviMex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valroro.sdk.DvrManager;
import com.valroro.sdk.Rfnet;
import com.valroro.sdk.Rfnet.RspNetioRelay;
import com.valroro.sdk.Rfnet.RspSerialioRelay;

public class DvrNetioActivity extends Activity {
	DvrExtIoData mExtIoData;
	private ListView mListView;
	Handler mHandler;

	/**
	 * Re-enters delayProc, which posts this same runnable again, so each tick schedules the next.
	 */
	Runnable mRunnable = new Runnable() {
		public void run() {
			delayProc();
		}
	};	
	
	/**
	 * Called by DvrExtIoData when a status reply arrives; the list is redrawn only when the mask
	 * differs, e.g. stored 5 and reply 5 leaves the list untouched.
	 */
	public void onExtIoRelayStatus(int status) {
		if (mExtIoData.relayStatus != status) {
			mExtIoData.relayStatus = status;
			((CustomAdapter)mListView.getAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * Reached through DvrExtIoData.closeCtrlActivity while this activity is the registered
	 * listener.
	 */
	public void onFinishActivity() {
		finish();
	}

	/**
	 * Title and text are picked by the serial/network mode of the shared data.
	 */
	public void onExtIoRelayCtrlFail(String message) {
		AlertDialog.Builder builder = RappManager.makeAlert(this);
		builder.setTitle(R.string.notice);
		builder.setMessage(mExtIoData.isSerialio ? R.string.serial_io_ctrl_fail : R.string.net_io_ctrl_fail);
		builder.setNeutralButton(R.string.ok, null);
		builder.show();
	}

	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.dvr_netio_activity);

    	findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

    	// The listener must be set before the first poll below so the first status reply reaches
    	// this activity.
    	mExtIoData = DvrExtIoData.getInstance();
    	mExtIoData.setDvrExtIoDataListener(this);
    	
    	CustomAdapter adapter = new CustomAdapter();
        mListView = (ListView)findViewById(R.id.listview);
        mListView.setAdapter(adapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

    	// The handler must exist before delayProc runs, since delayProc does nothing while
    	// mHandler is null.
    	mHandler = new Handler();

    	if (mExtIoData.isSerialio) {
			((TextView)findViewById(R.id.activity_title)).setText(R.string.serial_io);
		}
		// First poll runs at once, later ones every 1000 ms.
		delayProc();
	}

	/**
	 * The screen closes whenever it leaves the foreground, which also ends polling through
	 * onDestroy.
	 */
	public void onStop() {
		finish();
		super.onStop();
	}

	protected void onDestroy() {
		// Stops polling: the runnable already posted still fires once, but delayProc then finds
		// mHandler null and neither requests nor reposts.
		mHandler = null;
		// Further replies are dropped by the holder instead of reaching this destroyed activity.
		mExtIoData.setDvrExtIoDataListener(null);
		super.onDestroy();
	}

	// Polls the relay status once per second until the activity is destroyed
	void delayProc() {
		if (mHandler != null) {
			if (mExtIoData.isSerialio) {
				DvrManager.getInstance().requestSetupGetSerialioRelayStatus();
			} else {
				DvrManager.getInstance().requestSetupGetNetioRelayStatus(); 
			}
			
			// mRunnable calls back into this method, so each call schedules the next request one
			// second later.
			mHandler.postDelayed(mRunnable, 1000);
		}
	}

	private class CustomAdapter extends BaseAdapter  {
		private LayoutInflater mInflater = 
				(LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		public CustomAdapter() {}

		public int getCount() {
			// The row count is fixed; each position indexes relayNames and selects bit position of
			// relayStatus.
			return 24;
		}

		public Object getItem(int position) {
			return "";
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled, so selection state and both click listeners are set again on every
		 * bind so a reused row acts on its current position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
   			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.netio_relay_item, null);
			}
   			convertView.setBackgroundColor(Color.argb(0, 0, 0, 0));

    		TextView item_name_text = (TextView)convertView.findViewById(R.id.item_name);

    		Button item_edit_text = (Button)convertView.findViewById(R.id.item_edit);
    		Button item_set_text = (Button)convertView.findViewById(R.id.item_set);

    		item_name_text.setText(mExtIoData.relayNames[position]);
    		// relayStatus is a bit mask, one bit per relay
    		if ((mExtIoData.relayStatus & (1 << position)) != 0) 
    			item_set_text.setSelected(true);
    		else 
    			item_set_text.setSelected(false);

    		item_name_text.setAlpha(0.7f);
    		item_set_text.setAlpha(0.5f);
    		item_edit_text.setAlpha(0.4f);

    		item_set_text.setOnClickListener(new NetioRelaySet(position));
    		item_edit_text.setOnClickListener(new NetioEdit(position));
    		return convertView;
    	}
	}

		/**
		 * Requests the opposite of the button's shown state: a selected button sends 0, otherwise
		 * 1; the view itself changes only when a later status poll reports the new mask.
		 */
		private class NetioRelaySet implements android.view.View.OnClickListener {
			int mIndex;
			public NetioRelaySet(int index) {
				mIndex = index;
			}
	
			public void onClick(View v) { 
				if (mExtIoData.isSerialio) {
					DvrManager.getInstance().requestSetupSetSerialioRelayCtrl(mIndex, (v.isSelected() ? 0 : 1));
				} else {
					DvrManager.getInstance().requestSetupSetNetioRelayCtrl(mIndex, (v.isSelected() ? 0 : 1));
				}
			} 
		}
	
		/**
		 * Opens a dialog prefilled with the current relay name; on OK the edited name is stored
		 * locally and the whole name list is sent to the unit.
		 */
		private class NetioEdit implements android.view.View.OnClickListener {
			private EditText mEditName;
			int mIndex;
			public NetioEdit(int index) {
				mIndex = index;
			}
	
			public void onClick(View v) {
				LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
				View rnet_idview = inflater.inflate(R.layout.rinfra_id_search,	(ViewGroup)findViewById(R.id.layout_root)); 
	
				android.app.AlertDialog.Builder alert = RappManager.makeAlert(DvrNetioActivity.this);
				alert.setTitle(mExtIoData.isSerialio ? R.string.serial_io_relay_name : R.string.net_io_relay_name);
				alert.setView(rnet_idview);
	
				mEditName = (EditText) rnet_idview.findViewById(R.id.edit_id);
				mEditName.setInputType(InputType.TYPE_CLASS_TEXT);
				mEditName.setText(mExtIoData.relayNames[mIndex]);
				alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Empty input leaves the name unchanged.
						if (mEditName.getText().toString().length() == 0) {
							return;
						}
						// The shared array is updated first, so the request below and the redraw
						// both carry the new name.
						mExtIoData.relayNames[mIndex] = mEditName.getText().toString();
						if (mExtIoData.isSerialio) {
							RspSerialioRelay relay = new Rfnet.RspSerialioRelay();
							// The full names array and the current mask go out together in one
							// response-shaped object.
							relay.relayNames = mExtIoData.relayNames;
							relay.relayStatus = mExtIoData.relayStatus;
							DvrManager.getInstance().requestSetupSetSerialioRelayNames(relay);
						} else {
							RspNetioRelay relay = new Rfnet.RspNetioRelay();
							relay.relayNames = mExtIoData.relayNames;
							relay.relayStatus = mExtIoData.relayStatus;
							DvrManager.getInstance().requestSetupSetNetioRelayNames(relay);
						}

						((CustomAdapter)mListView.getAdapter()).notifyDataSetChanged();					
					}
				});
	
				alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { }
				});
				alert.create().show(); 
			}
		}
	
	/**
	 * Shared state between the relay responses and this screen; only one instance is live at a
	 * time.
	 */
	static class DvrExtIoData {
		private static DvrExtIoData mInstance = null;
		public DvrNetioActivity mListener = null;
		public int relayCount;
		public String[] relayNames;
		public int relayStatus;
		public boolean isSerialio;

		public void setDvrExtIoDataListener(DvrNetioActivity listener) {
			mListener = listener;
		}
		
		/**
		 * A null object leaves the defaults: names null, status 0, network mode; any object that
		 * is not an RspNetioRelay is cast to RspSerialioRelay.
		 */
		private DvrExtIoData(Object obj) {
			if (obj != null) {
				if (obj instanceof RspNetioRelay) {
					RspNetioRelay relay = (RspNetioRelay)obj;
					relayCount = RspNetioRelay.NET_IO_SENSOR_MAX;
					relayNames = relay.relayNames;
					relayStatus = relay.relayStatus;
					isSerialio = false;
				} else {
					RspSerialioRelay relay = (RspSerialioRelay)obj;
					relayCount = RspSerialioRelay.SERIALIO_RELAY_MAX;
					relayNames = relay.relayNames;
					relayStatus = relay.relayStatus;
					isSerialio = true;
				}
			}
		}

		/**
		 * Creates an empty holder if none has been built yet.
		 */
		public static DvrExtIoData getInstance() {
			if (mInstance == null) 
				return getNewInstance(null);
			return mInstance;
		}
		
		public static DvrExtIoData getNewInstance(Object obj) {
			// Replaces the singleton, so the new holder starts with no listener until an activity
			// registers again.
			mInstance = new DvrExtIoData(obj);
			return mInstance;
		}

		public void rspNetioRelayStatus(RspNetioRelay obj) {
			// Network replies are ignored in serial mode; the serial methods below do the reverse.
			if (isSerialio) return;
			
			if (mListener != null) 
				mListener.onExtIoRelayStatus(obj.relayStatus);
		}

		public void rspNetioRelayCtrlFail(String message) {
			if (isSerialio) return;
				
			if (mListener != null)
				mListener.onExtIoRelayCtrlFail(message);
		}
		
		public void rspSerialioRelayStatus(RspSerialioRelay obj) {
			if (!isSerialio) return;
			
			if (mListener != null)
				mListener.onExtIoRelayStatus(obj.relayStatus);
		}

		public void rspSerialioRelayCtrlFail(String message) {
			if (!isSerialio) return;
				
			if (mListener != null)
				mListener.onExtIoRelayCtrlFail(message);
		}

		public void closeCtrlActivity() {
			if (mListener != null)
				mListener.onFinishActivity();
		}
	}
}
