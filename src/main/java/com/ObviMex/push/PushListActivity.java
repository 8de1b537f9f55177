/*
 * Lists the stored push events newest first and resets the notification badge count when opened.
 * The user can pick one row; Connect or Play then returns RESULT_OK to the caller with the row's
 * DVR MAC, and Play also adds the event time.
 */
package com.ObviMex.push;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ObviMex.Dlog;
import com.ObviMex.R;
import com.ObviMex.RappManager;

import java.util.ArrayList;
import java.util.Date;

public class PushListActivity extends Activity implements View.OnClickListener {
	/**
	 * Parallel to mMacList. Index i in each list describes the same event, as filled by
	 * getPushList.
	 */
	public ArrayList<Object[]> mPushItems;
	public ArrayList<String> mMacList;
	/**
	 * Row to highlight, kept separately from the ListView's checked position. -1 means no row is
	 * highlighted.
	 */
	public int mPosition = -1;
	public CustomAdapter mAdapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.push_list);
        mPushItems = new ArrayList<Object[]>();
        mMacList = new ArrayList<String>();
        ListView listview = (ListView) findViewById(R.id.push_listview);
        // The adapter keeps a reference to mPushItems itself, so rows added by getPushList below
        // are shown without a further notify.
        mAdapter = new CustomAdapter(mPushItems);
        listview.setAdapter(mAdapter);
        listview.setOnItemClickListener(mClickListItem);
        listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        DvrPush dvrpush = DvrPush.getInstance(this);
        dvrpush.getPushList(mPushItems, mMacList);
        // Opening the list restarts the badge number of the next notification at 1.
        dvrpush.pushCountReset();
        findViewById(R.id.push_connect).setOnClickListener(this);
        findViewById(R.id.push_play).setOnClickListener(this);
    }
    @Override
    public void onStop() {
    	RappManager.activityStop(this);
    	super.onStop();
    }
    @Override
    public void onStart() {
    	super.onStart();
    	RappManager.activityStart(this, false);
    }
    private AdapterView.OnItemClickListener mClickListItem = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Redraws all rows so that only the tapped one gets the darker background.
			mPosition = position;
			mAdapter.notifyDataSetChanged();
		}
    };
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.push_connect ||(v.getId() == R.id.push_play)){
			ListView listview = (ListView)findViewById(R.id.push_listview);
			// Uses the ListView's single-choice checked position. With nothing picked, the button
			// does nothing.
			int i = listview.getCheckedItemPosition();
			if(i < 0)
				return;
			Intent intent = new Intent();
			// May be "" when the event's MAC no longer matches a known site.
			intent.putExtra("select_mac", mMacList.get(i));
			if (v.getId() == R.id.push_play) {
				// Element 1 of each row is the Date built by getDvrDate.
				intent.putExtra("play_time", (Date)mPushItems.get(i)[1]);
			}
			setResult(RESULT_OK, intent);
			finish();
		}
	}
    /**
     * Shows element 0 of each row as text, and highlights row mPosition in a darker gray than the
     * others.
     */
    private class CustomAdapter extends BaseAdapter {
        private ArrayList<Object[]> mData = new ArrayList<Object[]>();
        private LayoutInflater mInflater;
 
        public CustomAdapter(ArrayList<Object[]> data) {
            mData = data;
            mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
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
    		TextView xtext;
        	// A recycled row keeps its TextView in the view tag, which avoids a second lookup.
        	if(convertView == null){
        		convertView = mInflater.inflate(R.layout.push_item, null);
                xtext = (TextView)convertView.findViewById(R.id.push_text);
                convertView.setTag(xtext);
        	}else{
        		xtext = (TextView)convertView.getTag();
        	}
    		Dlog.d("bcwtest", "mPosition = " + mPosition + ", "+ position);
    		xtext.setText((String)mData.get(position)[0]);
    		if(mPosition == position)
    			xtext.setBackgroundColor(Color.rgb(128, 128, 128));
    		else
    			xtext.setBackgroundColor(Color.rgb(224, 224, 224));
    		return convertView;
        }
    }
}
