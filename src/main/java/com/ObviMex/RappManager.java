/*
 * Keeps app-wide client state in one lazily created singleton plus static fields, and offers
 * helpers the rest of the app calls. packageSetFlag maps a package id to server names, OTP bits
 * and feature flags. setContext then detects the locale's date order and runs P2P startup, which
 * reads the P2P server set by packageSetFlag, so the package must be set before the context. Other
 * parts handle navigation to the DVR viewer activities with a one-second debounce, a passcode gate
 * driven by a start/stop counter, and in-place AES (CFB and CTR) and SHA-256 helpers. It also
 * plays 8 kHz PCM audio, runs a microphone thread that sends μ-law packets, and caches decoded
 * bitmaps.
 */
package com.ObviMex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;

import com.ObviMex.setting.PasswdActivity;
import com.ObviMex.site.DvrSite;
import com.valroro.sdk.DvrManager;
import com.valroro.sdk.Rfnet;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class RappManager {
	/**
	 * Values returned by getSiteType.
	 */
	public static final int SITE_TYPE_IP = 0;
	public static final int SITE_TYPE_DOMAIN = 1;
	public static final int SITE_TYPE_P2P = 2;

    /**
     * Ids above 100 take the branch in packageSetFlag that sets mUseRinfra, a server and OTP bits;
     * ids at or below 100 only get P2P and push servers.
     */
    public static final int PACKAGE_SMARTEYES_PRO = 0;
    public static final int PACKAGE_CCTVSMARTVIWER = 1;
    public static final int PACKAGE_NETERA = 2;
    public static final int PACKAGE_EOSIIMobile = 3;
    public static final int PACKAGE_MYCAMA = 4;
    public static final int PACKAGE_OLLEHCCTV2 = 5;
    public static final int PACKAGE_KNYACT = 11;
    public static final int PACKAGE_NSOK = 12;
    public static final int PACKAGE_AONETOP = 13;
    public static final int PACKAGE_HTCCTV = 14;
    public static final int PACKAGE_ADT = 15;
    public static final int PACKAGE_NETUS = 101;
    public static final int PACKAGE_KPSKT = 102;
    public static final int PACKAGE_AURATEC3 = 103;
    public static final int PACKAGE_ACATCH2 = 104;
    public static final int PACKAGE_KPSCCTV = 105;
    public static final int PACKAGE_NETUSDEMO = 106;
    public static final int PACKAGE_NETUSDEV = 107;
    public static final int PACKAGE_ATVIEW = 108;
    public static final int PACKAGE_SAFEALLPRO = 109;
    public static final int PACKAGE_BLUEVISION = 110;
    public static final int PACKAGE_BNS = 111;
    public static final int PACKAGE_EVENTSPIDER = 112;
    public static final int PACKAGE_SCCTV = 113;
    public static final int PACKAGE_CMNOBH = 114;
    public static final int PACKAGE_CMSECU = 115;
    public static final int PACKAGE_HCN = 116;

    /**
     * Bit flags OR-ed into mRinfraOtp; PACKAGE_KPSKT, for example, gets 1 | 2 = 3.
     */
    public static final int OTP_BITSET_LOGIN = 1;
    public static final int OTP_BITSET_FIND_PW = 2;
    public static final int OTP_BITSET_FIREBASE = 4;

    /**
     * Keys in the "p2p_shore" preferences file where netp2p_start caches the UID and password it
     * obtained.
     */
    private static final String P2P_PW = "p2p_pw2";
    private static final String P2P_UID = "p2p_uid2";

    /**
     * -1 until a package is set; packageSetFlag returns at once when given the id already stored
     * here.
     */
    public static int mPackage = -1;
    public static boolean mUseRinfra = false;
    public static String mRinfraServer = "";
    public static int mRinfraOtp= 0;
    public static String mRinfraAsCallNum = "";
    public static String mP2PServer ="";
    /**
     * A 32-byte key and a 16-byte IV, handed to Rfnet.getAppKey on the first getInstance call and
     * read by every cipher helper below.
     */
    public static byte[] AES_KEY = new byte[32];
    public static byte[] AES_IV = new byte[16];
    public static boolean mEnableOSS = false;
    public static String mPushServer = "";

    /**
     * Set by the goto methods just before startActivity, so the started activity reads the target
     * from the singleton and not from intent extras; the play time is null for the monitor screen.
     */
    public Date mConnectPlayTime;
    public DvrSite mDvrConnectSite;

    /**
     * Count of activityStart calls minus activityStop calls; 0 triggers the passcode screen, and
     * -1 is the mark left by passwdSuccess.
     */
    public static int mPasswdCount = 0;

    private static RappManager mInstanceRappManager = null;
    private Context mContext;
    /**
     * Time in milliseconds of the last accepted goto call, shared by both goto methods for the
     * debounce.
     */
    private long mGotoDvrTime;

    /**
     * One-shot intent set by setIntroIntent and consumed by the next activityStart.
     */
    Intent mIntroIntent;

    public static final int TIME_LOCALE_D_M_Y = 0;
    public static final int TIME_LOCALE_M_D_Y = 1;
    public static final int TIME_LOCALE_Y_M_D = 2;
    /**
     * One of the TIME_LOCALE_* values, written by resetTimeLocale.
     */
    public int mTimeLocale;
    /**
     * Size in bytes; the track gets four times this, 5120 bytes, which at 8000 Hz mono 16-bit
     * (16000 bytes per second) holds 320 ms.
     */
    public int m_nAudioMinBufferSize = 1280;
    public AudioTrack m_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
            8000, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, m_nAudioMinBufferSize*4,
            AudioTrack.MODE_STREAM);
    public boolean mPrefCamTitle = true;
    public boolean mPrefDisIcon = true;
    public boolean mPrefDisTime = true;
    public boolean mPrefDisBps = false;
    public boolean mPrefPasswdEnable = false;
    public String mPrefPasswdChange = "";
    /**
     * True between play() and stop(), so audioOutput calls play() only on the first write after a
     * start or a clear.
     */
    public boolean mIsStartAudio = false;


    public RappManager() {
        // audio setting
        m_AudioTrack.setStereoVolume(1.0f, 1.0f);
    }

	/**
	 * The first call builds the instance, which also builds the AudioTrack, and passes the static
	 * key and IV arrays to Rfnet; later calls return the same object.
	 */
	public static RappManager getInstance() {
		if(mInstanceRappManager==null) {
			mInstanceRappManager = new RappManager();
            Rfnet.getInstance().getAppKey(AES_KEY, AES_IV);
        }
		return mInstanceRappManager;
	}

    public void gotoDvrSite(DvrSite site, Date playTime, int flags)
    {
        long curTime = new Date().getTime(); // 버튼 연속 터치 방지
        // Drops a call that comes within 1000 ms after the last accepted one: with the last at
        // 5000 ms, a call at 5600 returns and one at 6000 goes through. A clock reading at or
        // below the stored time is also accepted.
        if(mGotoDvrTime < curTime && curTime < mGotoDvrTime + 1000)
            return;
        mGotoDvrTime = curTime;
        
        mDvrConnectSite = site;
        mConnectPlayTime = playTime;
        Intent i = new Intent(mContext, DvrViewActivity.class);
        if(flags != 0)
            i.setFlags(flags);
        // Needs setContext to have run first, since mContext is used here.
        mContext.startActivity(i);
    }

    public void gotoDvrSite(DvrSite site, Date playTime)
    {
        gotoDvrSite(site, playTime, 0);
    }

    /**
     * Uses the same mGotoDvrTime as gotoDvrSite, so a monitor request within a second of a viewer
     * request is also dropped.
     */
    public void gotoDvrMonitorSite(DvrSite site)
    {
        long curTime = new Date().getTime(); // 버튼 연속 터치 방지
        if(mGotoDvrTime < curTime && curTime < mGotoDvrTime + 1000)
            return;
        mGotoDvrTime = curTime;

        mDvrConnectSite = site;
        mConnectPlayTime = null;
        Intent i = new Intent(mContext, DvrMonitorActivity.class);
        mContext.startActivity(i);
    }

    public static AlertDialog.Builder makeAlert(Context context) {
        // Wraps the caller's context in the Holo light dialog theme, so dialogs from this builder
        // look the same whatever the activity's theme.
        ContextThemeWrapper alertTheme = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
        return new AlertDialog.Builder(alertTheme);
    }

    /**
     * Returns true only on API 23 or later when the permission is denied and a request was just
     * sent; the answer arrives later with nReqCode. It returns false when the permission is
     * granted, on older APIs, or when an exception was swallowed.
     */
    public static boolean appCheckPermissionWithCode(Activity activity, String permission, int nReqCode) {
        try {
            if(Build.VERSION.SDK_INT >= 23 && activity.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                activity.requestPermissions(new String[]{permission}, nReqCode);
                return true;
            }
        } catch(Exception e) {}
        return false;
    }

    public static boolean appCheckPermission(Activity activity, String permission) {
        return appCheckPermissionWithCode(activity, permission, 1000);
    }

    /**
     * Reuses a cached UID and password when both exist and the UID fits the current server.
     * Otherwise it asks Rfnet for a new pair and caches it only if both parts are non-empty. It
     * initializes P2P only with a complete pair and does nothing when no P2P server is set.
     */
    void netp2p_start(int Package) {
        if(mP2PServer != null && mP2PServer.length() > 0) {
            //P2P INIT
            String p2p_uid = "", p2p_pass = "", key;
            SharedPreferences sh = mContext.getSharedPreferences("p2p_shore", 0);
            p2p_uid = sh.getString(P2P_UID, "");
            p2p_pass = sh.getString(P2P_PW, "");
            if(p2p_uid.length() > 0) {
                Dlog.d("bcwtest", "P2P UID = " + p2p_uid);
                // A cached UID whose text does not contain mP2PServer is dropped, so changing
                // servers forces a new pair.
                if(p2p_uid.indexOf(mP2PServer) < 0) {
                    Dlog.d("bcwtest", "P2P UID reset");
                    p2p_uid = "";
                }
            }
            if(p2p_uid.length() == 0 || p2p_pass.length() == 0) {
                // The suffix is the current time in seconds followed by the package id; for
                // example, 1000 s and package 5 give "10005".
                key = String.valueOf(new Date().getTime()/1000) + String.valueOf(mPackage);
                Rfnet.NtilP2pUid mNtilP2pUid = new Rfnet.NtilP2pUid();
                mNtilP2pUid.p2p_server = mP2PServer;
                mNtilP2pUid.p2p_suffix = key;
                Rfnet.getInstance().ntilp2pGetUidPw(mNtilP2pUid);
                p2p_uid = mNtilP2pUid.str_uid;
                p2p_pass = mNtilP2pUid.str_pass;
                // commit writes synchronously; on a failed request both strings are emptied so the
                // initialize block below is skipped.
                if(p2p_uid != null && p2p_pass != null && p2p_uid.length() > 0 && p2p_pass.length() > 0) {
                    SharedPreferences.Editor editor = sh.edit();
                    editor.putString(P2P_UID, p2p_uid);
                    editor.putString(P2P_PW, p2p_pass);
                    editor.commit();
                } else {
                    p2p_uid = "";
                    p2p_pass = "";
                }
            }
            if(p2p_uid != null && p2p_pass != null && p2p_uid.length() > 0 && p2p_pass.length() > 0) {
                Dlog.d("bcwtest", String.format("My uid = %s, server = %s", p2p_uid, mP2PServer));
                Rfnet.NtilP2pInit mNtilP2pInit = new Rfnet.NtilP2pInit();
                mNtilP2pInit.p2p_max = 5;
                mNtilP2pInit.p2p_server = mP2PServer;
                mNtilP2pInit.p2p_uid = p2p_uid;
                mNtilP2pInit.p2p_pw = p2p_pass;
                Rfnet.getInstance().ntilp2pInitialize(mNtilP2pInit, 0);
            }
        }
    }

    /**
     * Fields set by an earlier call are not reset here, so a flag such as mEnableOSS that one id
     * turned on stays on after another id is applied. Ids above 100 that no case matches keep the
     * default servers and the previous mRinfraOtp.
     */
    public static void packageSetFlag(int nPackage) {
        if(RappManager.mPackage == nPackage)
            return;
        RappManager.mPackage = nPackage;
        if(mPackage > 100) {
            mUseRinfra = true;
            mRinfraServer = "main.service.example";
            mP2PServer = "p2p.service.example";
            // Each case overrides the default server and sets this package's OTP bits, and some
            // also turn on OSS or set a call number.
            switch(mPackage) {
                case PACKAGE_NETUS:
                    mRinfraOtp = OTP_BITSET_FIREBASE;
                    mRinfraServer = "tenant01.service.example"; break;
                case PACKAGE_NETUSDEMO:
                    mRinfraOtp = OTP_BITSET_FIREBASE;
                    mRinfraServer = "tenant06.service.example"; break;
                case PACKAGE_NETUSDEV:
                    mRinfraOtp = OTP_BITSET_FIREBASE;
                    mRinfraServer = "tenant07.service.example"; break;
                case PACKAGE_SCCTV:
                    mRinfraOtp = OTP_BITSET_FIREBASE;
                    mRinfraServer = "tenant13.service.example"; break;
                case PACKAGE_CMNOBH:
                    mRinfraOtp = OTP_BITSET_FIREBASE;
                    mRinfraServer = "tenant14.service.example"; break;
                case PACKAGE_CMSECU:
                    mRinfraOtp = OTP_BITSET_FIREBASE;
                    mRinfraServer = "tenant15.service.example"; break;
                case PACKAGE_EVENTSPIDER:
                    mRinfraOtp = OTP_BITSET_FIREBASE;
                    mRinfraServer = "tenant12.service.example";
                    mRinfraAsCallNum="0000000002";
                    break;
                case PACKAGE_AURATEC3:
                    mEnableOSS = true;
                    mRinfraOtp = OTP_BITSET_FIND_PW;
                    mRinfraServer = "tenant03.example"; break;
                case PACKAGE_ACATCH2:
                    mEnableOSS = true;
                    mRinfraOtp = OTP_BITSET_FIND_PW;
                    mRinfraServer = "tenant04.service.example"; break;
                case PACKAGE_KPSKT:
                    mRinfraOtp = OTP_BITSET_LOGIN | OTP_BITSET_FIND_PW;
                    mRinfraAsCallNum = "0000000001";
                    mRinfraServer = "tenant02.example"; break;
                case PACKAGE_KPSCCTV:
                    mRinfraOtp = OTP_BITSET_FIREBASE;
                    mRinfraServer = "tenant05.example"; break;
                case PACKAGE_ATVIEW:
                    mEnableOSS = true;
                    mRinfraOtp = OTP_BITSET_FIND_PW;
                    mRinfraServer = "tenant08.service.example"; break;
                case PACKAGE_SAFEALLPRO:
                    mRinfraOtp = OTP_BITSET_FIND_PW;
                    mRinfraServer = "tenant09.service.example"; break;
                case PACKAGE_BLUEVISION:
                    mEnableOSS = true;
                    mRinfraOtp = OTP_BITSET_FIND_PW;
                    mRinfraServer = "tenant10.service.example"; break;
                case PACKAGE_BNS:
                    mEnableOSS = true;
                    mRinfraOtp = OTP_BITSET_FIND_PW;
                    mRinfraServer = "tenant11.service.example"; break;
                case PACKAGE_HCN:
                    mEnableOSS = true;
                    mRinfraOtp = OTP_BITSET_FIND_PW;
                    mRinfraServer = "tenant16.service.example"; break;
            }
        } else {
            // Ids at or below 100 leave mUseRinfra, mRinfraServer and mRinfraOtp as they are.
            mP2PServer = "p2p.service.example";
            mPushServer = "push.service.example";
        }
    }

    /**
     * Each save method updates the in-memory field and commits synchronously under the same key
     * that loadPreferences reads.
     */
    public void savePrefCamTitle(Context context, boolean val) {
        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor mSharedPrefEditor = mSharedPref.edit();
        mPrefCamTitle = val;
        mSharedPrefEditor.putBoolean("cam_title", val);
        mSharedPrefEditor.commit();
    }

    public void savePrefDisIcon(Context context, boolean val) {
        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor mSharedPrefEditor = mSharedPref.edit();
        mPrefDisIcon = val;
        mSharedPrefEditor.putBoolean("status_icon", val);
        mSharedPrefEditor.commit();
    }

    public void savePrefDisTime(Context context, boolean val) {
        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor mSharedPrefEditor = mSharedPref.edit();
        mPrefDisTime = val;
        mSharedPrefEditor.putBoolean("display_time", val);
        mSharedPrefEditor.commit();
    }

    public void savePrefDisBps(Context context, boolean val) {
        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor mSharedPrefEditor = mSharedPref.edit();
        mPrefDisBps = val;
        mSharedPrefEditor.putBoolean("display_bps", val);
        mSharedPrefEditor.commit();
    }

    /**
     * The defaults match the field initializers. The "passwd_enalbe" key must be spelled the same
     * as wherever the value is written.
     */
    public void loadPreferences(Context context) {
        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        mPrefCamTitle = mSharedPref.getBoolean("cam_title", true);
        mPrefDisIcon = mSharedPref.getBoolean("status_icon", true);
        mPrefDisTime = mSharedPref.getBoolean("display_time", true);
        mPrefDisBps = mSharedPref.getBoolean("display_bps", false);
        mPrefPasswdEnable = mSharedPref.getBoolean("passwd_enalbe", false);
        mPrefPasswdChange = mSharedPref.getString("passwd_change", "!!!!");
    }

    /**
     * Preferences are loaded before the package flags are applied; neither step needs the context
     * set by setContext.
     */
    public void setPackage(int nId, Context context) {
        loadPreferences(context);
        Dlog.d("bcwtest", "setPackage mPackage = " + nId);
        packageSetFlag(nId);
    }

    /**
     * activityStart turns -1 into 0 and then counts it, so the activity shown right after a
     * correct passcode does not prompt again.
     */
    public static void passwdSuccess() {
        RappManager.mPasswdCount = -1;
    }

    /**
     * A pending intro intent takes priority: it is started, this activity finishes, and the intent
     * is cleared so this happens once. Otherwise the passcode screen opens only when the counter
     * is 0, the passcode is enabled and bNoPassword is false. The counter is then incremented, and
     * true means PasswdActivity was launched.
     */
    public static boolean activityStart(final Activity activity, boolean bNoPassword) {
        //intro_activity 가 실행중인 경우 새로이 생성된 Activity는 무시한다
        if(getInstance().mIntroIntent != null) {
            Intent intent = getInstance().mIntroIntent;
            getInstance().mIntroIntent = null;
            activity.startActivity(intent);
            activity.finish();
            return false;
        }
        boolean result = false;

        if(RappManager.mPasswdCount == 0 && !bNoPassword && getInstance().mPrefPasswdEnable) {
            activity.startActivity(new Intent(activity, PasswdActivity.class));
            result = true;
        }
        if(RappManager.mPasswdCount == -1)
            RappManager.mPasswdCount = 0;
        RappManager.mPasswdCount++;
        return result;
    }
    
    /**
     * Always returns 0.
     */
    public static int activityStop(Activity activity) {
        RappManager.mPasswdCount--;
        return 0;
    }

    /**
     * Decrypts buf[pos, pos+cnt) in place with AES/CFB and no padding, so any length works. Each
     * call starts again from the static IV, so the matching encrypt call must also have covered
     * exactly this span from its start. On an exception it logs and leaves buf unchanged, because
     * the copy back comes after doFinal.
     */
    public static void cipherCFBDec(byte[] buf, int pos, int cnt) {
        try {
            SecretKeySpec key = new SecretKeySpec(RappManager.AES_KEY, "AES");
            Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(AES_IV));
            byte[] data = new byte[cnt];
            System.arraycopy(buf, pos, data, 0, cnt);
            data = cipher.doFinal(data);
            System.arraycopy(data, 0, buf, pos, cnt);
        } catch (Exception e) {
            Dlog.d("bcwtest", "cipherCFBDec ERROR = " + e.toString());
        }
    }
    
    /**
     * Encrypts in place; it mirrors cipherCFBDec under the same key and IV rules.
     */
    public static void cipherCFBEnc(byte[] buf, int pos, int cnt) {
        try {
            SecretKeySpec key = new SecretKeySpec(RappManager.AES_KEY, "AES");
            Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(AES_IV));
            byte[] data = new byte[cnt];
            System.arraycopy(buf, pos, data, 0, cnt);
            data = cipher.doFinal(data);
            System.arraycopy(data, 0, buf, pos, cnt);
        } catch (Exception e) {
            Dlog.d("bcwtest", "cipherCFBEnc ERROR = " + e.toString());
        }
    }

    /**
     * Each byte becomes its high and low nibble in lowercase hex, so 0x0A gives "0a" and a 32-byte
     * digest gives 64 characters. If hashing failed, the input is returned unchanged.
     */
    public static String sha256String(String base) {
        byte[] h = sha256(base);
        if(h != null) {
            String hexString = "";
            for (byte b : h) {
                String hex = Integer.toString((b & 0xf0) >> 4, 16);
                hex += Integer.toString(b & 0x0f, 16);
                hexString += hex;
            }
            return hexString;
        } else
            return base;
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns null only if SHA-256
     * is unavailable.
     */
    public static byte[] sha256(String base) {
        try{
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(base.getBytes());
            return digest.digest();
        } catch(NoSuchAlgorithmException ex){
        }
        return null;
    }
    
    /**
     * CTR counterpart of the CFB helpers, with the same in-place, static-IV and log-on-error
     * behaviour; in CTR mode decryption and encryption apply the same keystream XOR.
     */
    public static void cipherStringDec(byte[] buf, int pos, int cnt) {
        try {
            SecretKeySpec key = new SecretKeySpec(RappManager.AES_KEY, "AES");
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(AES_IV));
            byte[] data = new byte[cnt];
            System.arraycopy(buf, pos, data, 0, cnt);
            data = cipher.doFinal(data);
            System.arraycopy(data, 0, buf, pos, cnt);
        } catch (Exception e) {
            Dlog.d("bcwtest", "cipherJson1Dec ERROR = " + e.toString());
        }
    }
    
    public static void cipherStringEnc(byte[] buf, int pos, int cnt) {
        try {
            SecretKeySpec key = new SecretKeySpec(RappManager.AES_KEY, "AES");
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(AES_IV));
            byte[] data = new byte[cnt];
            System.arraycopy(buf, pos, data, 0, cnt);
            data = cipher.doFinal(data);
            System.arraycopy(data, 0, buf, pos, cnt);
        } catch (Exception e) {
            Dlog.d("bcwtest", "cipherJson1Enc ERROR = " + e.toString());
        }
    }

    public static int getSiteType(String host) {
	    if(host.endsWith(".p2p"))
	        return SITE_TYPE_P2P;
        Pattern pattern = Pattern.compile("[a-zA-Z]");
        Matcher matcher = pattern.matcher(host);
        if(matcher.find())
            return SITE_TYPE_DOMAIN;
        return SITE_TYPE_IP;
    }

    /**
     * Formats today's date in the configuration locale's LONG style and returns where the given
     * field begins in that text, which resetTimeLocale compares.
     */
    public int timeLocalePosition(int field) {
        DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, mContext.getResources().getConfiguration().locale);
        Date today = new Date();
        FieldPosition pos = new FieldPosition(field);
        df.format(today, new StringBuffer(), pos);
        return pos.getBeginIndex();
    }

    /**
     * Acts only while mContext is null, so later calls keep the first context. Both steps need the
     * context, and netp2p_start also needs the package set beforehand.
     */
    public void setContext(Context context) {
        if(mContext == null) {
            mContext = context;
            resetTimeLocale();
            netp2p_start(mPackage);
        }
    }

	/**
	 * A LONG format shaped like "Month D, YYYY" has the month first and gives M_D_Y. Day first
	 * gives D_M_Y, and every other order falls to Y_M_D.
	 */
	public void resetTimeLocale()
	{
	    int posY = timeLocalePosition(DateFormat.YEAR_FIELD);
	    int posM = timeLocalePosition(DateFormat.MONTH_FIELD);
	    int posD = timeLocalePosition(DateFormat.DATE_FIELD);
        if (posD < posM && posD < posY)
            mTimeLocale = TIME_LOCALE_D_M_Y;
        else if (posM < posD && posM < posY)
            mTimeLocale = TIME_LOCALE_M_D_Y;
        else
            mTimeLocale = TIME_LOCALE_Y_M_D;
	}

	/**
	 * The write happens before play(), so the track has data queued when playback starts. Locking
	 * the track orders this against audioClearBuf.
	 */
	public void audioOutput(byte[] data) {
		synchronized (m_AudioTrack) {
			m_AudioTrack.write(data, 0, data.length);
			if(!mIsStartAudio) {
				mIsStartAudio = true;
				m_AudioTrack.play();
			}
		}
	}

	/**
	 * Stops playback and clears the flag, so the next audioOutput call restarts with play().
	 */
	void audioClearBuf() {
		synchronized (m_AudioTrack) {
			if(mIsStartAudio) {
				m_AudioTrack.stop();
				mIsStartAudio = false;
			}
		}
	}
    protected AudioRecord mAudioRecord;
    protected short[] mAudioBuf;
    public volatile Thread mTwoWayAudioThread;
    /**
     * The recorder is made once at 8000 Hz mono 16-bit. getMinBufferSize counts bytes, and the
     * short buffer uses that count as a sample count. A worker thread and recording start only
     * when no worker field is set.
     */
    void aencInit() {
        if(mAudioRecord == null) {
            int nBufSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, nBufSize);
            mAudioBuf = new short[nBufSize];
        }
        if(mTwoWayAudioThread == null) {
            mTwoWayAudioThread = new Thread(mTwoWayAudioRun);
            mTwoWayAudioThread.start();
            mAudioRecord.startRecording();
        }
    }

    /**
     * Reads PCM from the microphone, encodes each sample to one μ-law byte and sends 640-byte
     * packets, which is 80 ms at 8000 samples per second.
     */
    public Runnable mTwoWayAudioRun = new Runnable() {
        // A 0x84 bias is added to the magnitude, the segment is found in seg_end, four mantissa
        // bits are taken and the code is XOR-ed with the mask. Sample 0 gives 132, segment 0,
        // mantissa (132>>3)&0xF = 0, and 0 ^ 0xFF = 0xFF. Sample -32768 gives 32900, which is over
        // 0x7FFF, so it returns 0x7F ^ 0x7F = 0x00.
        byte linear2ulaw(int pcm_val)	/* 2's complement (16-bit range) */
        {
            int mask;
            int seg;
            short[] seg_end = {0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF, 0x3FFF, 0x7FFF};
            int uval;

            /* Get the sign and the magnitude of the value. */
            if (pcm_val < 0) {
                pcm_val = 0x84 - pcm_val;
                mask = 0x7F;
            } else {
                pcm_val += 0x84;
                mask = 0xFF;
            }

            /* Convert the scaled magnitude to segment number. */
            seg = search(pcm_val, seg_end, 8);

            /*
             * Combine the sign, segment, quantization bits;
             * and complement the code word.
             */
            if (seg >= 8)		/* out of range, return maximum value. */
                return (byte) (0x7F ^ mask);
            else {
                uval = (byte) ((seg << 4) | ((pcm_val >> (seg + 3)) & 0xF));

                return (byte) (uval ^ mask);
            }
        }

        // Returns the first index whose entry is at least val, or size when val exceeds every
        // entry.
        int search(int val, short[] table, int size) {
            int i;

            for (i = 0; i < size; i++) {
                if (val <= table[i])
                    return (i);
            }
            return (size);
        }

        @Override
        public void run() {
            // j carries over between reads, so one packet can hold samples from two reads.
            byte[] buf = new byte[640];
            int i, j=0, n;
            DvrManager manager = DvrManager.getInstance();
            // Runs until aencClearQueue or aencInit changes the volatile worker field or the DVR
            // handle goes negative; a read already in progress finishes first.
            while(mTwoWayAudioThread == Thread.currentThread() && manager.getDvrHandle() >= 0) {
                n = mAudioRecord.read(mAudioBuf, 0, mAudioBuf.length);
                for(i = 0; i < n; i++) {
                    buf[j] = linear2ulaw(mAudioBuf[i]);
                    j++;
                    if(j >= 640) {
                        manager.sendTwoWayAudioData(buf);
                        j = 0;
                    }
                }
            }
            // When another worker has taken over, this one leaves the field and the recorder to
            // it.
            if (mTwoWayAudioThread != null && mTwoWayAudioThread != Thread.currentThread()) return; // a new worker records
            mTwoWayAudioThread = null;
            mAudioRecord.stop();
        }
    };

    /**
     * Only signals the worker; the worker stops the recorder itself when its loop ends.
     */
    void aencClearQueue() {
        mTwoWayAudioThread = null;
    }

	/**
	 * Static bitmap caches, each decoded once from resources. An OutOfMemoryError requests a GC
	 * and returns null, which leaves the cache empty so the next call tries again.
	 */
	private static Bitmap mBitmapNovideo;
	private static Bitmap getBitmap(Context context, int res) {
		try {
		    return BitmapFactory.decodeResource(context.getResources(), res);
		} catch(OutOfMemoryError e) {
			System.gc();
		}
		return null;
	}
	public static Bitmap getBitmapNovideo(Context context) {
		if(mBitmapNovideo == null)
			mBitmapNovideo = getBitmap(context, R.drawable.no_video);
		return mBitmapNovideo;
	}
	private static Bitmap mBitmapPtz;
	public static Bitmap getBitmapPtz(Context context) {
		if(mBitmapPtz == null)
			mBitmapPtz = getBitmap(context, R.drawable.ptz);
		return mBitmapPtz;
	}
	private static Bitmap mBitmapSensor;
	public static Bitmap getBitmapSensor(Context context) {
		if(mBitmapSensor == null)
			mBitmapSensor = getBitmap(context, R.drawable.record_sensor);
		return mBitmapSensor;
	}
	private static Bitmap mBitmapMotion;
	public static Bitmap getBitmapMotion(Context context) {
		if(mBitmapMotion == null)
			mBitmapMotion = getBitmap(context, R.drawable.record_motion);
		return mBitmapMotion;
	}
	private static Bitmap mBitmapSound;
	public static Bitmap getBitmapSound(Context context) {
		if(mBitmapSound == null)
			mBitmapSound = getBitmap(context, R.drawable.record_audio);
		return mBitmapSound;
	}
	private static Bitmap mBitmapPcd;
	public static Bitmap getBitmapPcd(Context context) {
		if(mBitmapPcd == null)
			mBitmapPcd = getBitmap(context, R.drawable.record_pcd);
		return mBitmapPcd;
	}
	private static Bitmap mBitmapText;
	public static Bitmap getBitmapText(Context context) {
		if(mBitmapText == null)
			mBitmapText = getBitmap(context, R.drawable.record_text);
		return mBitmapText;
	}
	private static Bitmap mBitmapRec;
	public static Bitmap getBitmapRec(Context context) {
		if(mBitmapRec == null)
			mBitmapRec = getBitmap(context, R.drawable.rec);
		return mBitmapRec;
	}
	private static Bitmap mBitmapSpeaker;
	public static Bitmap getBitmapSpeaker(Context context) {
		if(mBitmapSpeaker == null)
			mBitmapSpeaker = getBitmap(context, R.drawable.audio_on);
		return mBitmapSpeaker;
	}

    /**
     * The intent is consumed, cleared and started by the next activityStart call.
     */
    public void setIntroIntent(Intent introIntent) { mIntroIntent = introIntent; }
}
