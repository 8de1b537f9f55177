/*
 * Preference screen for turning the PIN lock on, changing the PIN and showing the app version.
 * Turning the "passwd_enalbe" checkbox on is refused at first, and PasswdActivity opens in set
 * mode with request code DF_MODE_ENABLE. The change item opens it with DF_MODE_CHANGE. When a PIN
 * comes back confirmed, onActivityResult saves it under "passwd_change", and for enabling it also
 * turns the checkbox and its preference on. Turning the checkbox off needs no PIN. onDestroy has
 * RappManager reload the preferences so changes made here take effect.
 */
package com.ObviMex.setting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ObviMex.Dlog;
import com.ObviMex.R;
import com.ObviMex.RappManager;

public class SettingsActivity extends PreferenceActivity {

	/**
	 * Request codes for PasswdActivity; onActivityResult uses them to tell enabling from changing.
	 */
	public static final int DF_MODE_ENABLE = 1;
	public static final int DF_MODE_CHANGE = 2;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_settings);
		
		findPreference("passwd_enalbe").setOnPreferenceChangeListener(mPreferenceChangeListener);
		findPreference("passwd_change").setOnPreferenceClickListener(mPreferenceClickListener);
		findPreference("app_version").setTitle(R.string.app_name);
		
		// Stays empty if the package lookup fails, so the summary is blank rather than missing.
		String versionName = "";
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = "Ver " +  pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		findPreference("app_version").setSummary(versionName);
	}
	
	@Override
	protected void onDestroy() {
		RappManager rapp = RappManager.getInstance();
		rapp.loadPreferences(this);
		super.onDestroy();
	}
	
    @Override
    public void onStop() {
        RappManager.activityStop(this);
        super.onStop();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        RappManager.activityStart(this, false);
    }
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    Log.d("bcwtest", "############################ aaa 0 ");
		super.onActivityResult(requestCode, resultCode, data);

	    // Both request codes are handled by the same save path below.
	    if (requestCode == DF_MODE_ENABLE || requestCode == DF_MODE_CHANGE){
	        // A cancelled entry saves nothing, so for enabling the checkbox stays off.
	        if (resultCode == RESULT_CANCELED) return;

	        if (requestCode == DF_MODE_ENABLE || requestCode == DF_MODE_CHANGE) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			    SharedPreferences.Editor e = prefs.edit();
			    if (requestCode == DF_MODE_ENABLE){
		        	e.putBoolean("passwd_enalbe", true);
		        	// The change listener refused the switch to on, so the checkbox is set here as
		        	// well as in the stored preference.
		        	CheckBoxPreference checkBox = (CheckBoxPreference)findPreference("passwd_enalbe");
		        	checkBox.setChecked(true);
			    }
		        // The confirmed PIN comes from PasswdActivity's "passwd" extra; it is stored under
		        // the same key the change item uses, and commit writes it at once.
		        String passwd = data.getStringExtra("passwd");
	        	e.putString("passwd_change", passwd);
		        e.commit();
	        }
	    }
	}
	
	private void gotoPasswdWindow(int mode) {
		Intent intent = new Intent(this, PasswdActivity.class);
		// "isSet" true puts PasswdActivity in set mode, where it asks for the PIN twice.
		intent.putExtra( "isSet", true);
		startActivityForResult(intent, mode);
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// Listener
	//////////////////////////////////////////////////////////////////////////////
	Preference.OnPreferenceClickListener mPreferenceClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			if (preference.getKey().equals("passwd_change")) {
				gotoPasswdWindow(DF_MODE_CHANGE);
			}
			return true;
		}
	};
	
	Preference.OnPreferenceChangeListener mPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			Dlog.d("bcwtest", "mPreferenceChangeListener ... change = " + preference.getKey());
			if (preference.getKey().equals("passwd_enalbe")) {
				// newValue comes from the checkbox; turning it into text and back gives the state
				// being requested.
				boolean currentState = Boolean.valueOf(newValue.toString());
				if (currentState == true) {
					gotoPasswdWindow(DF_MODE_ENABLE);
					// Returning false keeps the checkbox off until a PIN is confirmed; turning it
					// off falls through to true and is saved at once.
					return false;
				}
			}
			return true;
		}
	};
}
