/*
 * Receives push payloads as string maps, stores each one as a row in a local SQLite table, and
 * raises a system notification whose sound depends on the event code and on settings read from
 * RInfraPushConf. The map form of pushRecvData parses the payload into ContentValues and hands it
 * to the singleton's other pushRecvData, which inserts the row, trims the table to TABLE_MAX_COUNT
 * rows and then calls pushNotification. getPushList and deletePushList read and remove stored rows
 * for a list screen, filtered by the devices in RInfraCommon's login data. The single instance
 * shares one writable database and the running badge count mPushCount across all callers.
 */
package com.ObviMex.rinfra;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.ObviMex.DvrViewActivity;
import com.ObviMex.R;
import com.ObviMex.site.DvrSite;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RInfraPush {
    /**
     * Push registration token set by setPushToken; enablePush treats null or empty as not
     * registered. It is static, so it is shared outside the singleton as well.
     */
    public static String mRegId = "";
    /**
     * Created on the first getInstance call and then kept for the life of the process.
     */
    private static RInfraPush mInstanceRInfraPush = null;

    /**
     * One stored push row as shown in the list; isCheck marks the row for deletePushList and id
     * holds the row's _id.
     */
    public class RInfraPushItem {
        public boolean isCheck;
        public Date time;
        public String msg;
        public int code;
        public String mac;
        public int id;
    }

    /**
     * Notification kinds chosen in pushNotification: NORMAL uses the platform default sound, SOUND
     * plays a per-code raw resource, and FORCE_ALARM plays the alarm resource on the alarm stream
     * at maximum volume.
     */
    static final int PUSH_NOTI_TPYE_NORMAL = 0;
    static final int PUSH_NOTI_TPYE_SOUND = 1;
    static final int PUSH_NOTI_TPYE_FORCE_ALARM = 2;

    private Context mContext = null;
    /**
     * Sites collected by removeSiteAdd, holding at most one entry per m_Mac.
     */
    public ArrayList<DvrSite> mRemoveSiteList = new ArrayList<DvrSite>();
    /**
     * Number shown on the notification; it grows by one per notification, is capped at
     * TABLE_MAX_COUNT, and returns to zero only through pushCountReset.
     */
    public int mPushCount = 0;

    /**
     * Opens the database at construction, creating the table through the helper's onCreate on
     * first run, so every later method can use mDB directly.
     */
    private RInfraPush(Context context) {
        mContext = context;
        mHelper = new RinfraSQLiteOpenHelper(context, DB_FILE_NAME, null, DB_VER);
        mDB = mHelper.getWritableDatabase();
    }

    /**
     * The context passed first is the one kept; contexts passed on later calls are ignored once
     * the instance exists.
     */
    static public RInfraPush getInstance(Context context) {
        if (mInstanceRInfraPush == null) {
            mInstanceRInfraPush = new RInfraPush(context);
        }
        return mInstanceRInfraPush;
    }

    public void pushCountReset() {
        mPushCount = 0;
    }

    /**
     * Returns without notifying during quiet hours, but the caller has already stored the row, so
     * muted pushes still appear in the list.
     */
    private void pushNotification(Context context, String msg, Intent intent, int code, int ch) {
        if (RInfraPushConf.checkNopushTime(context) == true) {
            return;
        }
        int noti_type = PUSH_NOTI_TPYE_NORMAL;
        Uri notiSound = null;
        // Escalation happens only when force alarm is enabled; the bitset then decides per code.
        // Bit 1 covers the first group of codes and bit 2 the second, while any other code
        // escalates only when the bitset equals 0xffff exactly, which is also its stored default.
        // For example bitset 2 with code 65604 gives FORCE_ALARM, but bitset 2 with an unlisted
        // code stays NORMAL.
        if (RInfraPushConf.getEnalbePushForce(context) == true) {
            int pushBitset = RInfraPushConf.getPushForceBitset(context);
            switch (code) {
                case 262186:
                case 117702696:
                case 453247016:
                    if ((pushBitset&1) != 0) noti_type = PUSH_NOTI_TPYE_FORCE_ALARM;
                    break;
                case 65603:
                case 65604:
                case 65606:
                case 453050435:
                case 453050436:
                case 453050438:
                    if ((pushBitset&2) != 0) noti_type = PUSH_NOTI_TPYE_FORCE_ALARM;
                    break;
                // For this code the channel number selects the bit: ch 49 tests bit 1, ch 50 tests
                // bit 2, and any other channel needs the full 0xffff bitset.
                case 453050439:
                    if (ch ==  49) {
                        if ((pushBitset&1) != 0) noti_type = PUSH_NOTI_TPYE_FORCE_ALARM;
                    } else if (ch ==  50) {
                        if ((pushBitset&2) != 0) noti_type = PUSH_NOTI_TPYE_FORCE_ALARM;
                    } else {
                        if (pushBitset == 0xffff) noti_type = PUSH_NOTI_TPYE_FORCE_ALARM;
                    }
                    break;
                default:
                    if (pushBitset == 0xffff) noti_type = PUSH_NOTI_TPYE_FORCE_ALARM;
                    break;
            }
        }
        if (noti_type == PUSH_NOTI_TPYE_FORCE_ALARM) {
            notiSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_alarm_sound);
        }
        // Codes that were not escalated still get their own sound resource when they belong to one
        // of these pairs; any other code stays NORMAL and keeps the default sound.
        if (noti_type == PUSH_NOTI_TPYE_NORMAL) {
            switch (code) {
                case 65603:
                case 453050435:
                    noti_type = PUSH_NOTI_TPYE_SOUND;
                    notiSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_guard_on);
                    break;
                case 65604:
                case 453050436:
                    noti_type = PUSH_NOTI_TPYE_SOUND;
                    notiSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_guard_off);
                    break;
                case 65606:
                case 453050438:
                    noti_type = PUSH_NOTI_TPYE_SOUND;
                    notiSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_guard_part);
                    break;
                case 117702696:
                case 453247016:
                    noti_type = PUSH_NOTI_TPYE_SOUND;
                    notiSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_guard_invasion);
                    break;
            }
        }

        // The wake lock turns the screen on while the notification is posted; it is released only
        // after the one-second sleep at the end.
        PowerManager pm  = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        int flags = PowerManager.SCREEN_DIM_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP;
        PowerManager.WakeLock wakeLock = pm.newWakeLock(flags, "YourServie");
        wakeLock.acquire();

        NotificationManager notManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clamped so the number on the notification never goes above the same 300 that caps the
        // table.
        mPushCount++;
        if (mPushCount > TABLE_MAX_COUNT) mPushCount = TABLE_MAX_COUNT;
        // Three paths by API level: notification channels from O on, Notification.Builder from
        // Honeycomb, and a RemoteViews layout before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel pushChannel = null;
            // The alarm is heard through a Ringtone played directly, not through the channel,
            // whose sound is set to null; the alarm stream is raised to maximum first. Channel
            // settings are fixed once a channel exists, so changing the values here does not alter
            // a channel already created on a device.
            if (noti_type == PUSH_NOTI_TPYE_FORCE_ALARM) {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
                Ringtone ringtone = RingtoneManager.getRingtone(context, notiSound);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.setVolume(1.0f);
                ringtone.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                ringtone.play();
                pushChannel = notManager.getNotificationChannel("rinfra_alarm2");
                if (pushChannel == null) {
                    pushChannel = new NotificationChannel("rinfra_alarm2", "Alarm Notification2", NotificationManager.IMPORTANCE_HIGH);
                    pushChannel.enableVibration(true);
                    pushChannel.setSound(null, null);
                    pushChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                    notManager.createNotificationChannel(pushChannel);
                }
            }
            else if (noti_type == PUSH_NOTI_TPYE_SOUND){
                // Same pattern as the alarm path but on the notification usage and without
                // touching volume; the channel created below gets the mute resource so only the
                // ringtone is heard.
                Ringtone ringtone = RingtoneManager.getRingtone(context, notiSound);
                ringtone.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                ringtone.play();
                pushChannel = notManager.getNotificationChannel("rinfra_sound");
                if (pushChannel == null) {
                    pushChannel = new NotificationChannel("rinfra_sound", "Sound Notification", NotificationManager.IMPORTANCE_HIGH);
                    Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_mute);
                    // the ringtone above plays the sound, the channel itself stays silent
                    pushChannel.setSound(sound, null);
                    notManager.createNotificationChannel(pushChannel);
                }
            }
            else {
                // Normal pushes use this channel's default sound and need no ringtone.
                pushChannel = notManager.getNotificationChannel("rinfra_narmal2");
                if (pushChannel == null) {
                    pushChannel = new NotificationChannel("rinfra_narmal2", "Normal Notification2", NotificationManager.IMPORTANCE_HIGH);
                    notManager.createNotificationChannel(pushChannel);
                }
            }
            Notification.Builder builder = new Notification.Builder(context, pushChannel.getId());
            builder.setAutoCancel(true);
            builder.setWhen(System.currentTimeMillis());
            builder.setTicker(msg);
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setContentText(msg);
            builder.setSmallIcon(R.drawable.icon);
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setNumber(mPushCount);
            // Every push uses the same id 42412, so each new notification replaces the previous
            // one and only the number shows how many arrived.
            notManager.notify(42412, builder.build());
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Notification.Builder builder = new Notification.Builder(context);
            builder.setAutoCancel(true);
            builder.setWhen(System.currentTimeMillis());
            builder.setTicker(msg);
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setContentText(msg);
            builder.setSmallIcon(R.drawable.icon);
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setNumber(mPushCount);
            // Before O the sound is attached to the notification itself: with audio attributes
            // from Lollipop on, or with the alarm stream type before that.
            if (noti_type == PUSH_NOTI_TPYE_FORCE_ALARM) {
                AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setSound(notiSound, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                } else {
                    builder.setSound(notiSound, AudioManager.STREAM_ALARM);
                }
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
            else if (noti_type == PUSH_NOTI_TPYE_SOUND){
                builder.setSound(notiSound);
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
            else {
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            }
            notManager.notify(42412, builder.getNotification());
        }
        else {
            // Before Honeycomb the notification type is ignored and default sound and vibration
            // are always used.
            Notification noti = new Notification(R.drawable.icon, msg, System.currentTimeMillis());
            noti.contentView = new RemoteViews(context.getPackageName(), R.layout.noti_layout);
            String contentTitle = context.getString(R.string.app_name);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            noti.contentView.setTextViewText(R.id.noti_title, contentTitle);
            noti.contentView.setTextViewText(R.id.noti_text, msg);

            noti.contentIntent = contentIntent;
            noti.flags |= Notification.FLAG_AUTO_CANCEL;
            noti.defaults |= Notification.DEFAULT_SOUND;
            noti.defaults |= Notification.DEFAULT_VIBRATE;
            notManager.notify(42412, noti);
        }
        // Blocks the calling thread for one second so the wake lock keeps the screen on briefly;
        // an interrupt only shortens the wait.
        try {
            Thread.sleep(1000, 0);
        } catch (Exception e) {
        }
        wakeLock.release();
    }

    /**
     * Adds the site only if no listed site has an equal m_Mac, so the argument and its m_Mac must
     * not be null.
     */
    public void removeSiteAdd(DvrSite site) {
        for (DvrSite _site : mRemoveSiteList) {
            if (site.m_Mac.equals(_site.m_Mac)) {
                return;
            }
        }
        mRemoveSiteList.add(site);
    }

    /**
     * Only type 2 is handled; a missing type returns at once, and a non-numeric type makes
     * Integer.valueOf throw NumberFormatException to the caller.
     */
    public void pushRecvData(Context context, Map<String, String> msgMap, Intent intent) {
        ContentValues values = new ContentValues();
        int code = 0;
        int chnum = 0;
        String type=msgMap.get("type");
        if (type==null) return;
        int itype = Integer.valueOf(type);
        switch (itype) {
            case 2:
                values.put("type", itype);

                String mac=msgMap.get("mac");
                if (mac!=null) {
                    values.put("mac", mac);
                }

                // "dt" holds a JSON array: [logcode, time, ch]
                String dt=msgMap.get("dt");
                if(dt!=null) {
                    JSONObject jo;
                    try {
                        // Wrapping the array text as the value of a key lets JSONObject parse it.
                        // For dt "[5,100,3]" the row gets logcode 5, time 100 and ch 3. A shorter
                        // array fills only the leading fields, and an element that is not an
                        // Integer throws ClassCastException, which is swallowed while keeping the
                        // fields already put.
                        jo = new JSONObject(new JSONTokener("{data:"+dt+"}"));
                        JSONArray data = (JSONArray)jo.get("data");
                        if (data.length()>= 1) {
                            code = (Integer)data.get(0);
                            values.put("logcode", code);
                        }
                        if (data.length()>= 2) {
                            values.put("time", (Integer)data.get(1));
                        }
                        if (data.length()>= 3) {
                            chnum = (Integer)data.get(2);
                            values.put("ch", (Integer)data.get(2));
                        }
                    } catch (Exception e) {
                    }
                }
                // Without msg nothing is stored or shown. The goPushlist extra travels in the
                // intent that the notification opens when tapped.
                String msg=msgMap.get("msg");
                if (msg!=null) {
                    values.put("msg", msg);
                    intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    intent.putExtra("goPushlist", true);
                    getInstance(context).pushRecvData(context, msg, values, intent, code, chnum);
                }
                break;
        }
    }

    /**
     * The row is inserted before the trim so the count includes it. Because mac and msg are not
     * null in the schema, a payload without mac is refused by insert, which returns -1 instead of
     * throwing, and the notification is still posted.
     */
    public void pushRecvData(Context context, String msg, ContentValues values, Intent intent, int code, int ch) {
        mDB.insert(TABLE_NAME, null, values);
        dbCheckCount();
        pushNotification(context, msg, intent, code, ch);
    }

    /**
     * Treats dvrTimeT as seconds, scales it to milliseconds and then adjusts it through
     * DvrViewActivity.convertLocalTimeToUTC; for example 60 becomes 60000 before that adjustment.
     */
    public Date getDvrDate(int dvrTimeT) {
        Long timestamp = (long) dvrTimeT;
        timestamp *= 1000;
        timestamp = DvrViewActivity.convertLocalTimeToUTC(timestamp);

        return new Date(timestamp);
    }

    /**
     * Builds a single delete for all checked items: ids 3 and 7 give "delete from pushlist where
     * _id in (3,7)". With nothing checked it returns without touching the database. Ids are ints,
     * so they are joined into the text directly.
     */
    public void deletePushList(ArrayList<RInfraPushItem> items){
        String strSelect=null;

        for (RInfraPushItem item : items) {
            if (item.isCheck == false) continue;
            if (strSelect == null) strSelect = " where _id in (";
            else {
                strSelect += ",";
            }
            strSelect += item.id;
        }
        if (strSelect == null) return;
        strSelect += ")";

        String sql = "delete from " + RInfraPush.TABLE_NAME + strSelect;
        Log.d("bcwtest", "strSelect = " + sql);

        mDB.execSQL(sql);
    }

    /**
     * Returns without adding anything when there is no login data; otherwise it appends to items
     * without clearing them first.
     */
    public void getPushList(ArrayList<RInfraPushItem> items) {
        Cursor c = null;

        if (RInfraCommon.getInstance().getLoginData() == null) return;

        String strSelect = null;
        Iterator<RInfraCommon.RspDeviceItem> iter = RInfraCommon.getInstance().getLoginData().devices.iterator();
        ArrayList<String> macs = new ArrayList<String>();
        // One placeholder per device, bound to its mac_address; the trailing '' closes the list
        // after the last comma, so two devices give " where mac in (?,?,'')" and no devices give
        // "in ('')".
        strSelect = " where mac in (";
        while (iter.hasNext()) {
            RInfraCommon.RspDeviceItem item = iter.next();
            strSelect += "?";
            strSelect += ",";
            macs.add(String.valueOf(item.mac_address));
        }
        strSelect += "'')";

        String sql = "select * from " + RInfraPush.TABLE_NAME + strSelect;
        // Newest rows first by the stored time value.
        sql += " order by time desc";
        Log.d("bcwtest", "strSelect = " + sql);

        c = mDB.rawQuery(sql, macs.toArray(new String[0]));
        c.moveToFirst();
        while (!c.isAfterLast()) {
            RInfraPushItem item = new RInfraPushItem();
            item.isCheck = false;
            item.msg = c.getString(c.getColumnIndex(RInfraPush.MSG));
            int intTime = c.getInt(c.getColumnIndex(RInfraPush.TIME));
            item.time = getDvrDate(intTime);
            item.code = c.getInt(c.getColumnIndex(RInfraPush.LOGCODE));
            item.mac = c.getString(c.getColumnIndex(RInfraPush.MAC));
            item.id = c.getInt(c.getColumnIndex(RInfraPush.ID));
            c.moveToNext();
            items.add(item);
        }
        c.close();
    }

    /**
     * Keeps at most TABLE_MAX_COUNT rows by deleting every row whose _id is at or below max(_id)
     * minus 300. With a largest id of 350, rows with _id up to 50 go and ids 51 to 350 remain;
     * deleted rows below that cut leave fewer than 300.
     */
    private void dbCheckCount() {
        Cursor c = null;
        int count = 0;
        c = mDB.rawQuery("select count(*)as CNT from " + TABLE_NAME, null);
        c.moveToFirst();
        count = c.getInt(0);
        c.close();
        if (count > TABLE_MAX_COUNT) {
            c = mDB.rawQuery("select max(" + ID + ")as _id from " + TABLE_NAME, null);
            c.moveToFirst();
            count = c.getInt(0);
            c.close();

            String del = "delete from " + TABLE_NAME + " where " + ID + " <= " + (count - TABLE_MAX_COUNT);
            mDB.execSQL(del);
        }
    }

    /**
     * Only stores the token in the static field.
     */
    public void setPushToken(String Token) {
        mRegId = Token;
        Log.d("bcwtest", "DvrPush setPushToken");
    }

    public boolean enablePush() {
        if (mRegId != null && mRegId.length() != 0) return true;
        else return false;
    }

    /**
     * Schema names shared by the helper, the queries and the ContentValues keys that pushRecvData
     * fills.
     */
    public static final String DB_FILE_NAME = "rinfrapush.db";
    public static final int DB_VER = 1;
    public static final String TABLE_NAME = "pushlist";
    public static final String ID = "_id";
    public static final String MAC = "mac";
    public static final String TYPE = "type";
    public static final String LOGCODE = "logcode";
    public static final String TIME = "time";
    public static final String MSG = "msg";
    public static final String CH = "ch";
    /**
     * Caps both the stored rows in dbCheckCount and the number on the notification.
     */
    public static final int TABLE_MAX_COUNT = 300;

    /**
     * Creates the pushlist table on first open of the database file.
     */
    public class RinfraSQLiteOpenHelper extends SQLiteOpenHelper {

        public RinfraSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Autoincrement keeps _id values growing and never reused, which dbCheckCount relies
            // on to remove the oldest rows.
            db.execSQL("create table "+ TABLE_NAME +"("
                    + ID +" integer primary key autoincrement, "
                    + MAC +" text not null, "
                    + TYPE +" integer, "
                    + LOGCODE +" integer, "
                    + TIME +" integer, "
                    + MSG +" text not null, "
                    + CH +" integer"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Both are set by the constructor and mDB stays open for the life of the instance.
     */
    public RinfraSQLiteOpenHelper mHelper = null;
    public SQLiteDatabase mDB = null;
}
