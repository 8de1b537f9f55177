/*
 * Lets the user pick a date and time, then returns it as epoch milliseconds. The start time comes
 * from the KEY_SEARCHDATE_CURRENT extra and seeds CustomCalendar and CustomTimePicker. Their
 * availability arrays come from the VideoSearchData singleton. The confirm button's selected state
 * records whether the chosen hour is enabled: a date change clears it and a time pick sets it.
 * Only a selected button returns the time under KEY_SEARCHDATE_RESULT.
 */
package com.ObviMex.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ObviMex.R;
import com.ObviMex.RappManager;

import java.util.Calendar;

public class SearchDateActivity extends Activity implements View.OnClickListener {

	public static final String KEY_SEARCHDATE_CURRENT = "KEY_SEARCHDATE_CURRENT";
	public static final String KEY_SEARCHDATE_RESULT = "KEY_SEARCHDATE_RESULT";
	private LinearLayout lin_CustomDialog_DateTimePickerContainer;
	private LinearLayout lin_SearchDateActivity;
	private Button btn_SearchDateActivity_Confirm;
	private CustomCalendar datePicker;
	private CustomTimePicker timePicker;
	private boolean isInitialize = false;
	private VideoSearchData mVideoSearchData;
	private static final int SEARCHACTIVITY_DATEPICKER = 1;
	/**
	 * Runs setEnableDayArray from the main thread's message queue, re-reading the day array rather
	 * than reading it from the message.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case SEARCHACTIVITY_DATEPICKER:
				datePicker.setEnableDayArray(mVideoSearchData.getDayArrayData());
				break;
			}
			return false;
		}
	});

	private Calendar selectedCalendar;
	private long savedOrientationTime;
	private int savedOrientation;
	private boolean isFirstLoaded_DatePicker = false;
	private boolean isFirstLoaded_TimePicker = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_date_activity);
		Intent intent = getIntent();

		Bundle bundle = intent.getExtras();

		// Now with minutes zeroed is used only when the extras lack the key; with no extras at all
		// the activity closes.
		selectedCalendar = Calendar.getInstance();
		selectedCalendar.set(Calendar.MINUTE, 0);

		if (bundle == null) {
			finish();
			return;
		} else {
			long currentTimeLong = bundle.getLong(KEY_SEARCHDATE_CURRENT, selectedCalendar.getTimeInMillis());
			selectedCalendar.setTimeInMillis(currentTimeLong);
		}
		initLayout();
		initProcess();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reapplies the current configuration every time the activity starts.
		onConfigurationChanged(getResources().getConfiguration());
	}

	private void initLayout() {
		btn_SearchDateActivity_Confirm = (Button) findViewById(R.id.btn_SearchDateActivity_Confirm);
		btn_SearchDateActivity_Confirm.setOnClickListener(this);
		findViewById(R.id.back_btn).setOnClickListener(this);
		lin_CustomDialog_DateTimePickerContainer = (LinearLayout) findViewById(R.id.lin_CustomDialog_DateTimePickerContainer);
		lin_SearchDateActivity = (LinearLayout) findViewById(R.id.lin_SearchDateActivity);
		findViewById(R.id.container_SearchDateActivity).setOnClickListener(this);

		datePicker = (CustomCalendar) findViewById(R.id.customCalendar_DvrView);
		timePicker = (CustomTimePicker) findViewById(R.id.customTimePicker_DvrView);
		savedOrientation = getResources().getConfiguration().orientation;
		datePicker.setOnDateSelectEventListener(new CustomCalendar.OnDateSelectEventListener() {

			@Override
			public void onDateSelected(Calendar date, boolean events) {
				btn_SearchDateActivity_Confirm.setSelected(false);
				// The first callback only loads day availability and does not count as a
				// selection.
				if (!isFirstLoaded_DatePicker) {
					isFirstLoaded_DatePicker = true;
					mHandler.sendEmptyMessage(SEARCHACTIVITY_DATEPICKER);
					return;
				}

				// Selections fired right after an orientation change are ignored
				if (savedOrientation != getResources().getConfiguration().orientation) {
					savedOrientationTime = Calendar.getInstance().getTimeInMillis();
					savedOrientation = getResources().getConfiguration().orientation;
				} else if (savedOrientationTime > 0) {
					long nowTime = Calendar.getInstance().getTimeInMillis();
					if (nowTime - savedOrientationTime < 500) {
						savedOrientationTime = Calendar.getInstance().getTimeInMillis();
						savedOrientation = getResources().getConfiguration().orientation;
					} else {
						// Only month and day are copied; year, hour and minute keep their values.
						// A null array greys every hour and sends no time callback.
						selectedCalendar.set(Calendar.MONTH, date.get(Calendar.MONTH));
						selectedCalendar.set(Calendar.DATE, date.get(Calendar.DATE));
						timePicker.setEnableTimeArray(null);
						mVideoSearchData.setSearchDate(selectedCalendar.getTime());
					}
				} else {
					selectedCalendar.set(Calendar.MONTH, date.get(Calendar.MONTH));
					selectedCalendar.set(Calendar.DATE, date.get(Calendar.DATE));
					timePicker.setEnableTimeArray(null);
					mVideoSearchData.setSearchDate(selectedCalendar.getTime());
				}
			}
		});

		timePicker.setOnTimePickedListener(new CustomTimePicker.OnTimePickedListener() {

			@Override
			public void onTimePicked(int hour, int minutes, boolean enable) {
				// The first callback loads the hour array. If that array is non-null,
				// setEnableTimeArray calls back here at once with the flag already set, so the
				// selection is recorded then.
				if (!isFirstLoaded_TimePicker) {
					isFirstLoaded_TimePicker = true;
					timePicker.setEnableTimeArray(mVideoSearchData.getHourArrayData());
					return;
				}

				selectedCalendar.set(Calendar.HOUR_OF_DAY, hour);
				selectedCalendar.set(Calendar.MINUTE, minutes);
				btn_SearchDateActivity_Confirm.setSelected(enable);
			}
		});
	}

	private void printDayArray(String title, byte[] dayArray) {
		String plog = "dayArray = ";
		for (int i = 0; i < 31; i++) {
			plog += String.format(",%d", dayArray[i]);
		}
	}

	/**
	 * Seeds both pickers before registering for data. onMonthData and onDayData do nothing until
	 * the matching picker has had its first callback.
	 */
	private void initProcess() {
		timePicker.setTime(selectedCalendar);
		datePicker.setDate(selectedCalendar);
		datePicker.scrolltoBottom();
		mVideoSearchData = VideoSearchData.getInstance();
		mVideoSearchData.setVideoSearchDataListener(new VideoSearchData.VideoSearchDataListener() {

			@Override
			public void onMonthData(byte[] dayArray) {
				if (isFirstLoaded_DatePicker) {
					mHandler.sendEmptyMessage(SEARCHACTIVITY_DATEPICKER);
				}
			}

			@Override
			public void onDayData(int[] hours) {
				if (isFirstLoaded_TimePicker) {
					timePicker.setEnableTimeArray(hours);
				}
			}

			@Override
			public void onFinishSearchActivity() {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// With both flags set, any callback arriving after this skips the first-load branches.
		isFirstLoaded_TimePicker = true;
		isFirstLoaded_DatePicker = true;
		if (mVideoSearchData != null) {
			mVideoSearchData.setVideoSearchDataListener(null);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			onBackPressed();
			break;
		case R.id.btn_SearchDateActivity_Confirm:
			// Selected only after a time pick on an enabled hour; otherwise an alert is shown and
			// the activity stays open.
			if (btn_SearchDateActivity_Confirm.isSelected()) {
				Intent intent = new Intent();
				intent.putExtra(KEY_SEARCHDATE_RESULT, selectedCalendar.getTimeInMillis());
				setResult(RESULT_OK, intent);
				finish();
			} else {
				RappManager.makeAlert(SearchDateActivity.this).setTitle(R.string.notice)
						.setMessage(R.string.message_no_time_play).setNeutralButton(R.string.ok, null).show();
			}
			break;

		default:
			break;
		}
	}
}
