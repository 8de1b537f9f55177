package com.ObviMex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.ObviMex.push.PushMessagingService;
import com.ObviMex.rinfra.RInfraCommon;
import com.ObviMex.rinfra.RInfraFirebase;
import com.ObviMex.rinfra.RInfraIntro;
import com.ObviMex.site.SiteListActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Start screen. It loads the stored settings and passes on the push token, then opens either the
 * RInfra intro or the site list.
 */
public class IntroActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        setPackage(this);
        RappManager.getInstance().setIntroIntent(null);
        // the push token goes to DvrPush / RInfraPush before the first list screen asks enablePush()
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this, new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful())
                    PushMessagingService.setPushToken(getApplicationContext(), task.getResult());
                // Runs whether or not the token lookup succeeded, so a failed lookup still moves
                // past this screen.
                startNext(pref);
            }
        });
    }

    /** The package and server host of the app's settings: the start sets them, and so does a process that the
     *  push delivery service starts without it. */
    public static void setPackage(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Until a package is stored, PACKAGE_SMARTEYES_PRO is used.
        RappManager.getInstance().setPackage(pref.getInt("app_package", RappManager.PACKAGE_SMARTEYES_PRO), context);
        String host = pref.getString("server_host", "");
        // An empty stored host keeps the current server names. A set host replaces all three with
        // the same value.
        if (host.length() > 0) {
            RappManager.mRinfraServer = host;
            RappManager.mPushServer = host;
            RappManager.mP2PServer = host;
        }
    }

    private void startNext(SharedPreferences pref) {
        if (RappManager.mUseRinfra) {
            RInfraFirebase firebase = new RInfraFirebase();
            RInfraCommon rInfraCommon = RInfraCommon.getInstance(getApplicationContext(), firebase);
            rInfraCommon.mFirebaseListener = firebase; // also when a screen restored before the start made the instance
            // The port and SSL values stay as the instance has them unless the settings hold their
            // own.
            rInfraCommon.mHostPort = pref.getInt("server_port", rInfraCommon.mHostPort);
            rInfraCommon.mHostSSL = pref.getInt("server_ssl", rInfraCommon.mHostSSL);
            // RInfraIntro takes over from here. This branch does not finish the activity.
            new RInfraIntro(this);
        } else {
            startActivity(new Intent(this, SiteListActivity.class));
            finish();
        }
    }
}
