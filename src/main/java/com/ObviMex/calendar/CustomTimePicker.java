/*
 * Hour and minute wheel picker built from two snapping scroll columns and an AM/PM strip. setTime
 * builds the rows and listeners, then scrolls both columns to the given time. It must run before
 * setEnableTimeArray or any scroll, because those use the lists and handlers it creates. A scroll
 * event starts a delayed check that waits for 100 ms without scrolling, snaps the column to a
 * whole row and, once aligned, stores the value, recolours and notifies the listener. The per-hour
 * enable array sets which labels are highlighted.
 */
package com.ObviMex.calendar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ObviMex.R;

import java.util.ArrayList;
import java.util.Calendar;

public class CustomTimePicker extends RelativeLayout {

	/**
	 * Quiet time in milliseconds that marks a column as stopped, and the poll interval of the
	 * settle checks.
	 */
	private static final int SCROLL_DELAY_TIME = 100;
	private Context context;

	private LinearLayout lin_CustomTimePicker_AmPm;
	private LinearLayout lin_CustomTimePicker_Hour;
	private LinearLayout lin_CustomTimePicker_Minutes;
	private TimePickerScrollView scrl_CustomTimePicker_Hour;
	private TimePickerScrollView scrl_CustomTimePicker_Minutes;
	private TextView txt_CustomTimePicker_AM;
	private TextView txt_CustomTimePicker_PM;

	private ArrayList<TextView> hoursTextViewList;
	private ArrayList<TextView> minutesTextViewList;
	private int selectedMinutes, selectedHours;
	/**
	 * Time of the latest minute-column scroll event, or -1 when no settle check is pending; the
	 * next event after -1 posts one.
	 */
	private long lastScrollUpdate_minutes = -1;
	private MinutesScrollStateHandler minutesHandler;
	private HoursScrollStateHandler hoursHandler;
	private OnTimePickedListener onTimePickedListener;

	private ColorStateList highLightTextColor;
	private ColorStateList disableTextColor;
	/**
	 * Per-hour flags for indexes 0..23, where non-zero means enabled; null treats every hour as
	 * disabled.
	 */
	private int[] enableHours;
	private long lastScrollUpdate_hours = -1;
	private Animation slideUpAnimation, slideDownAnimation;
	/**
	 * The AM/PM half seen by the previous setTextColor call; null makes the first call always
	 * animate.
	 */
	private AMPM previousSelectedAMPM = null;
	/**
	 * Row height in pixels, the same 40dp given to every row in makeTextViewList; all conversion
	 * between offset and value divides by it.
	 */
	private int itemHeight;
	private Calendar currentCalendar;
	/**
	 * Carries the enable state of the newly selected half across a slide animation, so
	 * onAnimationEnd can colour that label and then clear it.
	 */
	private boolean afterAnimationSetEnableFlag = false;

	private enum AMPM {
		AM, PM
	}

	/**
	 * Converts dp to pixels using the display density, truncating: 40dp at density 2.75 gives 110.
	 */
	public static int dpToPx(Context context, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}

	public void setOnTimePickedListener(OnTimePickedListener onTimePickedListener) {
		this.onTimePickedListener = onTimePickedListener;
	}

	public CustomTimePicker(Context context) {
		super(context);
		this.context = context;
		initLayout();
	}

	public CustomTimePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initLayout();
	}

	public CustomTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initLayout();
	}

	private void initLayout() {
		LayoutInflater.from(context).inflate(R.layout.layout_custom_timepicker, this);

		this.txt_CustomTimePicker_AM = (TextView) findViewById(R.id.txt_CustomTimePicker_AM);
		this.txt_CustomTimePicker_PM = (TextView) findViewById(R.id.txt_CustomTimePicker_PM);
		this.scrl_CustomTimePicker_Hour = (TimePickerScrollView) findViewById(R.id.scrl_CustomTimePicker_Hour);
		this.scrl_CustomTimePicker_Minutes = (TimePickerScrollView) findViewById(R.id.scrl_CustomTimePicker_Minutes);
		this.lin_CustomTimePicker_Hour = (LinearLayout) findViewById(R.id.lin_CustomTimePicker_Hour);
		this.lin_CustomTimePicker_Minutes = (LinearLayout) findViewById(R.id.lin_CustomTimePicker_Minutes);
		this.lin_CustomTimePicker_AmPm = (LinearLayout) findViewById(R.id.lin_CustomTimePicker_AmPm);
	}

	/**
	 * Called from setTime, so the row lists and colours that setTextColor reads exist only after
	 * that call.
	 */
	private void initProcess() {
		highLightTextColor = getResources().getColorStateList(R.color.search_data);
		disableTextColor = getResources().getColorStateList(R.color.cool_grey);
		makeTextViewList();

		itemHeight = dpToPx(context, 40);
		minutesHandler = new MinutesScrollStateHandler();
		hoursHandler = new HoursScrollStateHandler();
		scrl_CustomTimePicker_Hour.setOnScrollEvent(new TimePickerScrollView.OnScrollEvent() {

			@Override
			public void onScroll(int l, int t, int oldl, int oldt) {
				// Only the first event of a burst posts a check; later events just move the
				// timestamp forward, so the check keeps reposting until 100 ms pass with no
				// scrolling.
				if (lastScrollUpdate_hours == -1) {
					scrl_CustomTimePicker_Hour.postDelayed(hoursHandler, SCROLL_DELAY_TIME);
				}
				lastScrollUpdate_hours = System.currentTimeMillis();
			}
		});
		scrl_CustomTimePicker_Minutes.setOnScrollEvent(new TimePickerScrollView.OnScrollEvent() {

			@Override
			public void onScroll(int l, int t, int oldl, int oldt) {
				if (lastScrollUpdate_minutes == -1) {
					scrl_CustomTimePicker_Minutes.postDelayed(minutesHandler, SCROLL_DELAY_TIME);
				}
				lastScrollUpdate_minutes = System.currentTimeMillis();
			}
		});
		txt_CustomTimePicker_AM.setTextColor(disableTextColor);
		txt_CustomTimePicker_PM.setTextColor(disableTextColor);
		slideUpAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_up);
		slideUpAnimation.setFillAfter(true);
		slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Both labels go grey while the strip moves; onAnimationEnd then colours PM using
				// the flag stored by setTextColor.
				txt_CustomTimePicker_AM.setTextColor(disableTextColor);
				txt_CustomTimePicker_PM.setTextColor(disableTextColor);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				txt_CustomTimePicker_PM.setTextColor(afterAnimationSetEnableFlag ? highLightTextColor
						: disableTextColor);
				afterAnimationSetEnableFlag = false;
			}
		});

		slideDownAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_down);
		slideDownAnimation.setFillAfter(true);
		slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				txt_CustomTimePicker_AM.setTextColor(disableTextColor);
				txt_CustomTimePicker_PM.setTextColor(disableTextColor);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				txt_CustomTimePicker_AM.setTextColor(afterAnimationSetEnableFlag ? highLightTextColor
						: disableTextColor);
				afterAnimationSetEnableFlag = false;
			}
		});

		scrl_CustomTimePicker_Hour.setOnTouchListener(scrollTouchListener);
		scrl_CustomTimePicker_Minutes.setOnTouchListener(scrollTouchListener);
	}

	/**
	 * Turns a short tap on a column into a scroll that brings the tapped value into the selection
	 * slot; returning false still lets the ScrollView handle the touch.
	 */
	private OnTouchListener scrollTouchListener = new OnTouchListener() {

		private float startX;
		private float startY;

		private int CLICK_ACTION_THRESHOLD = dpToPx(getContext(), 50);

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				startX = event.getX();
				startY = event.getY();
				break;

			case MotionEvent.ACTION_UP:
				float endX = event.getX();
				float endY = event.getY();
				if (isClick(startX, endX, startY, endY)) {
					// A tap scrolls the tapped row into the selection slot
					ScrollView scroller = (ScrollView) v;
					int y = v.getScrollY() + (int) endY;
					// y/itemHeight is the tapped row in the content, and subtracting 2 removes the
					// leading padding rows to give the value. With itemHeight 80: scrollY 160 and
					// tap at 300 give row 460/80 = 5, value 3, scroll to 240.
					int position = (y / itemHeight) - 2;
					// Child height over itemHeight, minus the four padding rows, bounds the value,
					// so taps on padding rows are ignored.
					int maxPosition = (scroller.getChildAt(0).getHeight() / itemHeight) - 4;
					if (position >= 0 && position < maxPosition) {
						scroller.smoothScrollTo(0, position * itemHeight);
					}
				}
				break;

			default:
				break;
			}

			// Stops ancestors from intercepting the gesture, so the column keeps the drag.
			v.getParent().requestDisallowInterceptTouchEvent(true);
			return false;
		}

		private boolean isClick(float startX, float endX, float startY, float endY) {
			float differenceX = Math.abs(startX - endX);
			float differenceY = Math.abs(startY - endY);
			if (differenceX > CLICK_ACTION_THRESHOLD || differenceY > CLICK_ACTION_THRESHOLD) {
				return false;
			}
			return true;
		}

	};

	/**
	 * Also rebuilds rows and listeners through initProcess. Only selectedHours is set here;
	 * selectedMinutes changes when a settle check runs on the minute column.
	 */
	public void setTime(final Calendar calendar) {
		initProcess();
		this.currentCalendar = calendar;
		// Scrolls on a later message so the rows just added can be laid out first; an offset of
		// value times itemHeight uses the same slot as the tap and settle logic.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				selectedHours = calendar.get(Calendar.HOUR_OF_DAY);
				scrl_CustomTimePicker_Hour.smoothScrollTo(0, itemHeight * calendar.get(Calendar.HOUR_OF_DAY));
				scrl_CustomTimePicker_Minutes.smoothScrollTo(0, itemHeight * calendar.get(Calendar.MINUTE));
			}
		}, SCROLL_DELAY_TIME);
	}

	/**
	 * Recolours and reports the current selection with its flag when both the listener and the
	 * array are non-null. setTextColor reads indexes 0..23, so the array needs 24 entries. Null
	 * greys everything and sends no callback.
	 */
	public void setEnableTimeArray(final int[] enableHours) {
		this.enableHours = enableHours;
		setTextColor();

		if (onTimePickedListener != null && this.enableHours != null) {
			boolean enableFlag = this.enableHours[selectedHours] != 0;
			onTimePickedListener.onTimePicked(selectedHours, selectedMinutes, enableFlag);
		}
	}

	public interface OnTimePickedListener {
		void onTimePicked(int hour, int minutes, boolean enable);
	}

	/**
	 * Settle check for the minute column. After 100 ms of quiet it snaps to the nearest row; with
	 * itemHeight 80, scrollY 250 rounds 3.125 to 240. An offset that is already aligned is stored
	 * as scrollY / itemHeight and reported. Otherwise the snap raises scroll events that start
	 * another check, which then finds the column aligned.
	 */
	private class MinutesScrollStateHandler implements Runnable {
		@Override
		public void run() {
			final long dTime = System.currentTimeMillis();
			int scrollY = scrl_CustomTimePicker_Minutes.getScrollY();
			if (dTime - lastScrollUpdate_minutes > SCROLL_DELAY_TIME) {
				lastScrollUpdate_minutes = -1;
				scrl_CustomTimePicker_Minutes.smoothScrollTo(0, Math.round((float) scrollY
						/ (float) itemHeight)
						* itemHeight);

				if (scrollY % itemHeight == 0) {
					selectedMinutes = scrollY / itemHeight;
					setTextColor();
					boolean enableFlag = (enableHours != null && enableHours[selectedHours] != 0);
					if (onTimePickedListener != null) {
						onTimePickedListener.onTimePicked(selectedHours, selectedMinutes, enableFlag);
					}
				}
			} else {
				scrl_CustomTimePicker_Minutes.postDelayed(this,
						SCROLL_DELAY_TIME);
			}
		}
	}

	/**
	 * Same settle logic for the hour column; the reported minute is whatever selectedMinutes last
	 * held.
	 */
	private class HoursScrollStateHandler implements Runnable {
		@Override
		public void run() {
			final long dTime = System.currentTimeMillis();
			int scrollY = scrl_CustomTimePicker_Hour.getScrollY();
			if (dTime - lastScrollUpdate_hours > SCROLL_DELAY_TIME) {
				lastScrollUpdate_hours = -1;
				scrl_CustomTimePicker_Hour.smoothScrollTo(0,
						Math.round((float) scrollY / (float) itemHeight) * itemHeight);
				if (scrollY % itemHeight == 0) {
					selectedHours = scrollY / itemHeight;
					setTextColor();
					boolean enableFlag = (enableHours != null && enableHours[selectedHours] != 0);
					if (onTimePickedListener != null) {
						onTimePickedListener.onTimePicked(selectedHours, selectedMinutes, enableFlag);
					}
				}
			} else {
				scrl_CustomTimePicker_Hour.postDelayed(this, SCROLL_DELAY_TIME);
			}
		}
	}

	/**
	 * Each column gets two blank padding rows before and after its values, so list index = value +
	 * 2: hours give 28 rows and minutes 64. Values under 10 get a leading zero, so 7 shows as
	 * "07".
	 */
	private void makeTextViewList() {
		hoursTextViewList = new ArrayList<TextView>();
		for (int i = (0 - 2); i < 24 + 2; i++) {
			TextView textView = (TextView) inflate(context, R.layout.cell_custom_timepicker, null);
			if (i >= 0 && i < 24) {
				if (i < 10) {
					textView.setText("0" + i);
				} else {
					textView.setText(i + "");
				}
			}
			lin_CustomTimePicker_Hour.addView(textView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(context, 40)));
			hoursTextViewList.add(textView);
		}
		minutesTextViewList = new ArrayList<TextView>();
		for (int i = (0 - 2); i < 60 + 2; i++) {
			TextView textView = (TextView) inflate(context, R.layout.cell_custom_timepicker, null);
			if (i >= 0 && i < 60) {
				if (i < 10) {
					textView.setText("0" + i);
				} else {
					textView.setText(i + "");
				}
			}
			lin_CustomTimePicker_Minutes.addView(textView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(context, 40)));
			minutesTextViewList.add(textView);
		}
	}

	/**
	 * Hour rows follow enableHours and padding rows stay grey. Only the selected minute row can be
	 * highlighted, and only when the selected hour is enabled.
	 */
	private void setTextColor() {
		boolean enable = (enableHours != null && enableHours[selectedHours] != 0);
		for (int i = 0; i < hoursTextViewList.size(); i++) {
			int index = (i - 2);
			TextView textView = hoursTextViewList.get(i);
			if (enableHours != null && index > -1 && index < 24) {
				if (enableHours[index] != 0) {
					textView.setTextColor(highLightTextColor);
				} else {
					textView.setTextColor(disableTextColor);
				}
			} else {
				textView.setTextColor(disableTextColor);
			}
		}
		for (TextView minutesTextView : minutesTextViewList) {
			minutesTextView.setTextColor(disableTextColor);
		}
		minutesTextViewList.get(selectedMinutes + 2)
				.setTextColor(enable ? highLightTextColor : disableTextColor);

		// Hours 0..11 are AM and 12..23 are PM. A change of half starts the matching slide and
		// leaves the label colour to onAnimationEnd; staying in the same half colours the label at
		// once.
		AMPM currentAMPM = (selectedHours < 12 ? AMPM.AM : AMPM.PM);
		switch (currentAMPM) {
		case AM:
			if (previousSelectedAMPM != AMPM.AM) {
				afterAnimationSetEnableFlag = enable;
				lin_CustomTimePicker_AmPm.startAnimation(slideDownAnimation);
			} else {
				txt_CustomTimePicker_AM.setTextColor(enable ? highLightTextColor : disableTextColor);
			}
			break;

		case PM:
			if (previousSelectedAMPM != AMPM.PM) {
				afterAnimationSetEnableFlag = enable;
				lin_CustomTimePicker_AmPm.startAnimation(slideUpAnimation);
			} else {
				txt_CustomTimePicker_PM.setTextColor(enable ? highLightTextColor : disableTextColor);
			}
			break;
		default:
			break;
		}
		previousSelectedAMPM = currentAMPM;
	}
}
