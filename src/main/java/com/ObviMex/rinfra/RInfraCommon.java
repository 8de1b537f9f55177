/*
 * Holds one login session for a remote device-management server and turns each user action into a
 * JSON command sent over HTTP on a background thread. Each requestXxx method builds a JSONObject
 * with a "command" name and, for most commands, the stored login id and password hashed by
 * RappManager.sha256String. It pairs that object with a fresh RspData subclass and passes both to
 * sendHttpThread. The worker thread posts the request through Rfnet, lets the RspData subclass
 * parse the reply into its fields, and hands it to the caller's Handler.Callback as Message.obj.
 * Session state (credentials, login reply, device list, user list, selected user) lives in the
 * singleton, and small settings are kept in the "infra", "connecttype" and "otpuser" preference
 * files. getInstance(Context) must run before any method that touches mContext, and setLoginData
 * must run before requests that read the stored credentials.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.rinfra.RInfraUserInfo.DvrItem;
import com.ObviMex.site.DvrSite;
import com.valroro.sdk.Rfnet;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class RInfraCommon {
	
	/**
	 * Provider identifiers handed to FirebaseListener.onFirebaseLogin to tell which sign-in path
	 * was chosen.
	 */
	public static final String FIREBASE_PROVIDER_GOOGLE="google";
	public static final String FIREBASE_PROVIDER_PHONE="phone";
	
	/**
	 * Keys for values returned from a provider sign-in. FIREBASE_RESULT_PHONE has the same text as
	 * FIREBASE_PROVIDER_PHONE, so the two constants can be used interchangeably.
	 */
	public static final String FIREBASE_RESULT_PROVIDER="provider";
	public static final String FIREBASE_RESULT_UID="uid";
	public static final String FIREBASE_RESULT_EMAIL="email";
	public static final String FIREBASE_RESULT_PHONE="phone";
	
	/**
	 * Sign-in hook supplied through getInstance(context, listener). Nothing in this class calls
	 * it; it is only stored in mFirebaseListener for other code to use.
	 */
	public static interface FirebaseListener {
		public void onFirebaseLogin(Activity act, int requestCode, String provider);
		public Intent onFirebaseResult(int resultCode, Intent data);
	}

	public FirebaseListener mFirebaseListener;

	/**
	 * In-memory copies of two "infra" preferences. initContext loads them, and save112Msg and
	 * saveAutoConnect keep them in sync. mPref112Msg is copied into every DvrSite built by
	 * RspDeviceItem.toDvrSite.
	 */
	public String mPref112Msg = "";
	public String mPrefAutoConnect = "";

	/**
	 * Single-letter permission flags. A policy string is a run of these letters, for example
	 * "plb". guardPermission scans it for 'a' or 'c', and requestAddShare always sends "l".
	 */
	public static final byte POLICY_ALL = (byte)'a';
	public static final byte POLICY_PLAY = (byte)'p';
	public static final byte POLICY_LIVE = (byte)'l';
	public static final byte POLICY_BACKUP = (byte)'b';
	public static final byte POLICY_SETUP = (byte)'s';
	public static final byte POLICY_UPGRADE = (byte)'u';
	public static final byte POLICY_SEQURITY = (byte)'c';
	public static final byte POLICY_PTZ = (byte)'z';
	
	/**
	 * Public lists for other classes. No method in this class fills or reads them.
	 */
	public ArrayList<RspSubscriberItem> mManaSubscribers=new ArrayList<>();
	public ArrayList<RspShareItem> mShares=new ArrayList<>();

	/**
	 * One device entry from a server reply. It is a non-static inner class, so it can only be
	 * created through an RInfraCommon instance, and it reads that instance's mContext, mPref112Msg
	 * and login data. It also decides which network address is used to reach the device.
	 */
	public class RspDeviceItem {
		/**
		 * These values are persisted per MAC address under the "connecttype" preferences and
		 * compared against the selected_connect value in share replies, so their numbers must stay
		 * fixed. CONNECT_TYPE_MAX sizes suportConnectType.
		 */
		final static int CONNECT_TYPE_PUBLIC=0;
		final static int CONNECT_TYPE_PRIVATE=1;
		final static int CONNECT_TYPE_P2P=2;
		final static int CONNECT_TYPE_MAX=3;

		public String connect_type;
		public String mac_address;
		public String public_ip;
		public String private_ip;
		public int client_port;
		public int web_port;
		public int https_enable;
		public String device_name;
		public String p2p_uid="";
		public String mana_tag="";
		public String device_hash;
		public String policy="";
		/**
		 * Starts as public. checkConnectType replaces it with the saved choice, and
		 * RspVerifyShareKey sets it from the share reply.
		 */
		public int selectConnect=CONNECT_TYPE_PUBLIC;
		public String position="";
		
		/**
		 * Only the first suportConnectCount slots are meaningful. Slot 0 always holds
		 * CONNECT_TYPE_PUBLIC once checkConnectType has run.
		 */
		public int[] suportConnectType=new int[CONNECT_TYPE_MAX];
		public int suportConnectCount;

		public RspDeviceItem()
		{
			
		}
		
		/**
		 * Parses one device object. isMonitoring is true when the list comes from a manager reply
		 * (managerJson2DeviceList) and false for login and share replies. The whole body sits in
		 * one try, so a missing required key stops parsing at that field: later fields keep their
		 * defaults and no error reaches the caller.
		 */
		public RspDeviceItem(JSONObject jo, String policyOriginal, boolean isMonitoring)
		{
			try {
				connect_type = jo.getString("connect_type");
				mac_address = jo.getString("mac_address");
				public_ip = jo.getString("public_ip");
				private_ip = jo.getString("private_ip");
				client_port = jo.getInt("client_port");
				web_port = jo.getInt("web_port");
				https_enable = jo.getInt("https_enable");
				device_name = jo.getString("device_name");
				p2p_uid = jo.getString("p2p_uid");
				if (p2p_uid == null)
					p2p_uid = "";
				
				// position is optional. A separate try keeps its absence from aborting the rest of
				// the parse.
				try {
					position = jo.getString("position");
				}
				catch(Exception e) {
					position="";
				}
				
				// In monitoring mode the policy comes from the device's own "manager_policy".
				// Otherwise it is the policy string passed in by the caller, such as the login
				// reply's top-level policy.
				if(isMonitoring)
				{
					mana_tag=jo.getString("mana_tag");
					if(mana_tag==null)
						mana_tag="";
					policy=jo.getString("manager_policy");
					if(policy==null)
						policy="";
					
					// device_hash is read only when a manager policy exists; otherwise it is "".
					// toDvrSite uses device_hash as the login password.
					if ( policy.length() > 0)
							device_hash = jo.getString("device_hash");
					else device_hash = "";
				}
				else {
					device_hash = jo.getString("device_hash");
					policy = policyOriginal;
				}
			} catch (Exception e) {
			}
		}

		/**
		 * True only for a non-null, non-empty policy. An empty policy is the normal result for a
		 * manager device entry without "manager_policy".
		 */
		public boolean existPolicy() {
			return policy!=null&&policy.length()!=0;
		}

		/**
		 * Rebuilds the supported-address list and restores the saved choice for this MAC, falling
		 * back to public. Public is always listed, private is added for each 'i' in connect_type,
		 * and P2P is added when p2p_uid is longer than 2 characters. For example, connect_type
		 * "pi" with an empty p2p_uid gives [PUBLIC, PRIVATE]. A saved value of 2 (P2P) is then not
		 * in the list, so the choice falls back to PUBLIC. This needs mContext set and
		 * connect_type non-null.
		 */
		public void checkConnectType() {
			selectConnect = mContext.getSharedPreferences("connecttype", Context.MODE_PRIVATE).getInt(mac_address, CONNECT_TYPE_PUBLIC);

			suportConnectCount = 0;
			suportConnectType[suportConnectCount++] = CONNECT_TYPE_PUBLIC;
			
			byte[] fs = connect_type.getBytes();
			for (byte f : fs) {
				if (f == 'i')
					suportConnectType[suportConnectCount++]	= CONNECT_TYPE_PRIVATE;
			}
			
			if (p2p_uid != null && p2p_uid.length() > 2)
				suportConnectType[suportConnectCount++] = CONNECT_TYPE_P2P;
			
			// The saved choice is kept only if it appears among the supported entries. With public
			// as the only option, any stored value is ignored.
			if (suportConnectCount > 1) {
				int temp = CONNECT_TYPE_PUBLIC;
				for (int i = 0; i < suportConnectCount; i++)
					if (suportConnectType[i] == selectConnect)
						temp = selectConnect;

				selectConnect = temp;
			} else {
				selectConnect = CONNECT_TYPE_PUBLIC;// if don't exist except public, select public
			}
		}
		
		/**
		 * Uses the device's own policy. The overload below lets a caller pass a different policy
		 * string.
		 */
		public DvrSite toDvrSite()
		{
			return toDvrSite(policy);
		}
		
		/**
		 * Builds a connection record for the selected address. PRIVATE uses private_ip, P2P uses
		 * p2p_uid plus ".p2p" (for example "ABC123.p2p"), and anything else uses public_ip. The
		 * account is always "admin" with device_hash as a SHA-256 flagged password. policy must be
		 * non-null because guardPermission calls getBytes on it.
		 */
		public DvrSite toDvrSite(String policy)
		{
			DvrSite dvrSite = new DvrSite();
			
			switch(selectConnect) {
				case CONNECT_TYPE_PRIVATE:
					dvrSite.m_strIP = private_ip;
					break;
				case CONNECT_TYPE_P2P:
					dvrSite.m_strIP = p2p_uid + ".p2p";
					break;
				default:
					dvrSite.m_strIP = public_ip;
					break;
			}
			dvrSite.m_strName = device_name;
			dvrSite.m_iPort = client_port;
			dvrSite.m_strID = "admin";
			dvrSite.m_strPW = device_hash;		
			dvrSite.m_sha256pw = true;

			// The manager icon is copied only when login data exists. Without a login the site
			// gets no image.
			if(getLoginData()!=null)
				dvrSite.rinfra_image = getLoginData().mana_icon_image;
			dvrSite.rinfra_kps112msg = mPref112Msg;
			// The last argument is true when the policy contains 'a' or 'c'; see guardPermission.
			dvrSite.setRinfraSite(policy, mac_address, getLoginID(), guardPermission(policy));
			return dvrSite;
		}
		/**
		 * Updates the in-memory choice and stores it under this device's MAC, so the next
		 * checkConnectType picks it again if it is still supported. commit writes synchronously on
		 * the calling thread.
		 */
		public void saveConnectType(int selectConnect) {
			this.selectConnect = selectConnect;
			SharedPreferences pref = mContext.getSharedPreferences("connecttype",Context.MODE_PRIVATE);
			SharedPreferences.Editor e = pref.edit();
			e.putInt(mac_address, selectConnect);
			e.commit();
		}
	}

	
	
	/**
	 * One notice entry from the login reply. It is static because it needs nothing from the outer
	 * instance.
	 */
	public static class RspNoticeItem {
		public String notice_name;
		public String body_url;
		public String btn_name;
		public String btn_url;
	}
	
	/**
	 * Lazily created shared instance. The no-argument getInstance never sets mContext. The
	 * listener counts only on the call that creates the instance; later calls with another
	 * listener keep the first one.
	 */
	private static RInfraCommon mInstance = null;
	public static RInfraCommon getInstance() {
		if (mInstance == null) {
			mInstance = new RInfraCommon(null);
		}
		return mInstance;
	}
	public static RInfraCommon getInstance(Context context) {
		return getInstance(context, null);
	}
	/**
	 * Reloads the two cached preferences from this context on every call, not just on first
	 * creation.
	 */
	public static RInfraCommon getInstance(Context context, FirebaseListener listener) {
		if (mInstance == null) {
			mInstance = new RInfraCommon(listener);
		}
		mInstance.initContext(context);
		return mInstance;
	}
	private RInfraCommon(FirebaseListener listener) {
		mFirebaseListener = listener;
	}

	/**
	 * Session state set by setLoginData and setLoginPW. The password is stored as given, and each
	 * request hashes it with sha256String when building its JSON.
	 */
	private String mPushTokeon;
	private RspLogin mLoginData;
	private String mLoginID;
	private String mLoginPW;
	private RspGetUserList mUserList;
	
	
	/**
	 * Copied into every Rfnet.HttpSendData as port and isSSL. Changing them affects all requests
	 * made afterward.
	 */
	public int mHostPort=443;
	public int mHostSSL=1;
	/**
	 * User record chosen for editing, set by setUserInfo. While it is null, the getUserInfoXxx
	 * methods return defaults.
	 */
	private RspGetUserInfo mUserInfoData; 
	private Context mContext;
	/**
	 * Must run before any preference access. It is private and only reached through
	 * getInstance(Context ...).
	 */
	private void initContext(Context context) { 
		mContext = context;
		SharedPreferences prefs = mContext.getSharedPreferences("infra",Context.MODE_PRIVATE);
		mPref112Msg = prefs.getString("infra_112msg","");
		mPrefAutoConnect=prefs.getString("auto_connect","");
	}
	
	/**
	 * Writes only when the value differs from the cached one, so repeated calls with the same text
	 * do no disk work.
	 */
	public void save112Msg(String msg)
	{
		if(!mPref112Msg.equals(msg))
		{
			mPref112Msg = msg;
			SharedPreferences prefs = mContext.getSharedPreferences("infra",Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("infra_112msg", mPref112Msg);
			edit.commit();
		}
	}
	
	/**
	 * Same change-only write as save112Msg, stored under "auto_connect".
	 */
	public void saveAutoConnect(String siteMac) {
		if (mPrefAutoConnect.equals(siteMac) == false) {
			mPrefAutoConnect = siteMac;
			SharedPreferences prefs = mContext.getSharedPreferences("infra", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("auto_connect", siteMac);
			edit.commit();
		}
	}
	
	public String getLoginID() {
		return mLoginID;
	}
	public String getLoginPW() {
		return mLoginPW;
	}

	public RspLogin getLoginData()
	{
		return mLoginData;
	}
	
//======LoginSeq====================================================================
	public String gotoAfterLogin(Activity act, int level, String autoStartSiteMac) {
Log.d("rinfratest", "###############################~~~~~~~~~~~~ gotoAfterLogin  nextCode = "+autoStartSiteMac);
		if (isUser(level)) {//일반
			Intent intent = new Intent(act, RInfraSiteList.class);
			if (autoStartSiteMac != null && autoStartSiteMac.length() > 0)
				intent.putExtra("nextCode", autoStartSiteMac);
			// Clears the task so Back cannot return to the login screen, since act is also
			// finished.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			act.startActivity(intent);
			act.finish();
		} else if (isManager(level)) {
			Intent intent = new Intent(act, RInfraManaMain.class);
			if (autoStartSiteMac != null && autoStartSiteMac.length() > 0)
				intent.putExtra("nextCode", autoStartSiteMac);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			act.startActivity(intent);
			act.finish();
		} else {
			return mContext.getString(R.string.rinfra_known)+"\nuserlevel="+level;
		}

		return null;
	}
	
	/**
	 * Snapshot of the "remember me" settings. Missing preferences leave the flag false and the
	 * strings empty.
	 */
	public static class LoginRemember {
		public boolean isCheck = false;
		public String userID = "";
		public String userPW = "";
	}
	
	/**
	 * Preference keys inside the "infra" file. KEY_PW holds the encoded password text written by
	 * setLoginRemember.
	 */
	static final String KEY_NAME = "name";
	static final String KEY_PW = "pw1";
	static final String KEY_REMEMBER_ID = "remember_id";
	
	public String loginCheckResult(Activity act, RspLogin p) {
		return loginCheckResult(act, p, null);
	}
	
	/**
	 * result stays -1 when no reply arrived or it was not valid JSON, which gives the server
	 * warning. A parsed reply is then judged by its "return" text. Only "success" navigates and
	 * returns null; any other text, including the default "fail", returns a message for display.
	 */
	public String loginCheckResult(Activity act, RspLogin p, String autoStartSiteMac) {
		if (p.result != 0)
			return mContext.getString(R.string.rinfra_server_warning);

		if (p.returnValue.equals("success")) {
			return gotoAfterLogin(act, p.user_level, autoStartSiteMac);
		} else if (p.returnValue.equals("incorrect")) {// login error
			return mContext.getString(R.string.rinfra_incorrect);
		} else if (p.returnValue.equals("overincorrect")) {// too many login errors
			return mContext.getString(R.string.rinfra_overincorrect);
		} else if (p.returnValue.equals("lock")) {
			return mContext.getString(R.string.rinfra_lock);
		} else {
			return mContext.getString(R.string.rinfra_known)+"\n"+p.returnValue;
		}
	}
	
	/**
	 * Must be called before requests that send the stored credentials. A null loginInfo clears the
	 * login data but still overwrites id and password. Each device gets checkConnectType, so
	 * mContext must already be set.
	 */
	public void setLoginData(String id, String pw, RspLogin loginInfo) {
		mLoginID=id;
		mLoginPW=pw;
		mLoginData=loginInfo;
		if(mLoginData!=null)
		{
			mPushTokeon=mLoginData.push_token;
			for(RspDeviceItem item:mLoginData.devices)
				item.checkConnectType();//start connect type 
		}
	}
	
	/**
	 * Keeps the remembered password in step with a changed password, but only when "remember" is
	 * on. Otherwise nothing is written.
	 */
	public void setLoginPW(String pw)
	{
		mLoginPW=pw;
		LoginRemember pi = getLoginRemember();
		if (pi.isCheck)
			setLoginRemember(pi.isCheck, mLoginID, mLoginPW);
	}
	
	/**
	 * Lower-case hex, two digits per byte; Formatter treats a byte as unsigned for %x. For
	 * example, {0x0A, (byte)0xFF} becomes "0aff". Used to store the encoded password as text.
	 */
	String bytes2str(byte[] ba)
	{
		String res="";
		for (int i = 0; i < ba.length; i++) {
			res+= String.format("%02x", ba[i]);
		}
		return res;
	}
	/**
	 * Inverse of bytes2str. An odd-length input is left-padded with "0", so "abc" becomes "0abc"
	 * and then {0x0a, 0xbc}.
	 */
	byte[] str2bytes(String s)
	{
		if(s.length()%2!=0)
			s="0"+s;
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)	| Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}
	
	public boolean checkOtpUser(String id) {
		if (id.equals("testdemo1"))
			return true;
		
		// Flags are keyed by user id and set by saveOtpUser. An id never saved reads as false.
		SharedPreferences prefs = mContext.getSharedPreferences("otpuser",Context.MODE_PRIVATE);
		return prefs.getBoolean(id, false);
	}
	
	public void saveOtpUser(String id)
	{
		SharedPreferences prefs = mContext.getSharedPreferences("otpuser",Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(id, true);
		edit.commit();
	}
	
	/**
	 * Reverses setLoginRemember: hex text goes through str2bytes, cipherStringDec in place, and
	 * then the platform default charset. The password is decoded only when "remember" is on and
	 * text is stored; otherwise it is "".
	 */
	public LoginRemember getLoginRemember() {
		LoginRemember pi = new LoginRemember();
		SharedPreferences prefs = mContext.getSharedPreferences("infra",Context.MODE_PRIVATE);
		pi.isCheck = prefs.getBoolean(KEY_REMEMBER_ID, false);
		pi.userID = prefs.getString(KEY_NAME,"");
		
		String tempText = prefs.getString(KEY_PW,"");
		if(pi.isCheck && tempText.length() > 0) {
			byte[] temp = str2bytes(tempText);
			RappManager.cipherStringDec(temp, 0, temp.length);
			pi.userPW = new String(temp);
		}
		else {
			pi.userPW = "";
		}
		
		return pi;
	}
	
	/**
	 * Id and flag are always written. The password is encoded (bytes, cipherStringEnc in place,
	 * hex) only when remembering and non-empty, so unchecking "remember" overwrites any stored
	 * password with "".
	 */
	public void setLoginRemember(boolean isCheck, String userID, String userPW) {
		SharedPreferences prefs = mContext.getSharedPreferences("infra",Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		
		edit.putBoolean(KEY_REMEMBER_ID, isCheck);
		edit.putString(KEY_NAME, userID);
		String tempText;
		if (isCheck) {
			if(userPW.length() > 0) {
				byte[] temp = userPW.getBytes();
				RappManager.cipherStringEnc(temp, 0, temp.length);
				tempText = bytes2str(temp);
			} else {
				tempText = "";
			}
		} else {
			tempText = "";
		}
		edit.putString(KEY_PW, tempText);
		edit.commit();
	}
//======userListActivity====================================================================
	public void setUserListData( RspGetUserList list)
	{
		mUserList=list;
	}
//======Login Server====================================================================
	public int requestGetDevKey(String macAddress, Handler.Callback cb) {
		RspData rspData = new RspGetDevKey();
		String postData="mac="+macAddress;
		new Thread(new HttpInfraGetDevKeyRunable(postData ,rspData, cb)).start();
		return 0;
	}
	
	/**
	 * Starts one new thread per request with no queue or limit. HttpRunable's constructor runs
	 * here on the caller's thread and creates the Handler there, so the caller needs a Looper and
	 * the callback later runs on that thread.
	 */
	private void sendHttpThread(JSONObject jo, RspData rspData, Handler.Callback cb) {
		new Thread(new HttpRunable(jo, rspData, cb)).start();
	}
	
	/**
	 * Null before login. Otherwise it is whatever the login reply carried, which may itself be
	 * null if "server_url" was missing.
	 */
	public String getServerUrl()
	{
		if(mLoginData==null)return null;
		return mLoginData.server_url;
	}
	
	/**
	 * Needs login data set, since mLoginData is read without a check. Level 5 only, while isUser
	 * accepts 5–7.
	 */
	public boolean isSubscriber() {
		return mLoginData.user_level == 5;
	}
	
	public int getUserLevel() {
		return mLoginData.user_level;
	}
	
	public String getPushToken() {
		return mPushTokeon;
	}
	
	public void setPushToken(String token) {
		mPushTokeon=token;
	}
	
	/**
	 * Replaces the login reply's device list and recomputes each device's connect choice. Requires
	 * login data and mContext.
	 */
	public void setManagerDevices(ArrayList<RspDeviceItem> items)
	{
		mLoginData.devices=items;
		for (RspDeviceItem item : mLoginData.devices) {
			item.checkConnectType();
		}
	}
	
	/**
	 * Appends to the given vector without clearing it. It does nothing when no user list has been
	 * cached.
	 */
	public void loadUserList(Vector<RInfraUserList.UserItem> array)
	{
		if(mUserList==null)return;
		for(RspGetUserList.RspUser u:mUserList.users)
		{
			RInfraUserList.UserItem userItem=new RInfraUserList.UserItem();
			userItem.userName=u.user_name;
			userItem.userID=u.user_id;
			array.add(userItem);
		}
	}

	void setUserInfo(RspGetUserInfo res)
	{
		mUserInfoData=res;
	}
	
	/**
	 * True while no user record is selected (mUserInfoData is null).
	 */
	public boolean isUerInfoAdd() {
		return mUserInfoData==null;
	}
	public String getUserInfoID() {
		if(mUserInfoData==null)return "";
		return mUserInfoData.user_id;
	}
	
	public String getUserInfoName()
	{
		if(mUserInfoData==null)return "";
		return mUserInfoData.user_name;
	}

	public String getUserInfoPolicy()
	{
		if(mUserInfoData==null)return "";
		return mUserInfoData.policy;
	}
	
	public boolean monitorPermission() {
		return mLoginData.user_level == 5 ? true : false;
	}
	
	/**
	 * Without a selected user it reports true. Otherwise any non-zero all_device counts as all
	 * devices.
	 */
	public boolean getUserInfoAllDevice() {
		if(mUserInfoData==null)return true;
		return mUserInfoData.all_device!=0;
	}
	
	
	/**
	 * Null without a selected user; otherwise a new array copy of the device MAC list.
	 */
	public String[] getUserInfoDevices()
	{
		if(mUserInfoData==null)return null;
		return mUserInfoData.devices.toArray(new String[mUserInfoData.devices.size()]);
	}
	
	/**
	 * Accepts 4 to 30 characters, each an ASCII letter or digit. For example, "ab_1" fails on '_'.
	 * A non-ASCII character becomes bytes outside these ranges and fails too.
	 */
	public boolean isValidID(String val) {
		if( val.length() < 4 || val.length() > 30)
			return false;
		byte[] source = val.getBytes();
		for (int i = 0; i < source.length; i++) {
			if (('0' <= source[i] && source[i] <= '9')
					|| ('a' <= source[i] && source[i] <= 'z')
					|| ('A' <= source[i] && source[i] <= 'Z')) {
				continue;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Needs at least 8 characters, all in 0x20–0x7F, and at least one digit, one ASCII letter and
	 * one other character (space counts as "other"). Bytes are signed, so non-ASCII bytes are
	 * negative and rejected by the first test. For example, "abcd1234" fails for lack of a special
	 * character and "abcd123!" passes.
	 */
	public boolean isValidPW(String val) {
		if(val.length() < 8)
			return false;
		
		byte[] source = val.getBytes();
		boolean numberLeast=false, letterLeast=false, specialCharLeast=false;
		for (int i = 0; i < source.length; i++) {
			if (source[i] < 0x20 || 0x7F < source[i])
				return false;
			
			if ('0' <= source[i] && source[i] <= '9') {
				numberLeast =true;
				continue;
			}
			else if (('a' <= source[i] && source[i] <= 'z') || ('A' <= source[i] && source[i] <= 'Z')) {
				letterLeast =true;
			} else {
				specialCharLeast =true;
			}
		}
		
		if(specialCharLeast &&numberLeast&&letterLeast)
			return true;
		return false;
	}
	
	/**
	 * Renames only the first user whose id matches. An unknown id changes nothing.
	 */
	public void updateUserItem(String userName,String userId)
	{
		if(mUserList==null)return;
		for(RspGetUserList.RspUser user:mUserList.users)
			if(userId.equals(user.user_id))
			{
				user.user_name=userName;
				break;
			}
	}
	/**
	 * Appends without checking for an existing id. RspUser is an inner class, so it is created
	 * through mUserList.
	 */
	public void addUserItem(String userName,String userId)
	{
		if(mUserList==null)return;
		RspGetUserList.RspUser u = mUserList.new RspUser();
		u.user_id=userId;
		u.user_name=userName;
		mUserList.users.add(u);
	}
	/**
	 * Rebuilds the list without every entry matching userId. The list object is replaced, so
	 * anyone still holding the old users list keeps the unfiltered copy.
	 */
	public void removeUserItem(String userId)
	{
		if(mUserList==null)return;
		ArrayList<RspGetUserList.RspUser> preuser=mUserList.users;
		mUserList.users=new ArrayList<RspGetUserList.RspUser>();
		for(RspGetUserList.RspUser user:preuser)
			if(userId.equals(user.user_id))
				continue;
			else mUserList.users.add(user);
	}
	
	/**
	 * Appends one entry per device in the login data. The address used is always public_ip,
	 * whatever connect type is selected.
	 */
	public void loadUserDvrList(Vector<DvrItem> array) {
		if(mLoginData==null)return;
		for(RspDeviceItem de:mLoginData.devices)
		{
			DvrItem dvrItem=new DvrItem();
			dvrItem.dvrMac=de.mac_address;
			dvrItem.dvrIP=de.public_ip;
			dvrItem.dvrName=de.device_name;
			array.add(dvrItem);
		}
	}
//-----RINFRA_REGISTER_SUBSCRIBER----------------------------------------------
	public class RspRegisterSubscriber extends RspData{
		public String user_id;
		public String user_name;
		@Override
		public void responseData(String resp) {
			JSONObject jo=super.loadString(resp);
			if(jo==null)return;
			try {
				user_id = jo.getString("user_id");
			} catch (Exception e) {}
			try {
				user_name = jo.getString("user_name");
			} catch (Exception e) {}
		}
	}
	/**
	 * Sent with manager credentials. As in every requestXxx method, -1 means building the JSON or
	 * hashing threw before any thread started. 0 only means the request was dispatched; the
	 * server's verdict arrives later in the RspData's returnValue.
	 */
	public int requestRegisterSubscriber(String subscriberName, Handler.Callback cb) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("command", "RINFRA_REGISTER_SUBSCRIBER");
			jo.put("manager_id", getLoginID());
			jo.put("manager_pw", RappManager.sha256String(getLoginPW()));
			jo.put("subscriber", subscriberName);
			sendHttpThread(jo,new RspRegisterSubscriber(), cb);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
//-----RINFRA_ADD_DEVICE_ON_MOBILE----------------------------------------------
	public class RspAddDeviceOnMobile extends RspData{
		@Override
		public void responseData(String resp) {
			JSONObject jo=super.loadString(resp);
			if(jo==null)return;
		}
	}
	/**
	 * Uses subscriber credentials, unlike requestAddDeviceByManager, which names the subscriber
	 * and sends manager credentials.
	 */
	public int requestAddDeviceOnMobile(String macAddr, Handler.Callback cb) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("command", "RINFRA_ADD_DEVICE_ON_MOBILE");
			jo.put("subscriber_id", getLoginID());
			jo.put("subscriber_pw", RappManager.sha256String(getLoginPW()));
			jo.put("mac_address",macAddr);
			sendHttpThread(jo,new RspAddDeviceOnMobile(), cb);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
//-----RINFRA_ADD_DEVICE_BY_MANAGER----------------------------------------------
	public class RspAddDeviceByManager extends RspData{
		@Override
		public void responseData(String resp) {
			JSONObject jo=super.loadString(resp);
			if(jo==null)return;
		}
	}
	public int requestAddDeviceByManager(String macAddr, String subscriberId, Handler.Callback cb) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("command", "RINFRA_ADD_DEVICE_BY_MANAGER");
			jo.put("manager_id", getLoginID());
			jo.put("manager_pw", RappManager.sha256String(getLoginPW()));
			jo.put("subscriber_id", subscriberId);
			jo.put("mac_address",macAddr);
			sendHttpThread(jo,new RspAddDeviceByManager(), cb);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
//-----RINFRA_GET_MY_INFO----------------------------------------------
	public class RspGetMyInfo extends RspData{
		public String user_id="";
		public String user_name="";
		public String user_phone="";
		public String user_email="";
		@Override
		public void responseData(String resp) {
			JSONObject jo=super.loadString(resp);
			if(jo==null)return;
			try {
				user_id = jo.getString("user_id");
			} catch (Exception e) {}
			try {
				user_name = jo.getString("user_name");
			} catch (Exception e) {}
			try {
				user_phone = jo.getString("user_phone");
			} catch (Exception e) {}
			try {
				user_email = jo.getString("user_email");
			} catch (Exception e) {}
		}
	}
	public int requestGetMyInfo(Handler.Callback cb) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("command", "RINFRA_GET_MY_INFO");
			jo.put("user_id", getLoginID());
			jo.put("user_pw", RappManager.sha256String(getLoginPW()));
			sendHttpThread(jo,new RspGetMyInfo(), cb);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
//-----RINFRA_GET_SUBSCRIBER_LIST----------------------------------------------
	public class RspSubscriberList extends RspData {
		public ArrayList<RspSubscriberItem> subscribers = new ArrayList<RspSubscriberItem>();
		@Override
		public void responseData(String resp) {
			JSONObject jo=super.loadString(resp);
			if(jo==null)return;
			try {
				JSONArray ja = jo.getJSONArray("user");
				for (int i = 0; i < ja.length(); i++) {
					RspSubscriberItem s = new RspSubscriberItem();
					JSONObject j = ja.getJSONObject(i);
					s.user_name = j.getString("user_name");
					s.user_id = j.getString("user_id");
					subscribers.add(s);
				}
			} catch (Exception e) {}
		}
	}
	public int requestGetSubscriberList(Handler.Callback cb) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("command", "RINFRA_GET_SUBSCRIBER_LIST");
			jo.put("manager_id", getLoginID());
			jo.put("manager_pw", RappManager.sha256String(getLoginPW()));
			sendHttpThread(jo,new RspSubscriberList(), cb);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
//-----RINFRA_GET_DEVICE_LIST----------------------------------------------
	public class RspDeviceList extends RspData {
		public ArrayList<RspDeviceItem> devices = new ArrayList<RspDeviceItem>();

		@Override
		public void responseData(String resp) {
			JSONObject jo = super.loadString(resp);
			if (jo == null)
				return;
			managerJson2DeviceList(devices, jo);
		}
	}
	
	public int requestGetDeviceList(Handler.Callback cb) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("command", "RINFRA_GET_DEVICE_LIST");
			jo.put("manager_id", getLoginID());
			jo.put("manager_pw", RappManager.sha256String(getLoginPW()));
			sendHttpThread(jo,new RspDeviceList(), cb);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
//-----RINFRA_AS_REMOTE_REGIST----------------------------------------------
	public class RspAsRemote extends RspData {
		public String mac_address;
		@Override
		public void responseData(String resp) {
			JSONObject jo=super.loadString(resp);
			if(jo==null)return;
			try {
				mac_address = jo.getString("mac_address");
			} catch (Exception e) {}
		}
	}
	
	public int requestAsRemoteRegist(Handler.Callback cb, String macAddr) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("command", "RINFRA_AS_REMOTE_REGIST");
			jo.put("subscriber_id", getLoginID());
			jo.put("subscriber_pw", RappManager.sha256String(getLoginPW()));
			jo.put("mac_address", macAddr);
			sendHttpThread(jo,new RspAsRemote(), cb);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
//-----RINFRA_AS_REMOTE_UNREGIST----------------------------------------------
	public int requestAsRemoteUnregist(Handler.Callback cb, String macAddr) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("command", "RINFRA_AS_REMOTE_UNREGIST");
			jo.put("subscriber_id", getLoginID());
			jo.put("subscriber_pw", RappManager.sha256String(getLoginPW()));
			jo.put("mac_address", macAddr);
			sendHttpThread(jo,new RspAsRemote(), cb);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
//-----RINFRA_MODIFY_DEVICE_NAME----------------------------------------------
	public class RspModifyDevice extends RspData {
		public String mac_address;
		public String device_name="";
		public RspModifyDevice()
		{
		}
		public RspModifyDevice(String deviceName)
		{
			device_name=deviceName;
		}
		@Override
		public void responseData(String resp) {
			JSONObject jo=super.loadString(resp);
			if(jo==null)return;
			try {
				mac_address = jo.getString("mac_address");
			} catch (Exception e) {}
		}
	}
	public int requestDeviceNameChange(Handler.Callback cb, String macAddr, String deviceName) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("command", "RINFRA_MODIFY_DEVICE_NAME");
			jo.put("user_id", getLoginID());
			jo.put("user_pw", RappManager.sha256String(getLoginPW()));
			jo.put("mac_address", macAddr);
			jo.put("device_name", deviceName);
			sendHttpThread(jo,new RspModifyDevice(deviceName), cb);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
//-----RINFRA_MODIFY_MANA_TAG----------------------------------------------
	public class RspModifyManaTag extends RspData {
		public String mac_address;
		public String mana_tag="";
		public RspModifyManaTag()
		{
		}
		public RspModifyManaTag(String manaTag)
		{
			mana_tag=manaTag;
		}
		@Override
		public void responseData(String resp) {
			JSONObject jo=super.loadString(resp);
			if(jo==null)return;
			try {
				mac_address = jo.getString("mac_address");
			} catch (Exception e) {}
		}
	}
	public int requestManaTagChange(Handler.Callback cb, String macAddr, String manaTag) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("command", "RINFRA_MODIFY_MANA_TAG");
			jo.put("manager_id", getLoginID());
			jo.put("manager_pw", RappManager.sha256String(getLoginPW()));
			jo.put("mac_address", macAddr);
			jo.put("mana_tag", manaTag);
			sendHttpThread(jo,new RspModifyManaTag(manaTag), cb);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
//-----RINFRA_SET_MY_INFO----------------------------------------------
	public class RspSetMyInfo extends RspData {
		public String user_id="";
		public String new_pw=null;
		public RspSetMyInfo(String newPassword)
		{
			new_pw=newPassword;
		}
		@Override
		public void responseData(String resp) {
			JSONObject jo=super.loadString(resp);
			if(jo==null)return;
			try {
				user_id = jo.getString("user_id");
			} catch (Exception e) {}
		}
	}
	/**
	 * new_pw is sent, hashed, only when non-null; null leaves it out of the request. Name, phone
	 * and email are always sent.
	 */
	public int requestSetMyInfo(String newPw, String userName, String userPhone, String userEmail, Handler.Callback cb) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("command", "RINFRA_SET_MY_INFO");
			jo.put("user_id", getLoginID());
			jo.put("user_pw", RappManager.sha256String(getLoginPW()));
			if(newPw!=null)jo.put("new_pw", RappManager.sha256String(newPw));
			jo.put("user_name", userName);
			jo.put("user_phone", userPhone);
			jo.put("user_email", userEmail);
			sendHttpThread(jo,new RspSetMyInfo(newPw), cb);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
//-----RINFRA_GET_SUBSCRIBER_INFO----------------------------------------------
	public class RspSubscriberInfo extends RspData{
		public String user_id;
		public String user_name;
		public ArrayList<RspDeviceItem> devices=new ArrayList<RspDeviceItem>();
		@Override
		public void responseData(String resp) {
			JSONObject jo=super.loadString(resp);
			if(jo==null)return;
			try {
				user_id = jo.getString("user_id");
			} catch (Exception e) {}
			try {
				user_name = jo.getString("user_name");
			} catch (Exception e) {}
			managerJson2DeviceList(devices, jo);
		}
	}
	public int requestSubscriberInfo(String subscriberId, Handler.Callback cb) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("command", "RINFRA_GET_SUBSCRIBER_INFO");
			jo.put("manager_id", getLoginID());
			jo.put("manager_pw", RappManager.sha256String(getLoginPW()));
			jo.put("subscriber", subscriberId);
			sendHttpThread(jo, new RspSubscriberInfo(), cb);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
	/**
	 * True if any character is 'a' or 'c'. For example, "pl" gives false and "plc" gives true. It
	 * throws on a null policy.
	 */
	public static boolean guardPermission(String policy)
	{
		byte[] p=policy.getBytes();
		for(byte c:p)
		{
			if( c == POLICY_ALL || c == POLICY_SEQURITY )
				return true;
		}
		return false;
	}
	
	/**
	 * Appends to deviceList using monitoring mode with an empty fallback policy. A malformed entry
	 * ends the loop but keeps the earlier ones.
	 */
	public void managerJson2DeviceList(ArrayList<RspDeviceItem> deviceList,JSONObject jo)
	{
		try {
			JSONArray ja = jo.getJSONArray("device");
			for (int i = 0; i < ja.length(); i++) {
				deviceList.add(new RspDeviceItem(ja.getJSONObject(i),"", true));
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Levels 2–4 are managers and 5–7 are users. Any other level is neither, and gotoAfterLogin
	 * reports it as an error.
	 */
	public boolean isManager(int level) {
		return 2 <= level && level <= 4;
	}
	
	public boolean isUser(int level) {
		return 5 <= level && level <= 7;
	}
//-----RINFRA_SIGN_UP----------------------------------------------
	public class RspSignUp extends RspData{
		public String user_id;
		@Override
		public void responseData(String resp) {
			JSONObject jo=super.loadString(resp);
			if(jo==null)return;
			try {
				user_id=jo.getString("user_id");
			} catch (Exception e) {}
		}
	}
	/**
	 * Does not use the stored session, so it works before login. Only the password is hashed;
	 * authType is sent as given.
	 */
	public int requestSignUp(String userName, String userId, String userPw, String userPhone, String userEmail, String authType, Handler.Callback cb) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("command", "RINFRA_SIGN_UP");
			jo.put("user_name", userName);
			jo.put("user_id", userId);
			jo.put("user_pw", RappManager.sha256String(userPw));
			jo.put("user_phone", userPhone);
			jo.put("user_email", userEmail);
			jo.put("auth_type", authType);
			sendHttpThread(jo,new RspSignUp(), cb);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
	//-----RINFRA_ID_DUPLICATION_CHECK----------------------------------------------
		public class RspIdDuplicationCheck extends RspData {
			@Override
			public void responseData(String resp) {
				JSONObject jo = super.loadString(resp);
				if (jo == null)
					return;
			}
		}
		/**
		 * Sends the candidate id alone, without credentials.
		 */
		public int requestIdDuplicationCheck(String user_id, Handler.Callback cb) {
			try {
				JSONObject jo = new JSONObject();
				jo.put("command", "RINFRA_ID_DUPLICATION_CHECK");
				jo.put("user_id", user_id);
				sendHttpThread(jo, new RspIdDuplicationCheck(), cb);
			} catch (Exception e) {
				return -1;
			}
			return 0;
		}
//-----RINFRA_GET_USER_LIST----------------------------------------------
	public class RspGetUserList extends RspData {
		public ArrayList<RspUser> users = new ArrayList<>();
		public class RspUser {
			public String user_name;
			public String user_id;
		}
		@Override
		public void responseData(String resp) {
			JSONObject jo=super.loadString(resp);
			if(jo==null)return;
			// Replaces the list on each parse, so a reply without "user" leaves it empty.
			users=new ArrayList<RspUser>();
			try {
				JSONArray ja = jo.getJSONArray("user");
				for (int i = 0; i < ja.length(); i++) {
					RspUser u = new RspUser();
					JSONObject j = (JSONObject)ja.get(i);
					u.user_name = j.getString("user_name");
					u.user_id = j.getString("user_id");
					users.add(u);
				}
			} catch (Exception e) {}
		}
	}
	public int requestGetUserList(Handler.Callback cb) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("command", "RINFRA_GET_USER_LIST");
			jo.put("subscriber_id", getLoginID());
			jo.put("subscriber_pw", RappManager.sha256String(getLoginPW()));
			sendHttpThread(jo,new RspGetUserList(), cb);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
	//-----RINFRA_ADD_USER----------------------------------------------
		public class RspAddUser extends RspData{
			public String user_id;
			@Override
			public void responseData(String resp) {
				JSONObject jo=super.loadString(resp);
				if(jo==null)return;
				try {
					user_id = jo.getString("user_id");
				} catch (Exception e) {}
			}
		}
		/**
		 * The "device" array is sent only when allDevice is 0 and at least one item is checked.
		 * For example, three items with one checked send a one-entry array, and none checked omits
		 * the key.
		 */
		public int requestAddUser(String userId, String userPw, String userName, String policy, int allDevice, Vector<DvrItem> dvrList, Handler.Callback cb) {
			try {
				JSONObject jo = new JSONObject();
				jo.put("command", "RINFRA_ADD_USER");
				jo.put("user_id", userId);
				jo.put("user_pw", RappManager.sha256String(userPw));
				jo.put("subscriber_id", getLoginID());
				jo.put("subscriber_pw", RappManager.sha256String(getLoginPW()));
				jo.put("user_name", userName);
				jo.put("policy", policy);
				jo.put("all_device", allDevice);
				if (allDevice == 0) {
					JSONArray ja = new JSONArray();
					for (DvrItem dvrItem : dvrList) {
						if(dvrItem.isChecked)
							ja.put(dvrItem.dvrMac);
					}
					if(ja.length() > 0) {
						jo.put("device", ja);
					}
				}
				sendHttpThread(jo,new RspAddUser(), cb);
			} catch (Exception e) {
				return -1;
			}
			return 0;
		}
	//-----RINFRA_UPDATE_USER_INFO----------------------------------------------
		public class RspUpdateUser extends RspData{
			public String user_id;
			@Override
			public void responseData(String resp) {
				JSONObject jo=super.loadString(resp);
				if(jo==null)return;
				try {
					user_id = jo.getString("user_id");
				} catch (Exception e) {}
			}
		}
		/**
		 * Edits the user selected through setUserInfo; with none selected, user_id is sent as "".
		 * The password is included only when userPw is non-null. The device array follows the same
		 * rule as requestAddUser.
		 */
		public int requestUpdateUser(String userPw, String userName, String policy, int allDevice, Vector<DvrItem> dvrList, Handler.Callback cb) {
			try {
				JSONObject jo = new JSONObject();
				jo.put("command", "RINFRA_UPDATE_USER_INFO");
				jo.put("user_id", getUserInfoID());
				if (userPw != null)
					jo.put("user_pw", RappManager.sha256String(userPw));
				jo.put("subscriber_id", getLoginID());
				jo.put("subscriber_pw", RappManager.sha256String(getLoginPW()));
				jo.put("user_name", userName);
				jo.put("policy", policy);
				jo.put("all_device", allDevice);
				if (allDevice == 0) {
					JSONArray ja = new JSONArray();
					for (DvrItem dvrItem : dvrList) {
						if(dvrItem.isChecked)
							ja.put(dvrItem.dvrMac);
					}
					if(ja.length() > 0) {
						jo.put("device", ja);
					}
				}
				sendHttpThread(jo,new RspUpdateUser(), cb);
			} catch (Exception e) {
				return -1;
			}
			return 0;
		}
//-----RINFRA_GET_USER_INFO----------------------------------------------
	public class RspGetUserInfo extends RspData{
		public String user_id;
		public String user_name;
		public String policy;
		public int all_device;
		public ArrayList<String> devices = new ArrayList<>();
		@Override
		public void responseData(String resp) {
			JSONObject jo=super.loadString(resp);
			if(jo==null)return;
			try {
				user_id = jo.getString("user_id");
			} catch (Exception e) {}
			try {
				user_name = jo.getString("user_name");
			} catch (Exception e) {}
			try {
				policy = jo.getString("policy");
			} catch (Exception e) {}
			try {
				all_device = jo.getInt("all_device");
			} catch (Exception e) {}
			// Resets the MAC list on each parse, so a reply without "device" leaves it empty.
			devices=new ArrayList<String>();
			try {
				JSONArray ja = jo.getJSONArray("device");
				for (int i = 0; i < ja.length(); i++)
					devices.add(ja.getString(i));
			} catch (Exception e) {}
		}
	}
	
	/**
	 * The reply is typically passed to setUserInfo, after which requestUpdateUser targets this
	 * user.
	 */
	public int requestGetUserInfo(String userId, Handler.Callback cb) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("command", "RINFRA_GET_USER_INFO");
			jo.put("subscriber_id", getLoginID());
			jo.put("subscriber_pw", RappManager.sha256String(getLoginPW()));
			jo.put("user_id", userId);
			sendHttpThread(jo, new RspGetUserInfo(), cb);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
	//-----RINFRA_REMOVE_USER----------------------------------------------
		public class RspRemoveUser extends RspData {
			public String user_id;
			@Override
			public void responseData(String resp) {
				JSONObject jo = super.loadString(resp);
				if (jo == null)
					return;
				try {
					user_id = jo.getString("user_id");
				} catch (Exception e) {
				}
			}
		}
		public int requestRemoveUser(String userId, Handler.Callback cb) {
			try {
				JSONObject jo = new JSONObject();
				jo.put("command", "RINFRA_REMOVE_USER");
				jo.put("subscriber_id", getLoginID());
				jo.put("subscriber_pw", RappManager.sha256String(getLoginPW()));
				jo.put("user_id", userId);
				sendHttpThread(jo, new RspRemoveUser(), cb);
			} catch (Exception e) {
				return -1;
			}
			return 0;
		}
		
	//-----RINFRA_SYNC_PUSH----------------------------------------------
	public int requestSyncPush(Context context) {
		if(RappManager.mPackage!=RappManager.PACKAGE_EVENTSPIDER)return -1;
		if(mLoginData==null)return -1;
		if(isUser(mLoginData.user_level)==false) // manager
			return -1;
		RInfraPush rPush = RInfraPush.getInstance(context);
		if(rPush.enablePush()==false)
			return -1;
		
		try {
			JSONObject jo = new JSONObject();
			jo.put("command", "RINFRA_SYNC_PUSH");
			jo.put("user_id", getLoginID());
			jo.put("user_pw", RappManager.sha256String(getLoginPW()));
			jo.put("push_token", RInfraPush.mRegId);
			// A null callback makes HttpRunable skip posting, so the reply is parsed and dropped.
			sendHttpThread(jo, new RspData(), null);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
	
//-----RINFRA_SET_PUSH----------------------------------------------
	public class RspSetPush extends RspData {
		public String user_id;
		@Override
		public void responseData(String resp) {
			JSONObject jo = super.loadString(resp);
			if (jo == null)
				return;
			try {					
				user_id = jo.getString("user_id");					
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Enabling sends the current push token with app_type 1; disabling sends an empty token with
	 * app_type 0.
	 */
	public int requestSetPush(boolean enable, Handler.Callback cb) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("command", "RINFRA_SET_PUSH");
			jo.put("user_id", getLoginID());
			jo.put("user_pw", RappManager.sha256String(getLoginPW()));
			jo.put("app_no", RappManager.mPackage);
			if (enable) {
				jo.put("push_token", RInfraPush.mRegId);
				jo.put("app_type", 1);
			} else {
				jo.put("push_token","");
				jo.put("app_type", 0);
			}
			sendHttpThread(jo,new RspSetPush(), cb);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
	
	
//-----RINFRA_LOGIN----------------------------------------------
	public int requestLogin(String id, String pw, Handler.Callback cb) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("command", "RINFRA_LOGIN");
			jo.put("user_id", id);
			jo.put("user_pw", RappManager.sha256String(pw));
			jo.put("app_type", "A");
			jo.put("app_no", RappManager.mPackage);
			sendHttpThread(jo, new RspLogin(), cb);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
	
//-----RINFRA_OTP_SEND--------------------------------------------	
	public class RspOtpSend extends RspData {
		public String otphash;
		@Override
		public void responseData(String resp) {
			JSONObject jo=super.loadString(resp);
			if(jo==null)return;
			try {
				otphash = jo.getString("otphash");
			} catch (Exception e) {}
			
		}
	}
	/**
	 * Sent without credentials; type is passed through as otp_mode.
	 */
	public int requestOtpSend(String userId, String phoneNum, int type, Handler.Callback cb) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("command", "RINFRA_OTP_SEND");
			jo.put("user_id", userId);
			jo.put("phone", phoneNum);
			jo.put("otp_mode", type);
			sendHttpThread(jo, new RspOtpSend(), cb);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
//-----RINFRA_OTP_PW_CHANGE--------------------------------------------
	public class RspOtpPwChange extends RspData {
		@Override
		public void responseData(String resp) {
			JSONObject jo=super.loadString(resp);
			if(jo==null)return;
		}
	}
	/**
	 * Sent without login credentials. The one-time code and userKey go as given, and only newPw is
	 * hashed.
	 */
	public int requestOtpPwChange(String userId, String otpNum, String userKey, String newPw, Handler.Callback cb) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("command", "RINFRA_OTP_PW_CHANGE");
			jo.put("user_id", userId);
			jo.put("otpnum", otpNum);
			jo.put("user_key", userKey);
			jo.put("new_pw", RappManager.sha256String(newPw));
			sendHttpThread(jo, new RspOtpPwChange(), cb);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
//-----RINFRA_OTP_PW_BEGIN--------------------------------------------
	public class RspOtpPwBegin extends RspData {
		public String otphash;
		public String user_key;
		@Override
		public void responseData(String resp) {
			JSONObject jo=super.loadString(resp);
			if(jo==null)return;
			try {
				otphash = jo.getString("otphash");
			} catch (Exception e) {}
			try {
				user_key = jo.getString("user_key");
			} catch (Exception e) {}
		}
	}
	
	public int requestOtpPwBegin(String userId , String phoneNum, Handler.Callback cb) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("command", "RINFRA_OTP_PW_BEGIN");
			jo.put("user_id", userId);
			jo.put("phone", phoneNum);
			sendHttpThread(jo, new RspOtpPwBegin(), cb);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
//-----RINFRA_SET_MY_PW--------------------------------------------
	public class RspSetMyPw  extends RspData {
		public String user_id="";
		@Override
		public void responseData(String resp) {
			JSONObject jo=super.loadString(resp);
			if(jo==null)return;
			try {
				user_id = jo.getString("user_id");
			} catch (Exception e) {}
		}
	}
	/**
	 * curPw is put into the request exactly as passed, while newPw is hashed here.
	 */
	public int requestSetMyPw(String userId, String curPw, String newPw, Handler.Callback cb) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("command", "RINFRA_SET_MY_PW");
			jo.put("user_id", userId);
			jo.put("user_pw", curPw);
			jo.put("new_pw", RappManager.sha256String(newPw));
			sendHttpThread(jo, new RspSetMyPw(), cb);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
//-----RINFRA_VERIFY_USER_AUTH ----------------------------------------------
	public class RspVerifyUserAuth extends RspData {
		public String user_id;
		public String user_pw;

		@Override
		public void responseData(String resp) {
			JSONObject jo = super.loadString(resp);
			if (jo == null)
				return;
			try {
				user_id = jo.getString("user_id");
			} catch (Exception e) {
			}
			try {
				user_pw = jo.getString("user_pw");
			} catch (Exception e) {
			}
		}
	}

	/**
	 * All identity values are sent as given, together with the app package number.
	 */
	public int requestVerifyUserAuth(String user_id, String auth_type,
			String user_email, String user_phone, String user_uid,
			Handler.Callback cb) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("command", "RINFRA_VERIFY_USER_AUTH");
			jo.put("user_id", user_id);
			jo.put("auth_type", auth_type);
			jo.put("user_email", user_email);
			jo.put("user_phone", user_phone);
			jo.put("user_uid", user_uid);
			jo.put("app_no", RappManager.mPackage);
			sendHttpThread(jo, new RspVerifyUserAuth(), cb);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
//-----RINFRA_GET_USER_AUTH ----------------------------------------------
	public class RspGetUserAuth extends RspData {
		public String user_id;
		public String auth_type;
		public String user_phone;
		public String user_email;

		@Override
		public void responseData(String resp) {
			JSONObject jo = super.loadString(resp);
			if (jo == null)
				return;
			try {
				user_id = jo.getString("user_id");
			} catch (Exception e) {
			}
			try {
				auth_type = jo.getString("auth_type");
			} catch (Exception e) {
			}
			try {
				user_phone = jo.getString("user_phone");
			} catch (Exception e) {
			}
			try {
				user_email = jo.getString("user_email");
			} catch (Exception e) {
			}
		}
	}

	public int requestGetUserAuth(String userId, Handler.Callback cb) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("command", "RINFRA_GET_USER_AUTH");
			jo.put("user_id", userId);
			sendHttpThread(jo, new RspGetUserAuth(), cb);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
//-----RINFRA_SET_DEVICE_POSITION---------------------------------------------		
	public class RspSetDevicePosition  extends RspData {
		@Override
		public void responseData(String resp) {
			JSONObject jo=super.loadString(resp);
			if(jo==null)return;
		}
	}
	/**
	 * Stored per MAC on the server. RspDeviceItem later reads it back from "position".
	 */
	public int requestSetDevicePositon(String position, String macAddress, Handler.Callback cb) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("command", "RINFRA_SET_DEVICE_POSITION");
			jo.put("user_id", getLoginID());
			jo.put("user_pw", RappManager.sha256String(getLoginPW()));
			jo.put("mac_address", macAddress);
			jo.put("position", position);
			sendHttpThread(jo, new RspSetDevicePosition(), cb);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
	
	
	

//-----RINFRA_GET_MANAGER_INFO---------------------------------------------------	
	public class RspGetManagerInfo  extends RspData {
		public String manager_id="";
		public String manager_name="";
		public String manager_phone="";
		public String manager_policy="";
		@Override
		public void responseData(String resp) {
			JSONObject jo=super.loadString(resp);
			if(jo==null)return;
			try {
				manager_id = jo.getString("manager_id");
			} catch (Exception e) {}
			try {
				manager_name = jo.getString("manager_name");
			} catch (Exception e) {}
			try {
				manager_phone = jo.getString("manager_phone");
			} catch (Exception e) {}
			try {
				manager_policy = jo.getString("manager_policy");
			} catch (Exception e) {}			
		}
	}
	public int requestGetManagerInfo(Handler.Callback cb) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("command", "RINFRA_GET_MANAGER_INFO");
			jo.put("user_id", getLoginID());
			jo.put("user_pw", RappManager.sha256String(getLoginPW()));
			sendHttpThread(jo, new RspGetManagerInfo(), cb);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
	
//-----RINFRA_SEARCH_MANAGER---------------------------------------------------	
	public class RspSearchManager  extends RspData {
		public String manager_id="";
		public String manager_name="";
		public String manager_phone="";
		public String manager_policy="";
		@Override
		public void responseData(String resp) {
			JSONObject jo=super.loadString(resp);
			if(jo==null)return;
			try {
				manager_id = jo.getString("manager_id");
			} catch (Exception e) {}
			try {
				manager_name = jo.getString("manager_name");
			} catch (Exception e) {}
			try {
				manager_phone = jo.getString("manager_phone");
			} catch (Exception e) {}
			try {
				manager_policy = jo.getString("manager_policy");
			} catch (Exception e) {}			
		}
	}
	public int requestSearchManager(String managerId, Handler.Callback cb) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("command", "RINFRA_SEARCH_MANAGER");
			jo.put("user_id", getLoginID());
			jo.put("user_pw", RappManager.sha256String(getLoginPW()));
			jo.put("manager_id", managerId);
			sendHttpThread(jo, new RspSearchManager(), cb);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
//-----RINFRA_SET_MANAGER_POLICY---------------------------------------------------	
	public class RspSetManagerPolicy extends RspData {
		@Override
		public void responseData(String resp) {
			JSONObject jo = super.loadString(resp);
			if (jo == null)
				return;
		}
	}
	/**
	 * The policy string is sent as given; its letters follow the POLICY_* flags.
	 */
	public int requestSetManagerPolicy(String policy, Handler.Callback cb) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("command", "RINFRA_SET_MANAGER_POLICY");
			jo.put("user_id", getLoginID());
			jo.put("user_pw", RappManager.sha256String(getLoginPW()));
			jo.put("manager_policy",policy);
			sendHttpThread(jo, new RspSetManagerPolicy(), cb);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

//-----RINFRA_GET_SHARE_LIST---------------------------------------------------	
	public class RspShareList extends RspData {
		public ArrayList<RspShareItem> shares = new ArrayList<RspShareItem>();

		@Override
		public void responseData(String resp) {
			JSONObject jo = super.loadString(resp);
			if (jo == null)
				return;
			
			
			try {
				JSONArray ja = jo.getJSONArray("share");
				for (int i = 0; i < ja.length(); i++) {
					RspShareItem s = new RspShareItem(ja.getJSONObject(i));
					shares.add(s);
				}
			} catch (Exception e) {}
		}
	}
	public int requestGetShareList(String macAddr, Handler.Callback cb) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("command", "RINFRA_GET_SHARE_LIST");
			jo.put("user_id", getLoginID());
			jo.put("user_pw", RappManager.sha256String(getLoginPW()));
			jo.put("mac_address",macAddr);
			
			sendHttpThread(jo, new RspShareList(), cb);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
	//-----RINFRA_ADD_SHARE---------------------------------------------------	
		public class RspAddShare extends RspData {
			RspShareItem shareItem=new RspShareItem();
			@Override
			public void responseData(String resp) {
				JSONObject jo=super.loadString(resp);
				if(jo==null)return;
				try {
					shareItem = new RspShareItem(jo.getJSONObject("share"));
				} catch (Exception e) {}
				
			}
		}
		/**
		 * The policy is fixed at "l" (POLICY_LIVE). selectedConnect uses the CONNECT_TYPE_*
		 * numbers.
		 */
		public int requestAddShare(String macAddress, int selectedConnect, String shareName, long effectiveTime, String shareLang, Handler.Callback cb) {
			try {
				JSONObject jo = new JSONObject();
				jo.put("command", "RINFRA_ADD_SHARE");
				jo.put("user_id", getLoginID());
				jo.put("user_pw", RappManager.sha256String(getLoginPW()));
				jo.put("mac_address",macAddress);
				jo.put("selected_connect",selectedConnect);				
				jo.put("app_no",RappManager.mPackage);
				jo.put("share_name",shareName);
				jo.put("effective_time",effectiveTime);
				jo.put("policy","l");
				jo.put("share_lang",shareLang);
				sendHttpThread(jo, new RspAddShare(), cb);
			} catch (Exception e) {
				return -1;
			}
			return 0;
		}
//-----RINFRA_MODIFY_SHARE---------------------------------------------------	
	public class RspModifyShare extends RspData {
		/**
		 * Starts as an empty item and is replaced only when the reply has "share".
		 */
		RspShareItem shareItem = new RspShareItem();

		@Override
		public void responseData(String resp) {
			JSONObject jo = super.loadString(resp);
			if (jo == null)
				return;
			try {
				shareItem = new RspShareItem(jo.getJSONObject("share"));
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Identifies the share by its number; name, connect type and effective time are all
	 * overwritten.
	 */
	public int requestModifyShare(int shareNo, int selectedConnect,	String shareName, long effectiveTime, Handler.Callback cb) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("command", "RINFRA_MODIFY_SHARE");
			jo.put("user_id", getLoginID());
			jo.put("user_pw", RappManager.sha256String(getLoginPW()));
			jo.put("share_no", shareNo);
			jo.put("selected_connect", selectedConnect);
			jo.put("share_name",shareName);
			jo.put("effective_time",effectiveTime);
			sendHttpThread(jo, new RspModifyShare(), cb);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
//-----RINFRA_DELETE_SHARE---------------------------------------------------	
	public class RspDeleteShare extends RspData {
		@Override
		public void responseData(String resp) {
			JSONObject jo=super.loadString(resp);
			if(jo==null)return;
		}
	}

	/**
	 * Only the share number and credentials are sent.
	 */
	public int requestDeleteShare(int shareNo, Handler.Callback cb) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("command", "RINFRA_DELETE_SHARE");
			jo.put("user_id", getLoginID());
			jo.put("user_pw", RappManager.sha256String(getLoginPW()));
			jo.put("share_no", shareNo);
			sendHttpThread(jo, new RspDeleteShare(), cb);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
//-----RINFRA_VERIFY_SHARE_KEY---------------------------------------------------	
	public class RspVerifyShareKey extends RspData {
		RspDeviceItem resdevice=new RspDeviceItem();

		@Override
		public void responseData(String resp) {
			JSONObject jo = super.loadString(resp);
			if (jo == null)
				return;
			try {
				String policy = jo.getString("policy");
				int sconnect = jo.getInt("selected_connect");
				resdevice = new RspDeviceItem( jo.getJSONObject("device"), policy, false);
				if(sconnect==RspDeviceItem.CONNECT_TYPE_PRIVATE)
					resdevice.selectConnect = RspDeviceItem.CONNECT_TYPE_PRIVATE;
				else if(sconnect==RspDeviceItem.CONNECT_TYPE_P2P && resdevice.p2p_uid.length() > 0)
					resdevice.selectConnect = RspDeviceItem.CONNECT_TYPE_P2P;
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Needs only the share key, with no login credentials.
	 */
	public int requestVerifyShareKey(String shareKey, Handler.Callback cb) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("command", "RINFRA_VERIFY_SHARE_KEY");			
			jo.put("share_key",shareKey);
			sendHttpThread(jo, new RspVerifyShareKey(), cb);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
	
	
	/**
	 * Worker for all JSON commands. It writes the HTTP header by hand, sends it through Rfnet, and
	 * posts the parsed RspData with what=0. If no body arrives, responseData is skipped, so result
	 * stays -1.
	 */
	class HttpRunable implements Runnable {
		JSONObject mHttpJsonObj;
		Handler mHttpHandler;
		RspData mRspData;

		public HttpRunable(JSONObject jo, RspData rspData, Handler.Callback cb) {
			if (cb == null)
				mHttpHandler = null;
			else
				mHttpHandler = new Handler(cb);
			mHttpJsonObj = jo;
			mRspData = rspData;
		}

		public void run() {
			String postData = mHttpJsonObj.toString();
			String sendBuf = "POST /infra/rinfra_json_cmd.do HTTP/1.1\r\n";
			sendBuf += "Host: " + RappManager.mRinfraServer+"\r\n";
			sendBuf += "Connection: keep-Alive\r\n";
			sendBuf += "Content-Type: application/json\r\n";
			// Content-Length counts encoded bytes rather than characters, since non-ASCII text
			// encodes to several bytes.
			sendBuf += "Content-Length: " + postData.getBytes().length+"\r\n\r\n";
			Rfnet.HttpSendData data=new Rfnet.HttpSendData();
			data.str_ip=RappManager.mRinfraServer;
			data.port=mHostPort;
			data.isSSL=mHostSSL;
			data.str_head=sendBuf;
			data.str_body=postData;
			Rfnet.getInstance().wgetHttpSend(data);
			// Skipping the parse on an empty reply keeps the RspData at result -1 and returnValue
			// "fail".
			if(data.get_body!=null)
				mRspData.responseData(new String(data.get_body));
			// Null when the request was sent without a callback; the reply is then parsed but not
			// delivered.
			if (mHttpHandler != null) {
				Message msg = Message.obtain(mHttpHandler, 0, mRspData);
				mHttpHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Same flow as HttpRunable for the form-encoded device-key endpoint. It always builds a
	 * Handler and always posts.
	 */
	class HttpInfraGetDevKeyRunable implements Runnable {
		String mStrBody;
		Handler mHttpHandler;
		RspData mRspData;
		public HttpInfraGetDevKeyRunable(String str_body, RspData rspData, Handler.Callback cb) {
			mHttpHandler = new Handler(cb);
			mStrBody = str_body;
			mRspData = rspData;
		}

		public void run() {
			String sendBuf = "POST /infra/devkey.do HTTP/1.1\r\n";
			sendBuf += "Host: " + RappManager.mRinfraServer+"\r\n";
			sendBuf += "Connection: keep-Alive\r\n";
			sendBuf += "Content-Type: application/x-www-form-urlencoded\r\n";
			sendBuf += "Content-Length: " + mStrBody.getBytes().length+"\r\n\r\n";
			Rfnet.HttpSendData data=new Rfnet.HttpSendData();
			data.str_ip=RappManager.mRinfraServer;
			data.port=mHostPort;
			data.isSSL=mHostSSL;
			data.str_head=sendBuf;
			data.str_body=mStrBody;
			Rfnet.getInstance().wgetHttpSend(data);
			if(data.get_body!=null)
				mRspData.responseData(new String(data.get_body));
			
			Message msg = Message.obtain(mHttpHandler, 0, mRspData);
			mHttpHandler.sendMessage(msg);
		}
	}

	/**
	 * Base reply type. result is -1 until loadString parses valid JSON and then 0, so 0 means a
	 * readable reply, not success. The server's verdict is in returnValue, which defaults to
	 * "fail".
	 */
	public class RspData {
		public String command="NONE";
		public String returnValue="fail";
		public int result=-1;
		/**
		 * Returns null and leaves result at -1 when resp is not valid JSON. Missing "command" or
		 * "return" keys keep their defaults but still count as parsed.
		 */
		JSONObject loadString(String resp)
		{
			JSONObject jo=null;
			try {
				jo = new JSONObject(resp);
			} catch (Exception e) {
				return jo;
			}
			try {
				command = jo.getString("command");
			} catch (Exception e) {}
			try {
				returnValue = jo.getString("return");
			} catch (Exception e) {}
			result=0;
			return jo;
		}
		/**
		 * Does nothing by default. requestSyncPush sends a bare RspData because its reply is not
		 * used.
		 */
		public void responseData(String resp)
		{
		}
	}

	public class RspSubscriberItem {
		public String user_id;
		public String user_name;
	}
	
	/**
	 * Lets other classes get a subscriber item; being inner, it needs an instance of this class to
	 * be created.
	 */
	public RspSubscriberItem createRspSubscriberItem() {
		return new RspSubscriberItem();
	}
	
	/**
	 * Login reply. Devices are parsed in non-monitoring mode with the top-level policy, and each
	 * parse starts with fresh lists. mana_icon_image is not filled by this parse.
	 */
	public class RspLogin extends RspData {
		public ArrayList<RspDeviceItem> devices=new ArrayList<RspDeviceItem>();
		public ArrayList<RspNoticeItem> notice=new ArrayList<RspNoticeItem>();
		
		public String server_url;
		public int user_level;
		public String user_name;
		public String mana_icon_url;
		public Bitmap mana_icon_image;
		public String push_token;
		
		public String alert_msg;
		public String alert_url;
		
		public RspLogin() {}
		@Override
		public void responseData(String resp) {
			JSONObject jo=super.loadString(resp);
			if(jo==null)return;
			devices=new ArrayList<RspDeviceItem>();
			notice=new ArrayList<RspNoticeItem>();
			try {
				user_level = jo.getInt("user_level");
			} catch (Exception e) {}
			try {
				user_name = jo.getString("user_name");
			} catch (Exception e) {}
			try {
				mana_icon_url = jo.getString("mana_icon_url");
			} catch (Exception e) {}
			
			// Defaults to "" when the reply lacks "policy", so every device then gets an empty
			// policy and existPolicy is false.
			String policy = "";
			try {
				policy = jo.getString("policy");
			} catch (Exception e) {}

			try {
				push_token = jo.getString("push_token");
			} catch (Exception e) {}
			
			try {
				server_url = jo.getString("server_url");
			} catch (Exception e) {}
			
			try {
				alert_msg = jo.getString("alert_msg");
			} catch (Exception e) {}
			try {
				alert_url = jo.getString("alert_url");
			} catch (Exception e) {}
			try {
				JSONArray ja = jo.getJSONArray("device");
				for (int i = 0; i < ja.length(); i++) {
					RspDeviceItem c = new RspDeviceItem(ja.getJSONObject(i), policy, false);
					devices.add(c);
				}
			} catch (Exception e) {}

			// A notice missing any of its four keys ends the loop, keeping the notices before it.
			try {
				JSONArray ja = jo.getJSONArray("notice");
				for (int i = 0; i < ja.length(); i++) {
					RspNoticeItem n = new RspNoticeItem();
					JSONObject j = ja.getJSONObject(i);
					n.notice_name = j.getString("notice_name");
					n.body_url = j.getString("body_url");
					n.btn_name = j.getString("btn_name");
					n.btn_url = j.getString("btn_url");
					notice.add(n);
				}
			} catch (Exception e) {}
		}
	}

	

	
	/**
	 * One share record. Parsing runs in a single try, so a missing key stops it there and leaves
	 * later fields at their defaults.
	 */
	public class RspShareItem
	{
		public String url,mac_address,share_name,policy,auth_key;
		public int share_no,selected_connect;
		public long effective_time;
		
		public RspShareItem() {}
		public RspShareItem(JSONObject so) {
			try {
				url = so.getString("url");
				share_no = so.getInt("share_no");
				mac_address = so.getString("mac_address");
				share_name = so.getString("share_name");
				selected_connect = so.getInt("selected_connect");
				effective_time = so.getLong("effective_time");
				policy = so.getString("policy");
				auth_key=so.getString("auth_key");
			} catch (Exception e) {}
		}
	}
	/**
	 * Device-key reply in plain "key=value" lines, parsed without loadString. result becomes 0
	 * only when a "return" line exists. For example, "return=success\ndevkey=AB12" gives
	 * returnValue "success" and devKey "AB12". Lines are split on "\n" only, so a trailing "\r"
	 * stays in the value. A value containing '=' splits into more than two parts and is ignored.
	 */
	public class RspGetDevKey extends RspData {
		public String devKey="";
		@Override
		public void responseData(String resp) {
			String[] ls=resp.split("\n");
			for(String s:ls)
			{
				String[] f=s.split("=");
				if(f.length==2)
				{
					if(f[0].equals("return"))
					{
						result=0;
						returnValue=f[1];
					}else if(f[0].equals("devkey"))
						devKey=f[1];
				}
			}
		}
	}
	
}
