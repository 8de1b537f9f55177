/*
 * ScrollView that, after the default handling, forwards every scroll offset change to one optional
 * OnScrollEvent callback; CustomTimePicker uses it to tell when a column stops.
 */
package com.ObviMex.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class TimePickerScrollView extends ScrollView {

	OnScrollEvent onScrollEvent;

	public interface OnScrollEvent {
		void onScroll(int l, int t, int oldl, int oldt);
	}

	public void setOnScrollEvent(OnScrollEvent event) {
		onScrollEvent = event;
	}

	public TimePickerScrollView(Context context) {
		super(context);
	}

	public TimePickerScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollEvent != null) {
			onScrollEvent.onScroll(l, t, oldl, oldt);
		}
	}
}
