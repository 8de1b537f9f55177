/*
 * Verifies a phone number by one-time code. The user enters or is given a number and requests a
 * code through the shared RInfraCommon instance. The reply arrives in mOtpSendCallback, and on
 * "success" setCountMode stores the returned hash, unlocks code entry and starts a 120-second
 * countdown. That countdown is a Handler that reposts mRunnableCount every second. The typed code
 * is checked locally by comparing its SHA-256 with the stored hash. A match finishes with
 * RESULT_OK. A mismatch or timeout goes through authFail, which stops the countdown and re-enables
 * requesting.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ObviMex.R;
import com.ObviMex.RappManager;

public class RInfraOtp extends Activity implements View.OnClickListener
{
	static public final String OTP_PHONENUM = "OTP_PHONENUM";
	static public final String OTP_USER     = "OTP_USER";
	
	private RInfraCommon mRInfraCommon;

	EditText mEditPhonenum;
	EditText mEditAuth;
	Button   mBtnRequest;
	Button   mBtnCancel;
	Button   mBtnOk;
	TextView mErrorMsg;

	/**
	 * Filled only by setCountMode, and the OK button that reads it is enabled only there.
	 */
	String mOtpHash;
	int authTimeCount;
	/**
	 * Acts as the countdown's on/off switch: checkCountDown does nothing once this is null.
	 */
	Handler countDownHandler;
	String mPhoneNum;
	String mUserId;

	private ProgressDialog mProgressDialog = null; 
	
	boolean isSignup = false;
	boolean isCountMode = false;
	Runnable mRunnableCount = new Runnable() 
	{ 
		public void run() 
		{ 
			checkCountDown();
		} 
	}; 

	private Handler.Callback mOtpSendCallback = new Handler.Callback() 
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			// The progress dialog shown in onClick is closed before the reply is inspected.
			mProgressDialog.dismiss();
			RInfraCommon.RspOtpSend data = (RInfraCommon.RspOtpSend)msg.obj;

			// A non-zero result means the request itself failed, so the server's returnValue is
			// not examined.
			if( data.result != 0 )
			{
				mErrorMsg.setText( R.string.rinfra_server_warning );
				return false;
			}

			if( data.returnValue.equals("success") )
			{
				setCountMode(data.otphash);
			}
			else if( data.returnValue.equals("checkphone") )
			{
				mErrorMsg.setText(R.string.rinfra_otp_checkphone);
			}
			else if( data.returnValue.equals("noregist") )
			{
				mErrorMsg.setText(R.string.rinfra_otp_noregist);
			}
			else					
			{
				// Unrecognised return values are shown verbatim after a generic prefix.
				mErrorMsg.setText(getString(R.string.rinfra_known)+" : " + data.returnValue);
			}

			return false;
		}
	};


	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.btn_request)
		{
			if( mEditPhonenum.getText().toString().length() == 0 )
			{
				mErrorMsg.setText(R.string.rinfra_otp_input_number);
				return;
			}

			mErrorMsg.setText("");

			// The mode flag is inverted: signup sends 0, an ordinary check sends 1.
			int ret = mRInfraCommon.requestOtpSend(mUserId, mEditPhonenum.getText().toString(), isSignup==false?1:0, mOtpSendCallback);

			// The waiting dialog is shown only when the request was accepted (return 0), matching
			// the callback that dismisses it.
			if( ret == 0 )
			{
				mProgressDialog = ProgressDialog.show(this, null,  getString(R.string.rinfra_waiting), true, false); 
			}
		}
		else if(v.getId() == R.id.btn_cancel)	finish();
		else if(v.getId() == R.id.btn_ok)
		{
			if( mEditAuth.getText().toString().length() == 0 )
			{
				mErrorMsg.setText(R.string.rinfra_otp_input_authnum);
				return;
			}

			mErrorMsg.setText("");

			// Both hashes are upper-cased so hex digests differing only in letter case still
			// match.
			if( RappManager.sha256String( mEditAuth.getText().toString() ).toUpperCase().equals(mOtpHash.toUpperCase()) == false )
			{
				authFail(R.string.rinfra_otp_authfail);
				return;
			}

			/* 성공 */
			setResult( RESULT_OK );
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rinfra_otp);

		mRInfraCommon = RInfraCommon.getInstance();

		isCountMode = false;

		mEditPhonenum = (EditText)findViewById(R.id.edit_phone_number);
		mEditAuth     = (EditText)findViewById(R.id.edit_auth_num);
		mBtnRequest   = (Button)  findViewById(R.id.btn_request);
		mBtnCancel    = (Button)  findViewById(R.id.btn_cancel);
		mBtnOk        = (Button)  findViewById(R.id.btn_ok);
		mErrorMsg     = (TextView)findViewById(R.id.tv_errormessage);

		mBtnRequest.setOnClickListener(this);
		mBtnOk.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		
		mBtnOk.setTextColor(Color.GRAY);
		mBtnOk.setEnabled(false);
		mEditAuth.setEnabled(false);

		mPhoneNum = getIntent().getStringExtra(OTP_PHONENUM);
		mUserId   = getIntent().getStringExtra(OTP_USER);

		// A phone number in the intent selects signup mode and locks that number so it cannot be
		// edited.
		if( mPhoneNum != null )
		{
			isSignup = true;
			((TextView)findViewById(R.id.tv_body)).setText(R.string.rinfra_otp_singnup);

			mEditPhonenum.setText(mPhoneNum);
			mEditPhonenum.setTextColor(Color.GRAY);
			mEditPhonenum.setEnabled(false);
		}

		Log.d("bcwtest", "phoneNum  = "+mPhoneNum);
		Log.d("bcwtest", "user  = "+mUserId);

	}

	void setCountMode(String otphash)
	{
		isCountMode = true;
		mOtpHash = otphash;
		mEditPhonenum.setEnabled(false);
		mBtnRequest.setEnabled(false);
		mBtnOk.setTextColor(Color.WHITE);
		mBtnOk.setEnabled(true);
		mEditAuth.setEnabled(true);
		mEditAuth.requestFocus();

		countDownHandler = new Handler();
		authTimeCount = 120; //sec
		// Starts the first tick immediately, and later ticks come from the reposted runnable.
		checkCountDown();
	}

	void authFail(int resID)
	{
		// Clearing the handler makes the already-posted tick return early, which ends the loop
		// without removing callbacks.
		countDownHandler = null;

		mEditAuth.setEnabled(false);
		mErrorMsg.setText(resID);
		mBtnOk.setTextColor(Color.GRAY);
		mBtnOk.setEnabled(false);
		mBtnRequest.setEnabled(true);
	}

	void checkCountDown()
	{
		if( countDownHandler == null ) return;

		// Decrementing before display makes the first label "01:59". For example, 65 becomes 64,
		// shown as "01:04".
		authTimeCount--;

		mBtnRequest.setText(String.format("%02d:%02d", authTimeCount/60, authTimeCount%60));

		// The label reads "00:00" at expiry, and no further tick is posted.
		if( authTimeCount == 0 )
		{
			authFail(R.string.rinfra_otp_timeover);
			return;
		}

		countDownHandler.postDelayed(mRunnableCount, 1000);
	}

	@Override
	public void finish()
	{
		super.finish();
		// Uses the same hold animation for enter and exit, so the screen closes without a visible
		// slide.
		overridePendingTransition(R.anim.hold, R.anim.hold);
	}

	protected void onDestroy()
	{
		// Stops the countdown so no tick touches views after the activity is destroyed.
		countDownHandler = null;
		super.onDestroy();
	}
}
