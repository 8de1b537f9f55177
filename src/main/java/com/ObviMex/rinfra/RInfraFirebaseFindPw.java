/*
 * Runs a password-reset screen in three server-backed steps. First, the entered ID is looked up to
 * learn how the account was verified. Next, the user re-authenticates that way through the shared
 * Firebase listener, and the listener's result is sent back for verification. Finally, a new
 * password is set, using the verified response's user_pw as the current password. Each request
 * shows the shared progress dialog and answers through a Handler.Callback field, which dismisses
 * it and caches a "success" response in mGetUserAuth or mVerifyUserAuth for the later steps.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.ObviMex.R;

public class RInfraFirebaseFindPw extends Activity implements View.OnClickListener {
    /**
     * Request code handed to the Firebase listener when it starts the re-authentication screen.
     */
    private final int REQUESTCODE_FIREBASE_LOGIN = 2002;

    private RInfraCommon mRInfraCommon;
    /**
     * Shared by all three requests; it is created only when a request call returns 0, and each
     * callback dismisses it.
     */
    private ProgressDialog mProgressDialog = null;
    public RInfraAlert mAlert = new RInfraAlert(this);

    private EditText mEditId;
    private EditText mUserPassword;
    private EditText mPasswordConf;

    /**
     * Last successful lookup response; its user_id lets a repeated request for the same ID skip
     * the server call.
     */
    RInfraCommon.RspGetUserAuth  mGetUserAuth;
    /**
     * Set only when verification returns "success"; its user_pw is passed as the current password
     * when the new one is stored.
     */
    RInfraCommon.RspVerifyUserAuth mVerifyUserAuth;

    @Override
    public void onClick(View v) {
        // Lookup step: an empty ID stops here with a warning before any request is made.
        if (v.getId() == R.id.btn_request) {
            if (mEditId.getText().toString().length() == 0) {
                mAlert.warningAlert(getString(R.string.rinfra_all_input_warning));
                return;
            }

            // The keyboard is hidden before the progress dialog or auth prompt appears over the
            // form.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditId.getWindowToken(), 0);

            // Example: after a successful lookup for "abc", pressing again with "abc" still typed
            // jumps straight to the prompt, while editing it to "abd" sends a fresh lookup.
            if (mGetUserAuth == null || mEditId.getText().toString().equals(mGetUserAuth.user_id) == false) {
                // A return of 0 is taken to mean the request was queued, so the dialog appears
                // only when a callback will later dismiss it; other return values show nothing.
                if (mRInfraCommon.requestGetUserAuth(mEditId.getText().toString(), mGetUserAuthCallback) == 0) {
                    mProgressDialog = ProgressDialog.show(this, null, getString(R.string.rinfra_waiting), true, false);
                }
            } else
                afterGetUserAuth();
        } else if (v.getId() == R.id.btn_new_pw) {
            // The two entries must match before strength is checked, so a mismatch always gets the
            // mismatch warning first.
            if (mUserPassword.getText().toString().equals(mPasswordConf.getText().toString()) == false) {
                mAlert.warningAlert(getString(R.string.rinfra_pw_same_warning));
                return;
            }

            if (mRInfraCommon.isValidPW(mUserPassword.getText().toString()) == false) {
                mAlert.warningAlert(getString(R.string.rinfra_pw_warning) + "\n" + getString(R.string.rinfra_passwordcomment));
                return;
            }

            // Reachable only after verification succeeded, because the verify callback is where
            // this button gets its listener; the ID is read again from the field.
            if (mRInfraCommon.requestSetMyPw(mEditId.getText().toString(), mVerifyUserAuth.user_pw, mUserPassword.getText().toString(), mSetMyPwCallback) == 0) {
                mProgressDialog = ProgressDialog.show(this, null, getString(R.string.rinfra_waiting), true, false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rinfra_firebase_find_pw);
        mRInfraCommon = RInfraCommon.getInstance();

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The new-password button is not wired here; the verify callback attaches it once
        // verification succeeds.
        findViewById(R.id.btn_request).setOnClickListener(this);
        mEditId = findViewById(R.id.user_id);
        mUserPassword = findViewById(R.id.password);
        mPasswordConf = findViewById(R.id.passwd_confirm);
    }

    /**
     * Picks the prompt by the cached auth_type. The "google" type shows the stored email, "phone"
     * shows the stored phone number, and any other value reports failure. Confirming asks the
     * listener to start a login with the same auth_type, and nothing happens if no listener is
     * registered.
     */
    void afterGetUserAuth() {
        if (mGetUserAuth.auth_type.equals("google") == true) {
            mAlert.askAlert(getString(R.string.rinfra_auth_with_google), mGetUserAuth.user_email + "\n\n" + getString(R.string.rinfra_auth_ask),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mRInfraCommon.mFirebaseListener != null)
                                        mRInfraCommon.mFirebaseListener.onFirebaseLogin(RInfraFirebaseFindPw.this, REQUESTCODE_FIREBASE_LOGIN, mGetUserAuth.auth_type);
                                }
                            });
        } else if (mGetUserAuth.auth_type.equals("phone") == true) {
            mAlert.askAlert(getString(R.string.rinfra_auth_with_phone), mGetUserAuth.user_phone + "\n\n" + getString(R.string.rinfra_auth_ask),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mRInfraCommon.mFirebaseListener != null)
                                        mRInfraCommon.mFirebaseListener.onFirebaseLogin(RInfraFirebaseFindPw.this, REQUESTCODE_FIREBASE_LOGIN, mGetUserAuth.auth_type);
                                }
                            });
        } else
            mAlert.warningAlert(getString(R.string.rinfra_auth_user_fail));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The listener turns the activity result into an Intent carrying email, phone and uid
        // extras; a null return means no usable result, so nothing is sent.
        Intent resultData = mRInfraCommon.mFirebaseListener.onFirebaseResult(resultCode, data);
        if (resultData != null) {
            String email = resultData.getStringExtra("email");
            String phone = resultData.getStringExtra("phone");
            String uid = resultData.getStringExtra("uid");

            // Verification pairs the ID currently in the field with the auth_type from the earlier
            // lookup.
            if (mRInfraCommon.requestVerifyUserAuth(mEditId.getText().toString(), mGetUserAuth.auth_type, email, phone, uid, mVerifyUserAuthCallback) == 0) {
                mProgressDialog = ProgressDialog.show(this, null, getString(R.string.rinfra_waiting), true, false);
            }
        }
    }

    /**
     * A non-zero result means the request itself failed; otherwise returnValue "success" ends the
     * screen after a notice, and any other value is shown verbatim after a generic prefix.
     * Returning false lets the Handler's own handleMessage run as well.
     */
    private Handler.Callback mSetMyPwCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            mProgressDialog.dismiss();

            RInfraCommon.RspSetMyPw rspSetMyPw = (RInfraCommon.RspSetMyPw) msg.obj;

            if (rspSetMyPw.result != 0) {
                mAlert.warningAlert(getString(R.string.rinfra_server_warning));
                return false;
            }

            if (rspSetMyPw.returnValue.equals("success") == true) {
                mAlert.noticeAlertWithFinish(getString(R.string.rinfra_user_set_success));
            } else
                mAlert.warningAlert(getString(R.string.rinfra_known) + " : " + rspSetMyPw.returnValue);

            return false;
        }
    };

    /**
     * Only a "success" reply is cached and leads to the auth prompt; "noregist" gets its own
     * warning, and other values are shown verbatim.
     */
    private Handler.Callback mGetUserAuthCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            mProgressDialog.dismiss();

            RInfraCommon.RspGetUserAuth rspGetUserAuth = (RInfraCommon.RspGetUserAuth) msg.obj;

            if (rspGetUserAuth.result != 0) {
                mAlert.warningAlert(getString(R.string.rinfra_server_warning));
                return false;
            }

            if (rspGetUserAuth.returnValue.equals("success") == true) {
                mGetUserAuth = rspGetUserAuth;
                afterGetUserAuth();
            } else if (rspGetUserAuth.returnValue.equals("noregist") == true) {
                mAlert.warningAlert(getString(R.string.rinfra_otp_noregist));
            } else
                mAlert.warningAlert(getString(R.string.rinfra_known) + " : " + rspGetUserAuth.returnValue);

            return false;
        }
    };

    /**
     * On "success" the response is kept for the password step, and the password section is
     * revealed with its button wired to this activity's onClick.
     */
    private Handler.Callback mVerifyUserAuthCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            mProgressDialog.dismiss();

            RInfraCommon.RspVerifyUserAuth rspVerifyUserAuth = (RInfraCommon.RspVerifyUserAuth) msg.obj;

            if (rspVerifyUserAuth.result != 0) {
                mAlert.warningAlert(getString(R.string.rinfra_server_warning));
                return false;
            }

            if (rspVerifyUserAuth.returnValue.equals("success") == true) {
                mVerifyUserAuth = rspVerifyUserAuth;

                Log.d("bcwtest","~~~~~~~~~~~~~~~~~~~~~~~~~~ 1111 pw received");
                findViewById(R.id.ll_passowrd).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_new_pw).setOnClickListener(RInfraFirebaseFindPw.this);
            } else
                mAlert.warningAlert(getString(R.string.rinfra_known) + " : " + rspVerifyUserAuth.returnValue);

            return false;
        }
    };
}
