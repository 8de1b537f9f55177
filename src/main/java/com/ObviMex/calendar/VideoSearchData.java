/*
 * Tracks which days of the selected month and which hours of the selected day have recordings,
 * across every year-index entry the DVR reports for the selected year. Searching runs as a chain:
 * a year-index request, then one month request per entry, then per-channel day requests. Each
 * response method stores its result and sends the next request. Month and day responses for any
 * other date are ignored. Per-entry arrays are OR-merged before being passed to the listener, and
 * one shared instance lives in a static field that getNewInstance replaces.
 */
package com.ObviMex.calendar;

import android.util.Log;

import com.valroro.sdk.DvrManager;
import com.valroro.sdk.Rfnet;

import java.util.Calendar;
import java.util.Date;

public class VideoSearchData {

    public interface VideoSearchDataListener {
        void onMonthData(byte[] dayArray);
        void onDayData(int[] hourArray);
        void onFinishSearchActivity();
    }
    public VideoSearchDataListener mListener = null;

    private DvrManager mDvrManager = null;

    private static VideoSearchData mInstance = null;

    /**
     * With no DvrManager, the new instance's year-index request returns at once, so no search runs
     * until getNewInstance supplies a manager.
     */
    public static VideoSearchData getInstance() {
        if (mInstance == null) {
            mInstance = getNewInstance(new Date(),null);
        }

        return mInstance;
    }

    /**
     * Each call discards the previous shared instance along with its listener, so callers must
     * register the listener again.
     */
    public static VideoSearchData getNewInstance(Date date, DvrManager dvrManager) {
        mInstance = new VideoSearchData(date, dvrManager);

        return mInstance;
    }

    public void closeCtrlActivity() {
        if (mListener != null) mListener.onFinishSearchActivity();
    }

    public void setVideoSearchDataListener(VideoSearchDataListener listener) {
        mListener = listener;
    }

    private class KttSearchItem {
        /**
         * Indexed by day of month minus one, and a nonzero entry marks a day with recordings;
         * responseMonth replaces this array with the one from the response.
         */
        public byte[] dayArray = new byte[31];
        public int[] hourArray = new int[24];
        int yearIndex;
    }

    private KttSearchItem[] mSearchItemArray = null;
    private Calendar mCalendar;
    /**
     * Channel count from the DVR status. Day requests go to channels 0 to max_ch-1, and the answer
     * from channel max_ch-1 completes the day.
     */
    private int max_ch;
    private VideoSearchData(Date date, DvrManager dvrManager) {
        this.mDvrManager = dvrManager;
    	mCalendar = Calendar.getInstance();
        mCalendar.setTime(date);

        requestSearchYearIndex();
    }

    private void requestSearchYearIndex() {
        if (mDvrManager == null) return;

        Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
        if (dvrStatus == null) return;

        max_ch = dvrStatus.max_ch;
        // Clearing the entries makes requestSearchMonth, requestSearchDay and
        // responseMonth/responseDay do nothing until the new year index arrives.
        mSearchItemArray = null;
        mDvrManager.requestSearchYearIndex(mCalendar.get(Calendar.YEAR));
    }

    private void requestSearchMonth() {    	
        if (mDvrManager == null) return;
        if (mSearchItemArray == null) return;
        for (KttSearchItem searchItem : mSearchItemArray)
            mDvrManager.requestSearchMonth(searchItem.yearIndex,mCalendar.get(Calendar.YEAR),mCalendar.get(Calendar.MONTH) + 1);
    }
    private void requestSearchDay(KttSearchItem searchItem) {
        // Hours are zeroed before channel replies are OR-ed in, and also when the day has no
        // recordings, so stale hours from an earlier day never remain.
        for (int i = 0; i < 24; i++) searchItem.hourArray[i] = 0;

        int day = mCalendar.get(Calendar.DATE);
        if (searchItem.dayArray[day - 1] == 0) return;

        // one request per channel; the day result is complete when the last channel answers
        for (int i = 0; i < max_ch; i++)
            mDvrManager.requestSearchDay(i,searchItem.yearIndex,mCalendar.get(Calendar.YEAR),mCalendar.get(Calendar.MONTH) + 1,day);
    }

    private void requestSearchDay() {
        if (mDvrManager == null) return;
        if (mSearchItemArray == null) return;

        for (KttSearchItem searchItem : mSearchItemArray) requestSearchDay(searchItem);
        // When nothing was requested, the listener still receives the hours, all zero from the
        // reset above.
        if (getDayArrayData()[mCalendar.get(Calendar.DATE) - 1] == 0) sendDayUpdateCallback(); // no request was sent
    }

    private void sendMonthUpdateCallback() {
        byte[] dayArray = getDayArrayData();
        if (mListener != null) mListener.onMonthData(dayArray);
    }

    private void sendDayUpdateCallback() {
        int[] hourArray = getHourArrayData();
        if (mListener != null) mListener.onDayData(hourArray);
    }

    public void responseYearIndex(Rfnet.RspYearIndex rsp) {
        // Entries are rebuilt only for a matching year, yet month requests go out either way for
        // whatever entries already exist.
        if (rsp.year == mCalendar.get(Calendar.YEAR)) {
            mSearchItemArray = new KttSearchItem[rsp.indexSize];
            for (int i = 0; i < rsp.indexSize; i++) {
            	mSearchItemArray[i] = new KttSearchItem();
                mSearchItemArray[i].yearIndex = rsp.indexArray[i];
            	Log.d("bcwtest", "responseYearIndex .............  mSearchItemArray[" + i + "].yearIndex  = " + mSearchItemArray[i].yearIndex);			
                
            }
        }

        requestSearchMonth();
    }

    public void responseMonth(Rfnet.RspMonth rsp) {
        if (mSearchItemArray == null) return;
        if (rsp.year != mCalendar.get(Calendar.YEAR)) return;
        if (rsp.month != (mCalendar.get(Calendar.MONTH)+1)) return;

        for (KttSearchItem searchItem : mSearchItemArray) {
            if (rsp.year_index == searchItem.yearIndex) {
                // Only this entry's day search is started, but the month callback carries days
                // merged over all entries that have answered so far.
                searchItem.dayArray = rsp.dayArray;
                Log.d("bcwtest", "responseMonth .............  searchItem.yearIndex  = " + searchItem.yearIndex);
                requestSearchDay(searchItem);
                sendMonthUpdateCallback();
                break;
            }
        }
    }

    public void responseDay(Rfnet.RspDay rsp) {
        if (mSearchItemArray == null) return;
        if (rsp.year != mCalendar.get(Calendar.YEAR)) return;
        if (rsp.month != (mCalendar.get(Calendar.MONTH) +1)) return;
        if (rsp.day != mCalendar.get(Calendar.DAY_OF_MONTH)) return;

        for (KttSearchItem searchItem : mSearchItemArray) {
            if (rsp.year_index == searchItem.yearIndex) {
                // Channels are OR-merged per hour; for example, hour 5 with channel 0 reporting 1
                // and channel 1 reporting 0 stays 1.
                for (int i = 0; i < 24; i++) searchItem.hourArray[i] |= rsp.hourArray[i];
                // The callback assumes the last channel's reply arrives after the others.
                if (rsp.channel == max_ch - 1) {
                	Log.d("bcwtest", "responseDay .............  searchItem.yearIndex  = " + searchItem.yearIndex);
                    sendDayUpdateCallback();
                }
                break;
            }
        }
    }

    /**
     * Year is compared first, then month, then day, so 2023/05/10 to 2024/05/10 restarts the whole
     * chain, 2023/05/10 to 2023/06/10 reuses the year index, and a change of day alone reuses
     * month data. The same date simply resends the current hours.
     */
    public void setSearchDate(Date date) {
        Calendar newCal = Calendar.getInstance();
        newCal.setTime(date);
        Log.d("bcwtest", String.format("setSearchDate .... %04d/%02d/%02d", newCal.get(Calendar.YEAR),newCal.get(Calendar.MONTH)+1,newCal.get(Calendar.DAY_OF_MONTH)));
        if (mCalendar.get(Calendar.YEAR) != newCal.get(Calendar.YEAR)) {
            mCalendar = newCal;
            requestSearchYearIndex();
        } else if (mCalendar.get(Calendar.MONTH) != newCal.get(Calendar.MONTH)) {
            mCalendar = newCal;
            requestSearchMonth();
        } else if (mCalendar.get(Calendar.DATE) != newCal.get(Calendar.DATE)) {
            mCalendar = newCal;
            requestSearchDay();
        } else {
            sendDayUpdateCallback();
        }
    }

    public Date getSearchDate() {
        return mCalendar.getTime();
    }

    public byte[] getDayArrayData() {
        byte[] result = new byte[31];

        for (int i = 0; i < 31; i++) result[i] = 0;
        if (mSearchItemArray == null) return result;

        for (KttSearchItem searchItem : mSearchItemArray)
            for (int i = 0; i < 31; i++) result[i] |= searchItem.dayArray[i];

        return result;
    }

    public int[] getHourArrayData() {
        int[] result = new int[24];

        for (int i = 0; i < 24; i++) result[i] = 0;
        if (mSearchItemArray == null) return result;

        for (KttSearchItem searchItem : mSearchItemArray)
            for (int i = 0; i < 24; i++) result[i] |= searchItem.hourArray[i];

        return result;
    }

    /**
     * Returns the first entry with recordings on the given day (1-based) and at the given hour (0
     * to 23), or 0 when there is none. Hour data only covers the currently selected day.
     */
    public int getYearIndex(int day, int hour) {
        if (mSearchItemArray == null) return 0;

        for (KttSearchItem searchItem : mSearchItemArray) {
            if (searchItem.dayArray[day - 1] == 0) continue;
            if (searchItem.hourArray[hour] == 0) continue;

            return searchItem.yearIndex;
        }
        return 0;
    }
}
