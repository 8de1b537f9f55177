/*
 * Decides where the app goes at launch, doing all its work in the constructor from the given
 * activity's Intent. Unless the app was launched from history, it checks in order for a viewer
 * request with complete credentials, a push-list request, a direct device link and a share-key
 * link, and each of these returns early. Otherwise an existing session goes straight to the
 * post-login screen, remembered credentials trigger an auto-login after one second, and anything
 * else opens the login screen after two seconds. Server replies arrive through Handler.Callback
 * objects, and a rejected login falls back to the login screen once the user presses OK.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.site.DvrSite;

public class RInfraIntro {
    /**
     * Message codes dispatched by the delayed-start handler below.
     */
    private final static int MESSAGE_TO_FIRST = 0;
    private final static int MESSAGE_TO_LOGIN = 1;


    private Activity mIntroActivity;
    private RInfraCommon mRInfraCommon;
    private RInfraAlert mAlert;

    public RInfraIntro(Activity activity) {
        Intent checkIntent = activity.getIntent();

        mAlert = new RInfraAlert(activity);
        mRInfraCommon = RInfraCommon.getInstance();
        mIntroActivity = activity;

        // An Intent replayed from the recent-apps list skips all link handling and takes the
        // default path at the end.
        if ((checkIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            Uri uri = checkIntent.getData();

            if (checkIntent.getBooleanExtra("goviewer", false)) {
                GoViewer goviewer = new GoViewer();

                goviewer.userid = checkIntent.getStringExtra("user_id");
                goviewer.userpw = checkIntent.getStringExtra("user_pw");
                goviewer.deviceid = checkIntent.getStringExtra("device_id");

                Log.d("bcwtest", "mCallUserid 1 = " + goviewer.deviceid );

                // If any of the three values is missing or empty, there is no early return and
                // startup continues with the default path.
                if (goviewer.isAllExistData()) {
                    Log.d("bcwtest", "mCallUserid 2 = " + goviewer.deviceid );
                    // The current session is reused only when its ID equals the requested one;
                    // otherwise the supplied ID and password are used to log in.
                    if (mRInfraCommon.getLoginData() != null && mRInfraCommon.getLoginID().equals(goviewer.userid) == true) {
                        mRInfraCommon.gotoAfterLogin(mIntroActivity, mRInfraCommon.getUserLevel(), goviewer.deviceid);
                    } else
                        mRInfraCommon.requestLogin(goviewer.userid, goviewer.userpw, new LoginUserGoViewerCallback(goviewer));
                    return;
                }
            } else if (checkIntent.getBooleanExtra("goPushlist", false)) {
                if (mRInfraCommon.getLoginData() == null) {
                    RInfraCommon.LoginRemember loginRemember = mRInfraCommon.getLoginRemember();
                    // Auto-login needs the remember flag plus a non-empty stored ID and password;
                    // without them the login screen opens immediately.
                    if (loginRemember.isCheck == true && loginRemember.userID.length() > 0 && loginRemember.userPW.length() > 0) {
                        mRInfraCommon.requestLogin(loginRemember.userID, loginRemember.userPW, new LoginCallback(loginRemember, "goPushlist"));
                    } else
                        toFirstActivity();
                } else
                    mRInfraCommon.gotoAfterLogin(mIntroActivity, mRInfraCommon.getUserLevel(), "goPushlist");
                return;
            } else if (checkIntent.getBooleanExtra("godevice", false) == true || uri != null && uri.getHost() != null && uri.getHost().equals("godevice")) {
                DvrSite dvrSite = new DvrSite();

                dvrSite.m_strIP = checkIntent.getStringExtra("device_url");
                dvrSite.m_strName = dvrSite.m_strIP;
                // A missing device_port extra falls back to 50100.
                dvrSite.m_iPort = checkIntent.getIntExtra("device_port", 50100);
                dvrSite.m_strID = checkIntent.getStringExtra("device_id");

                // If both device_pw and device_hash are present, the hash wins, since it is
                // applied second and marks the password as SHA-256.
                if (checkIntent.getStringExtra("device_pw") != null) {
                    dvrSite.m_strPW = checkIntent.getStringExtra("device_pw");
                    dvrSite.m_sha256pw = false;
                }
                if (checkIntent.getStringExtra("device_hash") != null) {
                    dvrSite.m_strPW = checkIntent.getStringExtra("device_hash");
                    dvrSite.m_sha256pw = true;
                }

                String devicePolicy = checkIntent.getStringExtra("device_policy");
                String deviceMac = checkIntent.getStringExtra("device_mac");
                String cloudUserID = checkIntent.getStringExtra("cloud_userid");

                // The cloud fields are applied only when all three extras are present.
                if (devicePolicy != null && deviceMac != null && cloudUserID != null) {
                    dvrSite.setRinfraSite(devicePolicy, deviceMac, cloudUserID, RInfraCommon.guardPermission(devicePolicy));
                }

                RappManager.getInstance().setContext(mIntroActivity);
                // The flags start the device screen in a fresh task, and the intro activity is
                // then finished.
                RappManager.getInstance().gotoDvrSite(dvrSite, null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                mIntroActivity.finish();
                return;
            } else if (checkIntent.getBooleanExtra("sharedevice", false) == true || uri != null && uri.getHost() != null && uri.getHost().equals("sharedevice")) {
                // Whenever a data URI exists, the key comes from its share_key query parameter,
                // even if the match was made on the extra; without a URI it is read from the
                // share_key extra.
                String shareKey = uri != null ? uri.getQueryParameter("share_key") : checkIntent.getStringExtra("share_key");

                mRInfraCommon.requestVerifyShareKey(shareKey, mVerifyShareKeyCallback);
                return;
            }
        }

        if (mRInfraCommon.getLoginData() != null)
            mRInfraCommon.gotoAfterLogin(mIntroActivity, mRInfraCommon.getUserLevel(), null);
        else {
            RInfraCommon.LoginRemember loginRemember = mRInfraCommon.getLoginRemember();
            // Auto-login is delayed by 1000 ms, and the login screen by 2000 ms.
            if (loginRemember.isCheck == true && loginRemember.userID.length() > 0 && loginRemember.userPW.length() > 0)
                handler.sendMessageDelayed(Message.obtain(handler, MESSAGE_TO_LOGIN, loginRemember), 1000);
            else
                handler.sendEmptyMessageDelayed(MESSAGE_TO_FIRST, 2000);
        }
    }

    /**
     * Runs the delayed start-up steps: MESSAGE_TO_FIRST opens the login screen, and
     * MESSAGE_TO_LOGIN logs in with the LoginRemember carried in msg.obj.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_TO_FIRST:
                    toFirstActivity();
                    break;
                case MESSAGE_TO_LOGIN:
                    RInfraCommon.LoginRemember loginRemember = (RInfraCommon.LoginRemember) msg.obj;
                    mRInfraCommon.requestLogin(loginRemember.userID, loginRemember.userPW, new LoginCallback(loginRemember, null));
                    break;
            }
        }
    };

    /**
     * Opens the login screen as a new, cleared task and finishes the intro activity.
     */
    void toFirstActivity() {
        Intent firstIntent = new Intent(mIntroActivity, RInfraLogin.class);
        firstIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mIntroActivity.startActivity(firstIntent);
        mIntroActivity.finish();
    }

    /**
     * Any result other than "success" ends in an alert that exits; "invalidsharetime" and "fail"
     * share one message, and other values are shown verbatim.
     */
    private Handler.Callback mVerifyShareKeyCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            RInfraCommon.RspVerifyShareKey rspVerifyShareKey = (RInfraCommon.RspVerifyShareKey) msg.obj;

            if (rspVerifyShareKey.result != 0) {
                mAlert.noticeAlertWithExit(mIntroActivity.getString(R.string.rinfra_server_warning));
                return false;
            }

            if (rspVerifyShareKey.returnValue.equals("success") == true) {
                DvrSite dvrSite = rspVerifyShareKey.resdevice.toDvrSite();

                RappManager.getInstance().setContext(mIntroActivity);
                RappManager.getInstance().gotoDvrSite(dvrSite, null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mIntroActivity.finish();
            } else if (rspVerifyShareKey.returnValue.equals("invalidsharetime") || rspVerifyShareKey.returnValue.equals("fail"))
                mAlert.noticeAlertWithExit(mIntroActivity.getString(R.string.rinfra_share_fail));
            else
                mAlert.noticeAlertWithExit(mIntroActivity.getString(R.string.rinfra_known) + "\n" + rspVerifyShareKey.returnValue);

            return false;
        }
    };

    /**
     * Handles auto-login replies. mNextCode, which is null for a plain start and "goPushlist" for
     * the push flow, is passed to loginCheckResult. A null reason means the login was accepted,
     * and the ID and password are stored with the response.
     */
    class LoginCallback implements Handler.Callback {
        RInfraCommon.LoginRemember mLoginRemember;
        String                     mNextCode;

        public LoginCallback(RInfraCommon.LoginRemember loginRemember, String nextCode) {
            mLoginRemember = loginRemember;
            mNextCode = nextCode;
        }

        @Override
        public boolean handleMessage(Message msg) {
            RInfraCommon.RspLogin rspLogin = (RInfraCommon.RspLogin) msg.obj;

            if (rspLogin.result != 0) {
                mAlert.noticeAlertWithFinish(mIntroActivity.getString(R.string.rinfra_login_server_warning));
                return false;
            }

            String reason = mRInfraCommon.loginCheckResult(mIntroActivity, rspLogin, mNextCode);

            if (reason == null) {
                mRInfraCommon.setLoginData(mLoginRemember.userID, mLoginRemember.userPW, rspLogin);
            } else {
                // On rejection the stored password is replaced with an empty string while the ID
                // and flag are kept, so the next launch fails the non-empty check and does not
                // retry.
                mRInfraCommon.setLoginRemember(mLoginRemember.isCheck, mLoginRemember.userID, "");
                mAlert.warningAlertWithOk(reason, new OkClickListener());
            }

            return false;
        }
    }

    /**
     * After the rejection alert is acknowledged, the user is sent to the login screen.
     */
    class OkClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            toFirstActivity();
        }
    }

    /**
     * Holds the viewer-launch extras; isAllExistData is true only when all three are non-null and
     * non-empty.
     */
    class GoViewer {
        String userid;
        String userpw;
        String deviceid;

        public boolean isAllExistData() {
            if (userid == null || userid.length() == 0)
                return false;

            if (userpw == null || userpw.length() == 0)
                return false;

            if (deviceid == null || deviceid.length() == 0)
                return false;

            return true;
        }
    }

    /**
     * Like LoginCallback, but the device ID is passed as the next code, and the remembered
     * credentials are left unchanged on rejection.
     */
    class LoginUserGoViewerCallback implements Handler.Callback {
        GoViewer mGoViewer;

        public LoginUserGoViewerCallback(GoViewer goViewer) {
            mGoViewer = goViewer;
        }

        @Override
        public boolean handleMessage(Message msg) {
            RInfraCommon.RspLogin rspLogin = (RInfraCommon.RspLogin) msg.obj;

            if (rspLogin.result != 0) {
                mAlert.noticeAlertWithFinish(mIntroActivity.getString(R.string.rinfra_login_server_warning));
                return false;
            }
            String reason = mRInfraCommon.loginCheckResult(mIntroActivity, rspLogin, mGoViewer.deviceid);

            if (reason == null) {
                mRInfraCommon.setLoginData(mGoViewer.userid, mGoViewer.userpw, rspLogin);
            } else {
                mAlert.warningAlertWithOk(reason, new OkClickListener());
            }

            return false;
        }
    }
}
