/*
 * Builds the app's alert dialogs for one activity. Each public method starts from the shared
 * builder, adds title, message and buttons, and shows the dialog at once. The variants differ in
 * what OK does: nothing, a caller's listener, finishing the activity, finishing its task affinity,
 * or opening a URL. They also differ in whether Back can dismiss the dialog.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.ObviMex.R;
import com.ObviMex.RappManager;

public class RInfraAlert {
    private Activity mActivity;

    public RInfraAlert(Activity activity) {
        mActivity = activity;
    }

    /**
     * A title of 0 leaves the title unset, so callers with a String title pass 0 and set the title
     * themselves afterwards.
     */
    private AlertDialog.Builder builder(int title, String msg) {
        AlertDialog.Builder dialog = RappManager.makeAlert(mActivity);
        if (title != 0)
            dialog.setTitle(title);
        dialog.setMessage(msg);
        return dialog;
    }

    public void warningAlert(String msg) {
        builder(R.string.warning, msg).setPositiveButton(R.string.ok, null).show();
    }

    public void warningAlertWithOk(String msg, DialogInterface.OnClickListener onOk) {
        // Non-cancelable, so Back and taps outside don't close the dialog; it goes away only
        // through OK, which runs onOk.
        builder(R.string.warning, msg).setCancelable(false).setPositiveButton(R.string.ok, onOk).show();
    }

    public void noticeAlert(String msg) {
        builder(R.string.notice, msg).setPositiveButton(R.string.ok, null).show();
    }

    public void noticeAlertWithFinish(String msg) {
        builder(R.string.notice, msg).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mActivity.finish();
            }
        }).show();
    }

    public void noticeAlertWithExit(String msg) {
        builder(R.string.notice, msg).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // finishAffinity closes this activity and the ones below it in the same task that
                // share its affinity, not just this screen.
                mActivity.finishAffinity();
            }
        }).show();
    }

    public void noticeAlertWithUrl(String msg, final String url) {
        builder(R.string.notice, msg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        }).setNegativeButton(R.string.cancel, null).show();
    }

    public void askAlert(String title, String msg, DialogInterface.OnClickListener onOk) {
        builder(0, msg).setTitle(title).setPositiveButton(R.string.yes, onOk).setNegativeButton(R.string.no, null).show();
    }

    public void normalAlert(String title, String msg) {
        builder(0, msg).setTitle(title).setPositiveButton(R.string.ok, null).show();
    }
}
