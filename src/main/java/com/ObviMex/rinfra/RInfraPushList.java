/*
 * An Activity that lists push items in two modes. In normal mode a tap picks one row, and the
 * connect or play button hands that row's mac back to the caller through setResult (play also adds
 * its time), then finishes. A long press switches to delete mode, which shows a checkbox on each
 * row plus a check-all box and a delete button. A delete confirmed in the RInfraAlert dialog
 * passes the list to deletePushList and then reloads it. mPushItems, isDeleteMode and mPosition
 * are shared by the handlers and the adapter, and each change is followed by notifyDataSetChanged
 * so the rows are redrawn.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.rinfra.RInfraPush.RInfraPushItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RInfraPushList extends Activity implements View.OnClickListener {
  public CustomAdapter mAdapter;
  /**
   * This same list instance is given to CustomAdapter, so clearing or refilling it changes what
   * the rows show once the adapter is notified; each item's isCheck flag holds its delete-mode
   * selection.
   */
  public ArrayList<RInfraPushItem> mPushItems;
  public ListView mListView;
  public CheckBox mCheckAll;
  public Button mBtnConnect, mBtnPlay, mBtnDelete;
  public View mViewAll;
  public RInfraAlert mAlert = new RInfraAlert(this);

  /**
   * getView reads this to decide whether row checkboxes show; outside onCreate it changes only
   * through setDeleteMode, which keeps the buttons in step.
   */
  public boolean isDeleteMode = false;
  /**
   * Index of the last tapped row, drawn with the darker background in getView; -1 means no row is
   * highlighted, and it is reset to -1 after a deletion.
   */
  public int mPosition = -1;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.rinfra_push_list);

    findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }});

    isDeleteMode = false;
    mPushItems = new ArrayList<>();
    mListView = (ListView) findViewById(R.id.push_listview);
    mBtnConnect = (Button) findViewById(R.id.push_connect);
    mBtnPlay = (Button) findViewById(R.id.push_play);
    mBtnDelete = (Button) findViewById(R.id.push_delete);
    mViewAll = findViewById(R.id.viewall);
    mCheckAll = (CheckBox) findViewById(R.id.checkall);
    mCheckAll.setOnClickListener(this);
    mAdapter = new CustomAdapter(mPushItems);
    mListView.setAdapter(mAdapter);
    mListView.setOnItemClickListener(mClickListItem);
    mListView.setOnItemLongClickListener(mLongClickListItem);
    // Single choice lets onClick read the tapped row with getCheckedItemPosition instead of
    // relying on mPosition.
    mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

    RInfraPush push = RInfraPush.getInstance(this);
    push.getPushList(mPushItems);
    // The push count is reset once the list has been loaded for display.
    push.pushCountReset();

    mBtnConnect.setOnClickListener(this);
    mBtnPlay.setOnClickListener(this);
    mBtnDelete.setOnClickListener(this);
  }

  @Override
  public void onBackPressed() {
    // Back leaves delete mode first and only closes the activity on a second press; the notify
    // hides the row checkboxes again.
    if(isDeleteMode) {
      setDeleteMode(false);
      mAdapter.notifyDataSetChanged();
    } else {
      super.onBackPressed();
    }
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

  @Override
  public void onClick(View view) {
    if(view.getId() == R.id.push_connect || view.getId() == R.id.push_play) {
      // A negative value means no row has been chosen yet, and then both buttons do nothing.
      int listIndex = mListView.getCheckedItemPosition();
      if(listIndex < 0) {
        return;
      }

      Intent intent = new Intent();
      intent.putExtra("select_mac", mPushItems.get(listIndex).mac);
      if(view.getId() == R.id.push_play) {
        // Only play adds the item's Date as "play_time"; connect returns just "select_mac".
        intent.putExtra("play_time", mPushItems.get(listIndex).time);
      }
      setResult(RESULT_OK, intent);
      finish();
    } else if(view.getId() == R.id.checkall) {
      // The check-all box copies its new state onto every item, so unchecking it clears every
      // selection.
      boolean checked = mCheckAll.isChecked();
      for(RInfraPushItem item : mPushItems) {
        item.isCheck = checked;
      }
      mAdapter.notifyDataSetChanged();
    } else if(view.getId() == R.id.push_delete) {
      // deletePushRequest is given to the dialog as its click listener, so nothing is deleted from
      // here directly.
      mAlert.askAlert(getString(R.string.delete), getString(R.string.delete_message), new deletePushRequest());
    }
  }

  private AdapterView.OnItemClickListener mClickListItem = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
        long id) {
      // In normal mode a tap only moves the highlight; in delete mode it also flips that row's
      // check and resyncs the check-all box.
      mPosition = position;
      if(isDeleteMode) {
        mPushItems.get(mPosition).isCheck = !mPushItems.get(mPosition).isCheck;
        updateAllCheck();
      }

      mAdapter.notifyDataSetChanged();
    }
  };

  private AdapterView.OnItemLongClickListener mLongClickListItem = new AdapterView.OnItemLongClickListener() {
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
        int position, long id) {
      if(isDeleteMode) {
        // A long press that comes while delete mode is already on is not consumed.
        return false;
      } else {
        mPosition = position;
        setDeleteMode(true);
        for(RInfraPushItem item : mPushItems) {
          item.isCheck = false;
        }
        // The long-pressed row becomes the only checked item: with three items, pressing row 1
        // gives false, true, false and check-all off, while a one-item list turns check-all on.
        mPushItems.get(position).isCheck = true;
        updateAllCheck();
        mAdapter.notifyDataSetChanged();

        return true;
      }
    }
  };

  private class CustomAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * The initial empty list is replaced by the constructor argument.
     */
    private ArrayList<RInfraPushItem> mData = new ArrayList<RInfraPushItem>();
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("HH:mm:ss");

    public CustomAdapter(ArrayList<RInfraPushItem> data) {
      mData = data;
      mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
    public View getView(final int position, View convertView, ViewGroup parent) {
      // Recycled row views keep their old state, so every visible property, including the checkbox
      // listener, is set again on each call.
      View view = convertView;
      if(view == null){
        view = mInflater.inflate(R.layout.rinfra_push_item, null);
      }
      RInfraPushItem item = mData.get(position);
      View viewLayout = view.findViewById(R.id.item_layout);
      TextView text1 = (TextView)view.findViewById(R.id.push_text1);
      TextView text2 = (TextView)view.findViewById(R.id.push_text2);
      TextView textTime = (TextView)view.findViewById(R.id.push_time);
      CheckBox check = (CheckBox)view.findViewById(R.id.push_check);

      if(isDeleteMode) {
        check.setVisibility(View.VISIBLE);
        check.setChecked(item.isCheck);
        // A new listener per bind captures this row's position, because a recycled checkbox may
        // have served another row before.
        check.setOnClickListener(new OnClickPushCheck(position));
      } else {
        check.setVisibility(View.GONE);
        check.setOnClickListener(null);
      }

      text1.setTextColor(Color.BLACK);
      text2.setTextColor(Color.BLACK);

      // The limit of 2 keeps later newlines in the second part: "A\nB\nC" gives "A" for text1 and
      // "B\nC" for text2.
      String data[] = item.msg.split("\n", 2);
      text1.setText(data[0]);
      text2.setText(data[1]);
      textTime.setText(dateToString(item.time));

      if(mPosition == position) {
        viewLayout.setBackgroundColor(Color.rgb(128, 128, 128));
      } else {
        viewLayout.setBackgroundColor(Color.rgb(224, 224, 224));
      }
      return view;
    }

    public String dateToString(Date date) {
      // The date part uses the device locale with an abbreviated month and the year, and the
      // 24-hour time is appended; for example, a locale date followed by "14:05:09".
      return DateUtils.formatDateTime(RInfraPushList.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR)
          + " "
          + mSimpleDateFormat.format(date);
    }
  }

  private class OnClickPushCheck implements View.OnClickListener {
    int listIndex = -1;
    public OnClickPushCheck(int listIndex) {
      this.listIndex = listIndex;
    }

    @Override
    public void onClick(View v) {
      // Handles taps on the row checkbox itself, storing the box's new state instead of toggling
      // the flag.
      mPosition = listIndex;
      mPushItems.get(listIndex).isCheck = ((CheckBox)v).isChecked();
      updateAllCheck();
      mAdapter.notifyDataSetChanged();
    }
  }

  class deletePushRequest implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      // When no item is checked, the handler only leaves delete mode and never calls
      // deletePushList.
      boolean isFind = false;
      for(RInfraPushItem item : mPushItems) {
        if(item.isCheck) {
          isFind = true;
          break;
        }
      }
      if(!isFind) {
        setDeleteMode(false);
        return;
      }

      RInfraPush push = RInfraPush.getInstance(RInfraPushList.this);

      // deletePushList receives the full list with its flags before it is cleared, and then the
      // list is refilled from getPushList.
      setDeleteMode(false);
      push.deletePushList(mPushItems);
      mPushItems.clear();
      mPosition = -1;
      // Clearing choices stops getCheckedItemPosition from pointing at an index taken from the old
      // list.
      mListView.clearChoices();
      push.getPushList(mPushItems);
      mAdapter.notifyDataSetChanged();
    }
  }

  public void updateAllCheck() {
    // The box is checked only when every item is checked; an empty list leaves allCheck true.
    boolean allCheck = true;
    for(RInfraPushItem item : mPushItems) {
      if(!item.isCheck) {
        allCheck = false;
        break;
      }
    }
    mCheckAll.setChecked(allCheck);
  }

  /**
   * Swaps the toolbar between the connect and play buttons and the check-all and delete controls;
   * rows are not redrawn here, so callers notify the adapter.
   */
  void setDeleteMode(boolean isDelete) {
    isDeleteMode = isDelete;
    if(isDelete) {
      mViewAll.setVisibility(View.VISIBLE);
      mBtnConnect.setVisibility(View.GONE);
      mBtnPlay.setVisibility(View.GONE);
      mBtnDelete.setVisibility(View.VISIBLE);
    } else {
      mViewAll.setVisibility(View.GONE);
      mBtnConnect.setVisibility(View.VISIBLE);
      mBtnPlay.setVisibility(View.VISIBLE);
      mBtnDelete.setVisibility(View.GONE);
    }
  }
}
