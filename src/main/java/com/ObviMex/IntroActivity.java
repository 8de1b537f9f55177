package com.ObviMex;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.ObviMex.rinfra.RInfraCommon;
import com.ObviMex.rinfra.RInfraFirebase;
import com.ObviMex.rinfra.RInfraIntro;
import com.ObviMex.site.SiteListActivity;

public class IntroActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        RappManager rappManager = RappManager.getInstance();
        rappManager.setPackage(pref.getInt("app_package", RappManager.PACKAGE_SMARTEYES_PRO), this);
        String host = pref.getString("server_host", "");
        if (host.length() > 0) {
            RappManager.mRinfraServer = host;
            RappManager.mPushServer = host;
            RappManager.mP2PServer = host;
        }
        rappManager.setIntroIntent(null);
        if (RappManager.mUseRinfra) {
            RInfraCommon rInfraCommon = RInfraCommon.getInstance(getApplicationContext(), new RInfraFirebase());
            rInfraCommon.mHostPort = pref.getInt("server_port", rInfraCommon.mHostPort);
            rInfraCommon.mHostSSL = pref.getInt("server_ssl", rInfraCommon.mHostSSL);
            new RInfraIntro(this);
        } else {
            startActivity(new Intent(this, SiteListActivity.class));
            finish();
        }
    }
}
