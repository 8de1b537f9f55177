/*
 * Runs the manager home screen after login. It shows the user name and offers two queries, the
 * subscriber list and the device list. Each query goes through RInfraCommon with a callback that
 * dismisses the waiting dialog. On a "success" reply, the callback stores the returned data in
 * RInfraCommon before opening the list activity that reads it. Logout and back both clear the
 * login data. Logout also blanks the remembered password, keeping the remember flag and ID, then
 * returns to RInfraLogin.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ObviMex.R;

public class RInfraManaMain extends Activity {
    private RInfraCommon mRInfraCommon;
    private ProgressDialog mProgressDialog = null;
    public RInfraAlert mAlert = new RInfraAlert(this);
    public EditText mEditID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rinfra_mana_main);

        mRInfraCommon = RInfraCommon.getInstance();

        // The layout's title stays as it is unless a non-empty user name is present.
        if(mRInfraCommon.getLoginData().user_name != null && mRInfraCommon.getLoginData().user_name.length() > 0) {
            TextView user_name = (TextView) findViewById(R.id.title);
            user_name.setText(mRInfraCommon.getLoginData().user_name);
        }

        Button button = (Button) findViewById(R.id.rinfra_search_subscriber);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The waiting dialog is shown only when the request is accepted (returns 0); the
                // callback dismisses it.
                int ret = mRInfraCommon.requestGetSubscriberList(mGetSubscriberListCallback);
                if(ret == 0) {
                    mProgressDialog = ProgressDialog.show(RInfraManaMain.this, null, getString(R.string.rinfra_waiting), true, false);
                }

            }
        });


        button = (Button) findViewById(R.id.rinfra_all_device);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int ret = mRInfraCommon.requestGetDeviceList(mGetDeviceListCallback);
                if(ret == 0) {
                    mProgressDialog = ProgressDialog.show(RInfraManaMain.this, null, getString(R.string.rinfra_waiting), true, false);
                }

            }
        });

        View logout = findViewById(R.id.logout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlert.askAlert(
                        getString(R.string.rinfra_logout),
                        getString(R.string.rinfra_ask_logout),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                RInfraCommon.LoginRemember remember = mRInfraCommon.getLoginRemember();
                                // Keeps the remember flag and ID but drops the password, so the
                                // login screen opens with an empty password field.
                                mRInfraCommon.setLoginRemember(remember.isCheck, remember.userID, "");
                                mRInfraCommon.setLoginData("", "", null);

                                Intent intent = new Intent(RInfraManaMain.this, RInfraLogin.class);
                                startActivity(intent);
                                // Finishing removes this screen, so back from the login screen
                                // does not return to it.
                                finish();
                            }
                        });
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Leaving by back also clears the session, just as logout does.
        mRInfraCommon.setLoginData("", "", null);
        super.onBackPressed();
    }

    private Handler.Callback mGetSubscriberListCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            mProgressDialog.dismiss();
            RInfraCommon.RspSubscriberList rsp = (RInfraCommon.RspSubscriberList) msg.obj;

            // A nonzero result gives a generic server warning; returnValue is checked only when
            // the result is 0.
            if(rsp.result != 0) {
                mAlert.warningAlert(getString(R.string.rinfra_server_warning));
                return false;
            }

            if(rsp.returnValue.equals("success")) {
                // The list is put into the shared field before RInfraManaUserList starts, because
                // that screen reads it from there.
                mRInfraCommon.mManaSubscribers = rsp.subscribers;
                Intent intent = new Intent(RInfraManaMain.this, RInfraManaUserList.class);
                startActivity(intent);

            } else {
                // Any returnValue other than "success" is shown to the user under a fixed heading.
                mAlert.noticeAlert(getString(R.string.rinfra_known) + "\n" + rsp.returnValue);
            }

            return false;
        }
    };

    private Handler.Callback mGetDeviceListCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            mProgressDialog.dismiss();
            RInfraCommon.RspDeviceList rsp = (RInfraCommon.RspDeviceList) msg.obj;

            if(rsp.result != 0) {
                mAlert.warningAlert(getString(R.string.rinfra_server_warning));
                return false;
            }

            if(rsp.returnValue.equals("success")) {
                // Stored before the device list screen starts, for the same reason as the
                // subscriber list.
                mRInfraCommon.setManagerDevices(rsp.devices);
                Intent intent = new Intent(RInfraManaMain.this, RInfraManaDeviceList.class);
                startActivity(intent);
            } else {
                mAlert.noticeAlert(getString(R.string.rinfra_known) + "\n" + rsp.returnValue);
            }

            return false;
        }
    };
}
