/*
 * Runs the login screen. It fills the fields from the saved remember state, sends the entered ID
 * and password through the shared RInfraCommon singleton, and handles the reply in mLoginCallback.
 * When the OTP login bit is set and a successful reply comes for a user-level account whose ID has
 * not passed OTP, control goes to RInfraOtp, and onActivityResult resumes once that activity
 * returns RESULT_OK. Both paths end in loginProc, which checks the reply, stores the login and
 * remember data and requests push sync. Other buttons open signup, password recovery or the phone
 * dialer.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ObviMex.Dlog;
import com.ObviMex.R;
import com.ObviMex.RappManager;

import java.nio.ByteBuffer;

public class RInfraLogin extends Activity implements View.OnClickListener {
    private RInfraCommon mRInfraCommon;
    /**
     * Links the OTP activity started from mLoginCallback to the matching case in onActivityResult.
     */
    private final int REQUESTCODE_OTP_ACTIVITY = 2001;
    private EditText mUserId;
    private EditText mPassWd;
    private CheckBox mRememberId;
    private Button mLogin;
    private ProgressDialog mProgressDialog = null;
    public RInfraAlert mAlert = new RInfraAlert(this);
    /**
     * Holds the last login reply so loginProc can still use it after the OTP activity returns.
     */
    private RInfraCommon.RspLogin mRspLogin;

    @Override
    public void onClick(View v) {
        // Clicking the checkbox does nothing by itself; its state is read only when login is
        // pressed.
        if(v.getId() == R.id.remember_id) {

        } else if(v.getId() == R.id.login) {
            // An empty ID or password ends the click silently, with no request and no message.
            if (mUserId.getText().toString().length() == 0)
                return;

            if (mPassWd.getText().toString().length() == 0)
                return;

            // Saves the remember flag and ID with an empty password before sending; the password
            // is stored only after loginProc accepts the reply.
            mRInfraCommon.setLoginRemember(mRememberId.isChecked(), mUserId.getText().toString(), "");
            int ret = mRInfraCommon.requestLogin(mUserId.getText().toString(), mPassWd.getText().toString(), mLoginCallback);
            // The waiting dialog appears only when requestLogin returns 0, and mLoginCallback
            // dismisses it when the reply arrives.
            if(ret == 0) {
                mProgressDialog = ProgressDialog.show(this, null, getString(R.string.rinfra_progress_login), true, false);
            }
        } else if (v.getId() == R.id.signup) {
            Intent intent = new Intent(this, RInfraSignup.class);
            // Brings an existing RInfraSignup instance to the top, clearing activities above it,
            // instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

        } else if (v.getId() == R.id.servicecenter) {
            // startActivity throws if no app handles ACTION_DIAL; the exception is logged and the
            // screen stays as it is.
            try {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + RappManager.mRinfraAsCallNum));
                startActivity(intent);
            } catch (Exception e) {
                Dlog.d("bcwtest", "Intent.ACTION_DIAL - " + e);
            }
        } else if (v.getId() == R.id.findpw) {
            // The Firebase bit takes priority. For example, if only OTP_BITSET_FIND_PW is set, the
            // test gives 0 and RInfraFindPw opens; the button is visible only when one of the two
            // bits is set.
            if((RappManager.mRinfraOtp & RappManager.OTP_BITSET_FIREBASE) != 0) {// Firebase
                Intent intent = new Intent(this,RInfraFirebaseFindPw.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this,RInfraFindPw.class);
                startActivity(intent);
            }
        } else if (v.getId() == R.id.contactus) {
            try {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // Dials a fixed number rather than the configured RappManager.mRinfraAsCallNum.
                intent.setData(Uri.parse("tel:15550123"));
                startActivity(intent);
            } catch (Exception e) {
                Dlog.d("bcwtest", "Intent.ACTION_DIAL - " + e);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rinfra_login);

        mRInfraCommon = RInfraCommon.getInstance();

        mUserId = (EditText) findViewById(R.id.user_id);
        mPassWd = (EditText) findViewById(R.id.password);
        mRememberId = (CheckBox) findViewById(R.id.remember_id);
        mLogin = (Button) findViewById(R.id.login);

        // Restores the remember state. The password set from this screen is empty unless a
        // previous login passed loginProc.
        RInfraCommon.LoginRemember remember = mRInfraCommon.getLoginRemember();
        mRememberId.setChecked(remember.isCheck);
        mUserId.setText(remember.userID);
        mPassWd.setText(remember.userPW);

        mRememberId.setOnClickListener(this);
        mLogin.setOnClickListener(this);

        Button signup = (Button) findViewById(R.id.signup);
        signup.setOnClickListener(this);

        Button servicecenter = (Button) findViewById(R.id.servicecenter);
        // Hidden by default and shown only when a call number is configured, so the click handler
        // never sees a null or empty number.
        servicecenter.setVisibility(View.GONE);
        if(RappManager.mRinfraAsCallNum != null && RappManager.mRinfraAsCallNum.length() > 0) {
            servicecenter.setVisibility(View.VISIBLE);
            servicecenter.setOnClickListener(this);
        }

        Button findpw = (Button) findViewById(R.id.findpw);
        findpw.setVisibility(View.GONE);
        // Visible when either the find-password bit or the Firebase bit is set.
        if((RappManager.mRinfraOtp & (RappManager.OTP_BITSET_FIND_PW | RappManager.OTP_BITSET_FIREBASE)) != 0) {
            findpw.setVisibility(View.VISIBLE);
            findpw.setOnClickListener(this);
        }

        Button contactus = (Button) findViewById(R.id.contactus);
        contactus.setVisibility(View.GONE);
        if(RappManager.mPackage == RappManager.PACKAGE_KPSKT) {
            contactus.setVisibility(View.VISIBLE);
            contactus.setOnClickListener(this);
        }
    }

    /**
     * Reads exactly len bytes from the buffer's current position, which also advances the
     * position, and decodes them with the platform default charset. It throws
     * BufferUnderflowException if fewer than len bytes remain.
     */
    public String bb2String(ByteBuffer bb, int len) {
        byte[] b = new byte[len];
        bb.get(b);
        return new String(b);
    }


    private Handler.Callback mLoginCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            mProgressDialog.dismiss();
            mRspLogin = (RInfraCommon.RspLogin) msg.obj;

            // OTP is considered only when the login bit is set, the result is 0 and returnValue is
            // "success". Any other reply goes straight to loginProc, which reports the error.
            if(((RappManager.mRinfraOtp & RappManager.OTP_BITSET_LOGIN) != 0) && mRspLogin.result == 0 && mRspLogin.returnValue.equals("success")) {
                // Only user-level accounts whose ID checkOtpUser does not report go through OTP;
                // all other accounts finish the login at once.
                if (mRInfraCommon.isUser(mRspLogin.user_level) && !mRInfraCommon.checkOtpUser(mUserId.getText().toString())) {
                    Intent intent = new Intent(RInfraLogin.this, RInfraOtp.class);
                    intent.putExtra("OTP_USER", mUserId.getText().toString());
                    RInfraLogin.this.startActivityForResult(intent, REQUESTCODE_OTP_ACTIVITY);
                    // The hold animation on both sides keeps the login screen in place while the
                    // OTP screen opens.
                    overridePendingTransition(R.anim.hold, R.anim.hold);
                } else {
                    loginProc();
                }
            } else {
                loginProc();
            }
            // Returning false also lets the Handler's own handleMessage run.
            return false;
        }
    };


    void loginProc() {
        // loginCheckResult returns null when the reply is accepted, and otherwise the message to
        // show.
        String error = mRInfraCommon.loginCheckResult(RInfraLogin.this, mRspLogin);
        if (null != error) {
            mAlert.warningAlert(error);
        } else {
            mRInfraCommon.setLoginData(mUserId.getText().toString(), mPassWd.getText().toString(), mRspLogin);
            // Only now is the password saved along with the remember flag.
            mRInfraCommon.setLoginRemember(mRememberId.isChecked(), mUserId.getText().toString(), mPassWd.getText().toString());
            mRInfraCommon.requestSyncPush(RInfraLogin.this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed OTP leaves the user on the login screen and skips loginProc.
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            case REQUESTCODE_OTP_ACTIVITY :
                // Records the ID as having passed OTP, then finishes the login with the reply kept
                // in mRspLogin.
                mRInfraCommon.saveOtpUser(mUserId.getText().toString());
                loginProc();
                break;
        }
    }
}
