/*
 * Shows a manager's id, name and phone from intent extras and offers a checkbox for the manager
 * access policy. Tapping the phone opens the dialer. Toggling the checkbox is undone at once and a
 * confirmation dialog is shown. On confirm, ManagerPolicyListener sends the request through
 * RInfraCommon and shows a progress dialog when the request returns 0. ManagerPolicyCallback then
 * closes that dialog and sets the checkbox only when the server answers "success".
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ObviMex.Dlog;
import com.ObviMex.R;
import com.ObviMex.rinfra.RInfraCommon.RspSetManagerPolicy;

public class RInfraSetupMana extends Activity {
  /**
   * Extra keys read in onCreate; a policy value of "a" means access is enabled.
   */
  public static final String KEY_MANAGER_ID = "KEY_MANAGER_ID";
  public static final String KEY_MANAGER_NAME = "KEY_MANAGER_NAME";
  public static final String KEY_MANAGER_PHONE = "KEY_MANAGER_PHONE";
  public static final String KEY_MANAGER_POLICY = "KEY_MANAGER_POLICY";

  /**
   * Created only when a policy request was sent successfully, and dismissed in
   * ManagerPolicyCallback.
   */
  private ProgressDialog mProgressDialog = null;
  private RInfraCommon mRInfraCommon;
  public RInfraAlert mAlert = new RInfraAlert(this);

  private class ManagerPolicyCallback implements Handler.Callback {
    /**
     * The requested policy, applied to the checkbox only after the server reports success.
     */
    boolean mManagerPolicy;
    public ManagerPolicyCallback(boolean manaPolicy) {
      mManagerPolicy = manaPolicy;
    }

    @Override
    public boolean handleMessage(Message msg) {
      // Dismissing first closes the progress dialog on every outcome.
      mProgressDialog.dismiss();
      RspSetManagerPolicy rsp = (RspSetManagerPolicy) msg.obj;
      // A nonzero result gives a generic server warning; a zero result whose returnValue is not
      // "success" shows that returnValue below a fixed message.
      if (rsp.result != 0) {
        mAlert.warningAlert(getString(R.string.rinfra_server_warning));
      } else {
        if (rsp.returnValue.equals("success")) {
          CheckBox checkbox = (CheckBox) findViewById(R.id.cb_manager_policy);
          mAlert.noticeAlert(getString(R.string.rinfra_user_set_success));
          checkbox.setChecked(mManagerPolicy);
        } else {
          mAlert.warningAlert(getString(R.string.rinfra_known) + "\n" + rsp.returnValue);
        }
      }
      // Returning false lets the Handler's own handleMessage run as well.
      return false;
    }
  }

  class ManagerPolicyListener implements DialogInterface.OnClickListener {
    boolean mManagerPolicy = false;
    public ManagerPolicyListener(boolean manaPolicy) {
      mManagerPolicy = manaPolicy;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      // true is sent as "a" and false as an empty string, matching how onCreate reads
      // KEY_MANAGER_POLICY.
      int result = mRInfraCommon.requestSetManagerPolicy(mManagerPolicy?"a":"", new ManagerPolicyCallback(mManagerPolicy));
      // The progress dialog appears only when the request was issued, so a nonzero result shows
      // nothing.
      if(result == 0) {
        mProgressDialog = ProgressDialog.show(RInfraSetupMana.this, null, getString(R.string.rinfra_waiting), true, false);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.rinfra_setup_mana);
    mRInfraCommon = RInfraCommon.getInstance();

    findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }});

    ((TextView)findViewById(R.id.manager_id)).setText(getIntent().getStringExtra(KEY_MANAGER_ID));
    ((TextView)findViewById(R.id.manager_name)).setText(getIntent().getStringExtra(KEY_MANAGER_NAME));
    ((TextView)findViewById(R.id.manager_phone)).setText(getIntent().getStringExtra(KEY_MANAGER_PHONE));
    findViewById(R.id.manager_phone).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // An empty phone extra makes the tap do nothing.
        if(getIntent().getStringExtra(KEY_MANAGER_PHONE).length() <= 0) {
          return;
        }
        // A failure to start the dialer, for example when no app handles ACTION_DIAL, is logged
        // rather than thrown.
        try{
          Intent intent = new Intent(Intent.ACTION_DIAL);
          intent.setData(Uri.parse("tel:" + getIntent().getStringExtra(KEY_MANAGER_PHONE)));
          startActivity(intent);
        } catch(Exception e) {
          Dlog.d("bcwtest", "Intent.ACTION_DIAL - " + e);
        }
      }});


    final CheckBox checkbox = (CheckBox) findViewById(R.id.cb_manager_policy);
    // The box starts checked only when the policy extra equals "a".
    checkbox.setChecked(getIntent().getStringExtra(KEY_MANAGER_POLICY).equals("a"));
    checkbox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Revert the toggle until the server confirms the change
        boolean clicked = checkbox.isChecked();
        checkbox.setChecked(!checkbox.isChecked());
        // clicked holds the state the user asked for, and it decides both the dialog text and the
        // policy that would be sent.
        if (clicked) {
          mAlert.askAlert(getString(R.string.notice),
              getString(R.string.rinfra_mana_access_is_enable),
              new ManagerPolicyListener(true));
        } else {
          mAlert.askAlert(getString(R.string.notice),
              getString(R.string.rinfra_mana_access_is_disable),
              new ManagerPolicyListener(false));
        }
      }
    });
  }
}
