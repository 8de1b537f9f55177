/*
 * Records DVR event pushes in a local SQLite log, raises a system notification for each accepted
 * event, and keeps a push server told which DVR sites should or should not receive pushes. A push
 * payload comes in as a string map through pushRecvData, is converted to a row, checked against
 * the site list, stored, trimmed to TABLE_MAX_COUNT rows and shown as a notification. A background
 * thread started by the constructor calls SendPushAlarmInfo every 60 seconds, and threadInterrupt
 * wakes it early. The log is read back through getPushList, and mRemoveSiteList is shared between
 * the receiving side and that thread under this object's lock.
 */
package com.ObviMex.push;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.ObviMex.Dlog;
import com.ObviMex.DvrViewActivity;
import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.site.DvrSite;
import com.ObviMex.site.DvrSiteList;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class DvrPush {
	/**
	 * Created on the first getInstance call; every later caller shares it.
	 */
	private static DvrPush mInstanceDvrPush = null; 
	private Context mContext;
	/**
	 * Push token. SendPushAlarmInfo sends nothing while it is shorter than 2 characters.
	 */
	public String mRegId = "";
	private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Sites whose pushes should be switched off on the server. SendPushAlarmInfo sends each one as
	 * PushYN "false" and then clears the list; both sides use the lock on this.
	 */
	public ArrayList<DvrSite> mRemoveSiteList = new ArrayList<DvrSite>();
	public static final String DB_FILE_NAME = "push.db";
	public PushSQLiteOpenHelper mHelper;
	public SQLiteDatabase mDB;
	public static final String TABLE_NAME = "logdata";
	public static final String ID = "_id";
	public static final String MAC = "mac";
	public static final String LOGCODE = "logcode";
	public static final String TIME = "time";
	public static final String DATA1 = "data1";
	public static final String DATA2 = "data2";
	public static final String DATA3 = "data3";
	public static final String DATA4 = "data4";
	public static final int DB_VER = 1;
	/**
	 * Caps both the number of rows kept in logdata and the badge number shown on the notification.
	 */
	public static final int TABLE_MAX_COUNT = 300;
	/**
	 * Count of notifications since the list screen last called pushCountReset; shown as the
	 * notification number.
	 */
	public int mPushCount = 0;
	private Thread mPushThread;
	private NotificationChannel mNotificationChannel = null;
	/**
	 * Opening the writable database makes the helper create the logdata table on first run. The
	 * 60-second registration thread starts here, so it runs once for the life of the singleton.
	 */
	private DvrPush(Context context){
		mContext = context;
		mHelper = new PushSQLiteOpenHelper(mContext, DB_FILE_NAME, null, DB_VER);
		mDB = mHelper.getWritableDatabase();
		mPushThread = new Thread(mPushregistration);
		mPushThread.start();
	}
	
	/**
	 * Unsynchronized lazy creation. Only the first context is kept; later context arguments are
	 * ignored.
	 */
	public static DvrPush getInstance(Context context){
		if(mInstanceDvrPush == null)
			mInstanceDvrPush = new DvrPush(context);
		return mInstanceDvrPush;
	}

	/**
	 * Wakes the registration thread from its 60-second sleep so that queued removals are sent
	 * right away.
	 */
	public void threadInterrupt(){
		if(mPushThread != null)
			mPushThread.interrupt();
	}
	public void pushCountReset(){
		mPushCount = 0;
	}
	
	/**
	 * Wakes the screen, posts or replaces the app's single notification, then keeps the wake lock
	 * for about a second before releasing it. The caller's thread is blocked for that second.
	 */
	public void pushNotification(Context context, String message,Intent intent){
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		WakeLock  wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, "YourServie");
		wl.acquire();
		NotificationManager notimanager =(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
		// The badge count stops at 300, so a 301st push still shows 300.
		mPushCount++;
		if(mPushCount>TABLE_MAX_COUNT)
			mPushCount=TABLE_MAX_COUNT;

		// On Android O and later, a notification needs a channel. The channel is created once and
		// cached. Sound and vibration then come from the channel's settings rather than
		// setDefaults.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

			if(mNotificationChannel==null) {
				mNotificationChannel = new NotificationChannel("rf_channel","Channel Name",NotificationManager.IMPORTANCE_DEFAULT);
				notimanager.createNotificationChannel(mNotificationChannel);
			}
			
			Notification.Builder builder = new Notification.Builder(context, mNotificationChannel.getId());
			builder.setAutoCancel(true);
			builder.setWhen(System.currentTimeMillis());
			builder.setTicker(message);
			builder.setContentTitle(context.getString(R.string.app_name));
			builder.setContentText(message);
			builder.setSmallIcon(R.drawable.icon);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
			// extras, so a tap opens the intent from the latest push.
			PendingIntent pendingIntent=PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pendingIntent);
			builder.setNumber(mPushCount);
			// A fixed id makes each new push replace the previous notification instead of
			// stacking.
			notimanager.notify(42412, builder.build());
		}else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			Notification.Builder builder = new Notification.Builder(mContext);
			builder.setAutoCancel(true);
			builder.setWhen(System.currentTimeMillis());
			builder.setTicker(message);
			builder.setContentTitle(context.getString(R.string.app_name));
			builder.setContentText(message);
			builder.setSmallIcon(R.drawable.icon);
			PendingIntent pendingIntent=PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pendingIntent);
			builder.setNumber(mPushCount);
			builder.setDefaults(Notification.DEFAULT_VIBRATE|Notification.DEFAULT_SOUND);
			notimanager.notify(42412, builder.build());
		}else{
			Notification noti = new Notification(R.drawable.icon, message, System.currentTimeMillis());
			String title = context.getString(R.string.app_name);
			PendingIntent pendingIntent=PendingIntent.getActivity(context, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
			noti.contentView = new RemoteViews(context.getPackageName(), R.layout.noti_layout);
			noti.contentView.setTextViewText(R.id.noti_title, title);
			noti.contentView.setTextViewText(R.id.noti_text, message);
			noti.contentIntent = pendingIntent;
			noti.flags |=Notification.FLAG_AUTO_CANCEL;
			noti.defaults |= Notification.DEFAULT_VIBRATE;
			noti.defaults |= Notification.DEFAULT_SOUND;
			notimanager.notify(42412, noti);
		}
		
		// The sleep gives the screen time to light up before the wake lock is released. An
		// interrupt only cuts the wait short.
		try {			
			Thread.sleep(1000,0);
		} catch (Exception e) {
			
		}
		wl.release();		
	}	
	
	/**
	 * Adds the site unless one with the same MAC, compared case-sensitively, is already queued.
	 */
	public synchronized void removeSiteAdd(DvrSite site){
		boolean exist = false;
		for (DvrSite sitem : mRemoveSiteList) {
			if(site.m_Mac.equals(sitem.m_Mac)){
				exist = true;
				break;
			}
		}
		if(exist == false)
			mRemoveSiteList.add(site);
	}

	/**
	 * Turns a push payload map into a logdata row. A row is only passed on when all seven keys
	 * Mac, Event, Tm and Dt1 to Dt4 are present. A non-numeric value makes Long.valueOf throw
	 * NumberFormatException out of this method.
	 */
	public void pushRecvData(Context context, Map<String, String> map, android.content.Intent intent){
		ContentValues initialValues = new ContentValues();
		int makeRec = 0x00;
		String tempValue;
		long longData;
		
		tempValue = map.get("Mac");
		if(tempValue!=null){
			initialValues.put(MAC, tempValue.toUpperCase());
			makeRec |= 0x01;
		}
		tempValue = map.get("Event");
		if(tempValue!=null){
			// Keeps the low 32 bits as an unsigned value and stores them as an int. For example,
			// "4294967295" becomes -1, and "4294967296" becomes 0.
			longData = Long.valueOf(tempValue).longValue() & 0xffffffffL;
			initialValues.put(LOGCODE, (int)longData);
			makeRec |= 0x02;
		}
		tempValue = map.get("Tm");
		if(tempValue!=null){
			longData = Long.valueOf(tempValue).longValue() & 0xffffffffL;
			initialValues.put(TIME, (int)longData);
			makeRec |= 0x04;
		}
		tempValue = map.get("Dt1");
		if(tempValue!=null){
			longData = Long.valueOf(tempValue).longValue() & 0xffffffffL;
			initialValues.put(DATA1, (int)longData);
			makeRec |= 0x08;
		}
		tempValue = map.get("Dt2");
		if(tempValue!=null){
			longData = Long.valueOf(tempValue).longValue() & 0xffffffffL;
			initialValues.put(DATA2, (int)longData);
			makeRec |= 0x10;
		}
		tempValue = map.get("Dt3");
		if(tempValue!=null){
			longData = Long.valueOf(tempValue).longValue() & 0xffffffffL;
			initialValues.put(DATA3, (int)longData);
			makeRec |= 0x20;
		}
		tempValue = map.get("Dt4");
		if(tempValue!=null){
			longData = Long.valueOf(tempValue).longValue() & 0xffffffffL;
			initialValues.put(DATA4, (int)longData);
			makeRec |= 0x40;
		}
		
		// 0x7f means all seven bits from 0x01 to 0x40 are set. If any key is missing, the push is
		// dropped silently.
		if(makeRec == 0x7f)
			getInstance(context).pushRecvData(context, initialValues, intent);
	}
	/**
	 * Each code packs a group value in the high 16 bits and an event number in the low 16 bits.
	 * For example, MN_EVENT_MOTION is 0x0703 << 16 | 0x0002, which is 0x07030002, and it is
	 * compared against the logcode column.
	 */
	public static final int MN_EVENT_HDD_FAIL	  	 = 0x0F04 << 16 | 0x0008;// HDD FAIL
	public static final int MN_EVENT_HDD_FULL		 = 0x0004 << 16 | 0x0005;// HDD FULL
	public static final int MN_EVENT_HDD_WARNING	 = 0x0F04 << 16 | 0x000F;// HDD warning
	public static final int MN_EVENT_HDD_NOT_DETECT	 = 0x0E04 << 16 | 0x0019;// HDD NOT DETECT
	public static final int MN_EVENT_SIGNAL_LOSS 	 = 0x0704 << 16 | 0x0004;// 신호 단절
	public static final int MN_FAN_FAIL			   	 = 0x0004 << 16 | 0x0006;// FAN FAIL
	public static final int MN_EVENT_MOTION		  	 = 0x0703 << 16 | 0x0002;// 모션 이벤트
	public static final int MN_EVENT_SENSOR		  	 = 0x0703 << 16 | 0x0003;// 센서 이벤트
	public static final int MN_EVENT_SOUND		  	 = 0x0703 << 16 | 0x0004;// 사운드 감지
	public static final int MN_EVENT_PCD		  		 = 0x0703 << 16 | 0x0008;// 픽셀 변화
	public static final int MN_EVENT_TEXT		  	 = 0x0703 << 16 | 0x000a;// 문자 검출
	
	/**
	 * Handles a complete row. If the MAC has no known site, or the site has push disabled, the
	 * site is queued for server removal and the thread is woken. Otherwise the row is stored, the
	 * table is trimmed, and a notification with the site name and event text is shown.
	 */
	public void pushRecvData(Context context, ContentValues initialValues, android.content.Intent intent){
		String message;
		String tempvalue = initialValues.getAsString(MAC);
		DvrSite tsite = getPushDvrSite(tempvalue);		
		if(tsite == null){
			removeSiteAdd(new DvrSite("None", tempvalue));
			threadInterrupt();
		}else{
			if(!tsite.m_pushEn){
				removeSiteAdd(tsite);
				threadInterrupt();
			}else{
				// These unboxings cannot hit a missing key because the map overload only calls
				// this method when all columns were set.
				int logcode = initialValues.getAsInteger(LOGCODE);
				int data1 = initialValues.getAsInteger(DATA1);
				message = tsite.m_strName + " " + getEventString(logcode, data1);
				// Insert before trimming, so that dbCheckCount counts the new row.
				mDB.insert(TABLE_NAME, null, initialValues);
				dbCheckCount();
				pushNotification(context, message, intent);
			}
		}
	}
	/**
	 * Exact equals match on MAC. The first push-enabled match wins. If no match is enabled, the
	 * last matching site is returned; if nothing matches, the result is null.
	 */
	public DvrSite getPushDvrSite(String mac){
		DvrSiteList mdvrSiteList = DvrSiteList.getInstance(mContext);
		DvrSite tsitem = null;
		for (DvrSite sitem : mdvrSiteList.m_vecDVR) {
			if (sitem.m_Mac.equals(mac)) {
				tsitem = sitem;
				if(tsitem.m_pushEn)
					break;
			}
		}
		return tsitem;
	}
	/**
	 * Formats a DVR time in seconds as a localized date with abbreviated month and year, followed
	 * by HH:mm:ss.
	 */
	public String getDvrTimeString(int timedata){
		long longData = timedata;
		// Widening to long before multiplying avoids int overflow. For example, 1500000000 * 1000
		// fits in a long but not in an int.
		longData = longData * 1000; 
		Long longTime = DvrViewActivity.convertLocalTimeToUTC(longData);
		Date tdate = new Date(longTime);
		
		return DateUtils.formatDateTime(mContext, longTime, DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_ABBREV_MONTH) + " " + mSimpleDateFormat.format(tdate);
	}
	/**
	 * Maps a logcode to a localized event name. Channel events also get the channel suffix, and
	 * unknown codes give the "unknown" string.
	 */
	public String getEventString(int logcode, int data1){
		String message="";
		
		switch(logcode){
		case MN_EVENT_HDD_FULL:
			message = message + mContext.getString(R.string.fevent_hdd_full);
			break;
		case MN_EVENT_HDD_FAIL:
			message = message + mContext.getString(R.string.fevent_hdd_fail);
			break;
		case MN_EVENT_HDD_WARNING:
			message = message + mContext.getString(R.string.fevent_hdd_warning);
			break;
		case MN_EVENT_HDD_NOT_DETECT:
			message = message + mContext.getString(R.string.fevent_hdd_no);
			break;
		case MN_FAN_FAIL:
			message = message + mContext.getString(R.string.fevent_fan);
			break;
		case MN_EVENT_SIGNAL_LOSS:
			message = message + mContext.getString(R.string.fevent_video_loss);
			// data1 is a zero-based channel, shown one-based with two digits. For example, data1 0
			// gives ":CH01" and data1 11 gives ":CH12".
			message = message + String.format(":CH%02d", data1+1);
			break;
		case MN_EVENT_MOTION:
			message = message + mContext.getString(R.string.event_motion);		
			message = message + String.format(":CH%02d", data1+1);
			break;
		case MN_EVENT_SENSOR:
			message = message + mContext.getString(R.string.event_sensor);
			message = message + String.format(":CH%02d", data1+1);
			break;
		case MN_EVENT_SOUND:
			message = message + mContext.getString(R.string.event_sound);
			message = message + String.format(":CH%02d", data1+1);
			break;
		case MN_EVENT_PCD:
			message = message + mContext.getString(R.string.event_pcd);
			message = message + String.format(":CH%02d", data1+1);
			break;
		case MN_EVENT_TEXT:
			message = message + mContext.getString(R.string.event_text);
			message = message + String.format(":CH%02d", data1+1);
			break;
		default :
			message = message + mContext.getString(R.string.unknown);
			break;
		}
		return message;
	}
	/**
	 * Uses the same seconds-to-milliseconds conversion as getDvrTimeString, but returns the Date
	 * itself. It becomes the play time passed on by the list screen.
	 */
	public Date getDvrDate(int timedata){
		long longData = timedata;
		longData = longData * 1000; 
		Long longTime = DvrViewActivity.convertLocalTimeToUTC(longData);
		return new Date(longTime);
	}
	/**
	 * Appends every stored event, newest _id first, to two caller-owned lists kept index-aligned.
	 * list gets {"name\ndate time\nevent", Date}. macList gets the site MAC, or "" when no site
	 * matches, so index i in one list always pairs with index i in the other.
	 */
	public void getPushList(ArrayList<Object[]> list, ArrayList<String> macList){
		String query = "select * from "+ TABLE_NAME + " order by " + ID +" desc";
		Cursor cursor = mDB.rawQuery(query, null);
		DvrSite tsitem;
		int logcode, data1, timedata;
		String message;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String mac = cursor.getString(cursor.getColumnIndex(MAC));
			tsitem = getPushDvrSite(mac);
			timedata = cursor.getInt(cursor.getColumnIndex(TIME));
			message = getDvrTimeString(timedata);
			logcode = cursor.getInt(cursor.getColumnIndex(LOGCODE));
			data1 = cursor.getInt(cursor.getColumnIndex(DATA1));
			message += "\n" + getEventString(logcode, data1);
			String title="";
			if(tsitem == null){
				title = mContext.getString(R.string.unknown);
				macList.add("");
			}else{
				title = tsitem.m_strName;
				macList.add(tsitem.m_Mac);
			}
			
			list.add(new Object[] { title + "\n" +  message, getDvrDate(timedata)});
			cursor.moveToNext();			
		}
		cursor.close();
	}
	/**
	 * Trims logdata to its newest rows by _id. Because of autoincrement, ids grow and are not
	 * reused. Deleting ids at or below max minus 300 leaves at most 300 rows.
	 */
	public void dbCheckCount(){
		int tableCount, delIrst;
		String query = "select count(*)as CNT from "+ TABLE_NAME;
		Cursor cursor = mDB.rawQuery(query, null);
		cursor.moveToFirst();
		tableCount = cursor.getInt(0);
		cursor.close();
		if(tableCount>TABLE_MAX_COUNT){
			query = "select max(" + ID + ")as " + ID + " from "+ TABLE_NAME;
			cursor = mDB.rawQuery(query, null);
			cursor.moveToFirst();
			delIrst = tableCount = cursor.getInt(0);
			cursor.close();
			// For example, 301 rows with a largest _id of 450 gives delIrst 150. Rows 1 to 150 are
			// deleted, leaving ids 151 to 450 or fewer.
			delIrst = delIrst - TABLE_MAX_COUNT;
			query = "delete from " + TABLE_NAME + " where " + ID + " <= " + delIrst; 
			mDB.execSQL(query);
		}		
	}
	
	/**
	 * Writes the low 32 bits big-endian into Bytes[pos..pos+3]. For example, 300 becomes 00 00 01
	 * 2C.
	 */
	private void net_long_to_byte(long u, int pos, byte[] Bytes){
		Bytes[pos+0] = (byte)((u>>24)&0x00ff);
		Bytes[pos+1] = (byte)((u>>16)&0x00ff);
		Bytes[pos+2] = (byte)((u>>8)&0x00ff);
		Bytes[pos+3] = (byte)((u>>0)&0x00ff);
	}
	
	/**
	 * Writes the low 32 bits little-endian into Bytes[0..3], lowest byte first.
	 */
	private void long_to_byte(long u , byte[] Bytes)
	{
		Bytes[3] = (byte)((u>>24)&0x00ff);
		Bytes[2] = (byte)((u>>16)&0x00ff);
		Bytes[1] = (byte)((u>>8)&0x00ff);
		Bytes[0] = (byte)((u>>0)&0x00ff);
	}

	/**
	 * Runs for the life of the process. The sleep comes first, so the first send happens 60
	 * seconds after start or sooner if interrupted. An interrupt only ends the sleep early.
	 */
	private Runnable mPushregistration = new Runnable() {
		
		@Override
		public void run() {
			for(;;){
				try{
					Thread.sleep(60000); // 60sec
				}catch(Exception e){
					
				}
				SendPushAlarmInfo();
			}
		}
	};
	
	/**
	 * Builds one JSON request listing sites to enable and sites to disable, then sends it to the
	 * push server on port 6602. On a SUCC reply, the enabled sites are marked as sent.
	 */
	public void SendPushAlarmInfo(){
		DvrSiteList mdvrSiteList = DvrSiteList.getInstance(mContext);
		JSONObject obj = new JSONObject();
		JSONArray array = new JSONArray();
		// With no usable token, the removal queue is left untouched and is sent on a later run.
		if(mRegId.length() < 2)
			return;
		String temp="";
		// Sized for every site, but only the first sendcount slots are filled. That count is
		// passed on with the array.
		String[] mac = new String[mdvrSiteList.m_vecDVR.size()];
		int sendcount=0;
		try {
			obj.put("Opcode", 65536);
			obj.put("DeviceType", 1);
			obj.put("AppType", RappManager.mPackage);
			
			// Sends 1 only for the exact locale string ko_KR. Every other locale, including ko
			// alone, sends 2.
			if(Locale.getDefault().toString().compareTo("ko_KR") == 0)
				obj.put("Localization", 1);
			else
				obj.put("Localization", 2);
			obj.put("TokenSize", mRegId.length());
			obj.put("Token", mRegId);
			obj.put("MacAddress", "000000000000");

			for(DvrSite tsitem : mdvrSiteList.m_vecDVR){
				// Only enabled sites with m_pushSt 0 are sent. MACs that are not exactly 12
				// characters are skipped, since the formatting below reads six 2-character pairs.
				if(tsitem.m_pushEn == true && tsitem.m_pushSt == 0){
					if(tsitem.m_Mac.length() != 12)
						continue;
					temp = "";
					// For example, "0011AABBCCDD" becomes "00:11:AA:BB:CC:DD".
					for(int i = 0;i<6;i++){
						temp = temp + tsitem.m_Mac.substring(i*2,i*2+2);
		    			if(i<5)
		    				temp = temp + ":";
					}
					JSONObject subObj = new JSONObject();
					subObj.put("PushYN", "true");
					subObj.put("DVRMacAddress", temp);
					subObj.put("DVRName", tsitem.m_strName);
					array.put(subObj);
					mac[sendcount] = tsitem.m_Mac;
					sendcount++;
				}
			}
			int delcount = 0;
			synchronized(this){
				// A queued site whose push was re-enabled in the meantime is not sent as a
				// removal.
				for(DvrSite tsitem : mRemoveSiteList){
					if(tsitem.m_pushEn == true)
						continue;
					temp = "";
					for(int i = 0;i<6;i++){
						temp = temp + tsitem.m_Mac.substring(i*2,i*2+2);
						if(i<5)
							temp = temp + ":";
					}
					JSONObject subObj = new JSONObject();
					subObj.put("PushYN", "false");
					subObj.put("DVRMacAddress", temp);
					subObj.put("DVRName", tsitem.m_strName);
					array.put(subObj);
					delcount++;
				}
				// The queue is cleared inside the same lock, so a site added by removeSiteAdd
				// during this loop cannot be lost between the read and the clear.
				mRemoveSiteList.clear();
			}
			// When there is nothing to enable and nothing to remove, no connection is made.
			if(sendcount == 0 && delcount == 0)
				return;
			int totalcount = sendcount + delcount;
			Dlog.d("bcwtest", "Push Server Send Count = " + sendcount + " + " + delcount + " = " + totalcount);
			obj.put("DVRCount", totalcount);
			obj.put("DVRInfoList", array);
		} catch (JSONException e) {
			Dlog.d("bcwtst", "Push Make fail .. " + e);
			return;
		}
		
		Dlog.d("bcwtest", "Push send .. " + RappManager.mPushServer + " ["+obj.toString().length()+"] " + obj.toString());
		InetSocketAddress endpoint = new InetSocketAddress(RappManager.mPushServer, 6602);
		Socket CmdSokect = new Socket();

		try {
			CmdSokect.connect(endpoint, 3000);
			if(CmdSokect.isConnected()){
				// Frame layout: 'R', 'F', then the 4-byte big-endian length of the UTF-8 bytes,
				// then the JSON. The length is the byte count, so it differs from the string
				// length when there are multi-byte characters.
				byte buf[] = obj.toString().getBytes("utf-8");
				byte locbuf[] = new byte[6];
				locbuf[0] = 'R';
				locbuf[1] = 'F';
				net_long_to_byte(buf.length, 2, locbuf);
				CmdSokect.getOutputStream().write(locbuf);
				CmdSokect.getOutputStream().write(buf);
				
				// Polls up to 500 times at 200 ms, about 100 seconds, for the first bytes of a
				// reply. Only one read is made, so the "SUCC" check below sees only what arrived
				// in that read.
				byte rbuf[] = new byte[buf.length+10];
				int rlen=0;
				boolean woken = false;
				for(int i=0;i<500;i++){
					if(CmdSokect.getInputStream().available()>0){
						rlen = CmdSokect.getInputStream().read(rbuf);
						break;
					}else{
						try {
							Thread.sleep(200,0);
						} catch (Exception e) {
							woken = true;
						}
						rlen=0;
					}
				}
				// An interrupt during the wait is caught by sleep, which clears the flag.
				// Restoring the flag makes the run loop's next 60-second sleep end at once, so the
				// queued removal is sent without waiting a full cycle.
				if(woken)
					Thread.currentThread().interrupt();
				// The reply counts as success only if its first four bytes are S, U, C, C.
				if(rlen<4 || rbuf[0]!='S' || rbuf[1]!='U' || rbuf[2]!='C' || rbuf[3]!='C')
					Dlog.d("bcwtest", "PUSH Fail .... not SUCC");
				else{
					Dlog.d("bcwtest", "PUSH SUCCESS .... " + new String(rbuf , 0 , rlen, "UTF-8"));
					// Marks only the sites that were sent with PushYN "true". Removals need no
					// follow-up here.
					if(sendcount > 0)
						mdvrSiteList.chagnePushStatus(mac, sendcount, mContext);
				}				
			}else{
				Dlog.d("bcwtest", "PUSH Fail .... not Connect");
			}
			CmdSokect.shutdownInput();
			CmdSokect.shutdownOutput();
			CmdSokect.close();
		} catch (IOException e) {
			Dlog.d("bcwtest", "PUSH Fail .... "+e);
		} finally {
			// Closes the socket even when connect or a write throws.
			try { CmdSokect.close(); } catch (IOException e) {}
		}
		
	}

	/**
	 * Stores the token; it takes effect on the next SendPushAlarmInfo run.
	 */
	public void setPushToken(String id){
		mRegId = id;
		Log.d("bcwtest", "DvrPush setPushToken : " + id);
	}
	/**
	 * True for any non-empty token, though SendPushAlarmInfo also needs at least 2 characters.
	 */
	public boolean enablePush(){
		if((mRegId != null)&&(mRegId.length()!=0))
			return true;
		return false;
	}
}
