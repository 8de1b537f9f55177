/*
 * Shows a numeric keypad for a four-digit PIN, in one of two modes chosen by the "isSet" extra. In
 * set mode the first four digits are saved and a second entry must match them, for example 1234
 * then 1234 returns RESULT_OK with "passwd" set to 1234, while 1234 then 1243 clears both and
 * starts again. In check mode the four digits are compared with RappManager's stored PIN. When a
 * check-mode screen loses the foreground, it reports success to RappManager or sends the user to
 * the home screen. onStop always finishes, so the screen does not stay behind once hidden.
 */
package com.ObviMex.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ObviMex.R;
import com.ObviMex.RappManager;

public class PasswdActivity extends Activity {
	public static final int PASSWD_TYPE_ADD = 0;
	public static final int PASSWD_TYPE_CHANGE = 1;
	public static final int PASSWD_TYPE_LOGIN = 2;
	
	/**
	 * True selects set mode and false selects check mode, read once from the launching intent.
	 */
	private boolean mIsSet = false;
	
	public String mPasswdStr = "";
	public String mPasswdPrev = "";
	public TextView mViewLabel, mPasswdTxt;
	public boolean mIsSuccess = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
  		super.onCreate(savedInstanceState);
		setContentView(R.layout.passwd);
		
		Intent intent = new Intent(getIntent());
		mIsSet = intent.getBooleanExtra("isSet", false);
		mPasswdStr = "";
		mPasswdPrev = "";
		mViewLabel   = (TextView) findViewById(R.id.passwd_label);
		mPasswdTxt = (TextView) findViewById(R.id.passwd_star);
		
		findViewById(R.id.passwdnum_0).setOnClickListener(mClickListener);
		findViewById(R.id.passwdnum_1).setOnClickListener(mClickListener);
		findViewById(R.id.passwdnum_2).setOnClickListener(mClickListener);
		findViewById(R.id.passwdnum_3).setOnClickListener(mClickListener);
		findViewById(R.id.passwdnum_4).setOnClickListener(mClickListener);
		findViewById(R.id.passwdnum_5).setOnClickListener(mClickListener);
		findViewById(R.id.passwdnum_6).setOnClickListener(mClickListener);
		findViewById(R.id.passwdnum_7).setOnClickListener(mClickListener);
		findViewById(R.id.passwdnum_8).setOnClickListener(mClickListener);
		findViewById(R.id.passwdnum_9).setOnClickListener(mClickListener);
		findViewById(R.id.backspace).setOnClickListener(mClickListener);
		mIsSuccess = false;
	}
	
    @Override
    public void onStart() {
        super.onStart();
        // Only set mode registers with RappManager's activity tracking, and onStop matches this.
        if (mIsSet) {
        	RappManager.activityStart(this, false);
        }
    }

	@Override
	public void onPause() {
		// In check mode, leaving without a match (back, switching apps) goes to the home screen;
		// after a match, finish() triggers this pause and success is reported here.
		if (!mIsSet) {
			if (mIsSuccess) {
				RappManager.passwdSuccess();
			} else {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
		super.onPause();
	}
	
    @Override
    public void onStop() {
    	if (mIsSet) {
    		RappManager.activityStop(this);
    	}
    	finish();
        super.onStop();
    }

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Each digit key appends one character; backspace drops the last one and does nothing
			// when the string is empty.
			if (v.getId() == R.id.passwdnum_0) {
				mPasswdStr += "0";
			} else if (v.getId() == R.id.passwdnum_1) {
				mPasswdStr += "1";
			} else if (v.getId() == R.id.passwdnum_2) {
				mPasswdStr += "2";
			} else if (v.getId() == R.id.passwdnum_3) {
				mPasswdStr += "3";
			} else if (v.getId() == R.id.passwdnum_4) {
				mPasswdStr += "4";
			} else if (v.getId() == R.id.passwdnum_5) {
				mPasswdStr += "5";
			} else if (v.getId() == R.id.passwdnum_6) {
				mPasswdStr += "6";
			} else if (v.getId() == R.id.passwdnum_7) {
				mPasswdStr += "7";
			} else if (v.getId() == R.id.passwdnum_8) {
				mPasswdStr += "8";
			} else if (v.getId() == R.id.passwdnum_9) {
				mPasswdStr += "9";
			} else if (v.getId() == R.id.backspace) {
				if (mPasswdStr.length() > 0 )
					mPasswdStr = mPasswdStr.substring(0, mPasswdStr.length()-1);
			}

			// Acts at exactly four digits, and every branch clears the entry or finishes, so the
			// string never reaches five while the screen takes input.
			if (mPasswdStr.length() == 4) {
				if (mIsSet) {
					if (mPasswdPrev.length() == 4) {
						// compareTo returns 0 only for equal strings, here the confirming entry
						// and the first one.
						if( mPasswdStr.compareTo(mPasswdPrev) == 0) {
							
							Intent intent = new Intent();
							intent.putExtra("passwd", mPasswdStr);
							setResult(RESULT_OK, intent);
							
							finish();
						} else {
							mPasswdPrev = "";
							mPasswdStr = "";
							mViewLabel.setText(R.string.passwd_nomatch);
						}
					} else {
						mPasswdPrev = mPasswdStr;
						mPasswdStr = "";
						mViewLabel.setText(R.string.confirm_passwd);
					}	
				}  else {
					// Check mode compares the entry against the PIN that RappManager holds.
					String passwd = RappManager.getInstance().mPrefPasswdChange;
					if( mPasswdStr.compareTo(passwd) == 0) {
						
						mIsSuccess = true;
						
						Intent intent = new Intent();
						setResult(RESULT_OK, intent);
						finish();
					} else {
						mPasswdPrev = "";
						mPasswdStr = "";
						mViewLabel.setText(R.string.passwd_nomatch);
					}
				}
			}	
			
			// Shows one asterisk per digit entered; after a reset it becomes empty.
			String star = "";
			for (int i=0; i<mPasswdStr.length(); i++) {
				star += "*";
			}
			mPasswdTxt.setText(star);
		}
	};
}
