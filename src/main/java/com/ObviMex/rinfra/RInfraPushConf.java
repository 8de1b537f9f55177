/*
 * Stores push settings in the default SharedPreferences and provides a screen for editing the
 * quiet-hours window. The static getters and setters hold the quiet-hours flag and times plus the
 * force-alarm flag and bitset, and RInfraPush reads them through checkNopushTime,
 * getEnalbePushForce and getPushForceBitset for each push. The activity loads the stored times
 * into two TimePickers, writes each picker change back at once, and enables the pickers only while
 * the quiet-hours checkbox is ticked.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TimePicker;

import com.ObviMex.R;

import java.util.Calendar;
import java.util.Date;

public class RInfraPushConf extends Activity {
    private CheckBox mNopushEnableTime = null;
    private TimePicker mNopushStartTime = null;
    private TimePicker mNopushEndTime = null;


    /**
     * Start and end of the quiet period as 24-hour hour and minute values.
     */
    static public class PushTimes {
        public int starthour;
        public int startmin;
        public int endhour;
        public int endmin;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rinfra_push_conf);

        mNopushEnableTime = (CheckBox)findViewById(R.id.push_nopush_time);
        mNopushStartTime = (TimePicker)findViewById(R.id.push_nopush_starttime);
        mNopushEndTime = (TimePicker)findViewById(R.id.push_nopush_endtime);

        // Each change is committed straight away, so the screen has no save step and leaving it
        // keeps the last picked values.
        mNopushStartTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                Log.d("bcwtest", "start onTimeChanged = "+hourOfDay+","+minute);
                saveStartTime(hourOfDay, minute);
            }
        });

        mNopushEndTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                Log.d("bcwtest", "end onTimeChanged = "+hourOfDay+","+minute);
                saveEndTime(hourOfDay, minute);
            }
        });

        // Stored times are loaded first, then the checkbox state, and the pickers are enabled to
        // match that state.
        loadTimePicker();
        mNopushEnableTime.setChecked(getEnalbeNopushTime(this));
        resetEnabelTimes();

        mNopushEnableTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written on every click, then the pickers are enabled or disabled to
                // follow it.
                setEnalbeNopushTime(RInfraPushConf.this, mNopushEnableTime.isChecked());
                resetEnabelTimes();
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    public void resetEnabelTimes() {
        mNopushStartTime.setEnabled(mNopushEnableTime.isChecked());
        mNopushEndTime.setEnabled(mNopushEnableTime.isChecked());
    }

    /**
     * commit writes synchronously, so the values are in place for the next checkNopushTime call.
     */
    public void saveStartTime(int hourOfDay, int minute) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor spe = prefs.edit();
        spe.putInt("push_nopush_starthour", hourOfDay);
        spe.putInt("push_nopush_startmin", minute);
        spe.commit();
    }

    public void saveEndTime(int hourOfDay, int minute) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor spe = prefs.edit();
        spe.putInt("push_nopush_endhour", hourOfDay);
        spe.putInt("push_nopush_endmin", minute);
        spe.commit();
    }

    public void loadTimePicker() {
        PushTimes pushTimes = getNopushTime(this);
        // setHour and setMinute exist from API 23; older devices use setCurrentHour and
        // setCurrentMinute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mNopushStartTime.setHour(pushTimes.starthour);
            mNopushStartTime.setMinute(pushTimes.startmin);
            mNopushEndTime.setHour(pushTimes.endhour);
            mNopushEndTime.setMinute(pushTimes.endmin);
        } else {
            mNopushStartTime.setCurrentHour(pushTimes.starthour);
            mNopushStartTime.setCurrentMinute(pushTimes.startmin);
            mNopushEndTime.setCurrentHour(pushTimes.endhour);
            mNopushEndTime.setCurrentMinute(pushTimes.endmin);
        }
    }

    static public String getTimeString(Context context) {
        PushTimes pushTimes = getNopushTime(context);
        // With the default times this gives "00:00~23:29".
        return String.format("%02d:%02d~%02d:%02d", pushTimes.starthour, pushTimes.startmin, pushTimes.endhour, pushTimes.endmin);
    }

    /**
     * Defaults apply when nothing has been saved: a window from 00:00 to 23:29.
     */
    static public PushTimes getNopushTime(Context context) {
        PushTimes pushTimes = new PushTimes();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        pushTimes.starthour = prefs.getInt("push_nopush_starthour", 0);
        pushTimes.startmin = prefs.getInt("push_nopush_startmin", 0);
        pushTimes.endhour = prefs.getInt("push_nopush_endhour", 23);
        pushTimes.endmin = prefs.getInt("push_nopush_endmin", 29);
        return pushTimes;
    }

    static public boolean getEnalbeNopushTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("push_nopush_time", false);
    }

    static public boolean getEnalbePushForce(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("push_force", false);
    }

    static public void setEnalbePushForce(Context context, boolean enable) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = prefs.edit();
        spe.putBoolean("push_force", enable);
        spe.commit();
    }

    /**
     * Returns 0xffff when nothing is stored; RInfraPush treats exactly that value as escalating
     * every code.
     */
    static public int getPushForceBitset(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("push_bitset_force", 0xffff);
    }

    static public void setPushForceBitset(Context context, int bitset) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = prefs.edit();
        spe.putInt("push_bitset_force", bitset);
        spe.commit();
    }

    static public void setEnalbeNopushTime(Context context, boolean enable) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = prefs.edit();
        spe.putBoolean("push_nopush_time", enable);
        spe.commit();
    }

    /**
     * Returns false at once when quiet hours are disabled. Times are compared as minutes since
     * midnight with both ends inclusive, and seconds are ignored.
     */
    static public boolean checkNopushTime(Context context) {
        if (getEnalbeNopushTime(context) == false) return false;
        PushTimes pushTimes = getNopushTime(context);
        boolean ret = false;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int ckMins = calendar.get(Calendar.HOUR_OF_DAY)*60 + calendar.get(Calendar.MINUTE);
        int startMins = pushTimes.starthour*60 + pushTimes.startmin;
        int endMins = pushTimes.endhour*60 + pushTimes.endmin;

        Log.d("bcwtest", "........................... startMins = "+startMins);
        Log.d("bcwtest", "........................... minMins = "+endMins);
        Log.d("bcwtest", "........................... ckMins = "+ckMins);

        // a start later than the end means the quiet period spans midnight
        if (startMins > endMins) {
            // Wrapping window example, 22:00 to 06:00: start 1320, end 360. At 23:00 (1380) the
            // first test matches, at 05:00 (300) the second does, and at 12:00 (720) neither does.
            if (ckMins >= startMins) {
                Log.d("bcwtest", "........................... checkNopushTime 1");
                ret = true;
            } else if (ckMins <= endMins) {
                Log.d("bcwtest", "........................... checkNopushTime 2");
                ret = true;
            }
        } else {
            // With the default window 0 to 1409, 23:30 (1410) falls outside. Equal start and end
            // mute only that single minute.
            if (startMins <= ckMins && ckMins <= endMins) {
                Log.d("bcwtest", "........................... checkNopushTime 3");
                ret = true;
            }
        }

        return ret;
    }

}
