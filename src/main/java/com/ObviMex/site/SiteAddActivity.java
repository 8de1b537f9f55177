/*
 * Form screen that either edits the site at the "index" extra (0 or more) or adds a new one,
 * optionally prefilled from QR-code extras. The save button calls ServerAdd, which checks the
 * fields and writes through DvrSiteList.ModifyDVR or AddDVR; on success the activity returns
 * result 1 and finishes. When editing, the stored password stays hidden: the field shows CHECK_PW
 * and the real value sits in the field's tag.
 */
package com.ObviMex.site;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.push.DvrPush;

import java.util.regex.Pattern;

public class SiteAddActivity extends Activity implements View.OnClickListener
{
	private DvrSiteList m_DVRList;
	private int m_selIndex;

	private RappManager mRappManager;

	/**
	 * If the password field still holds exactly this text when saving, the value kept in the tag
	 * is used instead. A user who types this exact string is treated the same way.
	 */
	private static final String CHECK_PW = "*s'*";

	protected InputFilter filterAlphaNum = new InputFilter() {
	    // Accepts the inserted text as-is (null) only if every character is a letter, digit or
	    // dot. Otherwise the whole inserted chunk is replaced with nothing. Deletions pass an
	    // empty source, which also becomes "", so they still take effect.
	    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	        Pattern ps = Pattern.compile("^[a-zA-Z0-9.]+$");
	        if (!ps.matcher(source).matches()) {
	            return "";
	        }
	        return null;
	    }
	};

	protected InputFilter filterAlphaNum2 = new InputFilter() {
	    // Same as filterAlphaNum, but allows only digits and dots.
	    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	        Pattern ps = Pattern.compile("^[0-9.]+$");
	        if (!ps.matcher(source).matches()) {
	            return "";
	        }
	        return null;
	    }
	};

 	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add);

                mRappManager = RappManager.getInstance();

		findViewById(R.id.DVR_Add_BtnDVRAdd).setOnClickListener(this);

		if(DvrPush.getInstance(this).enablePush()) {
			findViewById(R.id.push_enable).setOnClickListener(this);
		} else {
			findViewById(R.id.push_group).setVisibility(View.GONE);
		}

		Bundle bnd = getIntent().getExtras();
		// getExtras must not be null. getInt returns 0 if "index" is absent, which would open the
		// first site for editing.
		m_selIndex = bnd.getInt("index");
		
		m_DVRList = DvrSiteList.getInstance(this);

		if (m_selIndex >= 0) {
			
			DvrSite dvrSite = m_DVRList.GetDVR(m_selIndex);

			((EditText)findViewById(R.id.DVR_Add_EditView_Name)).setText(dvrSite.m_strName);
			((EditText)findViewById(R.id.DVR_Add_EditView_IP)).setText(dvrSite.m_strIP);
			((EditText)findViewById(R.id.DVR_Add_EditView_Port)).setText(Integer.toString(dvrSite.m_iPort));
			((EditText)findViewById(R.id.DVR_Add_EditView_ID)).setText(dvrSite.m_strID);
			EditText password = (EditText)findViewById(R.id.DVR_Add_EditView_Password);
			password.setText(CHECK_PW);
			password.setTag(dvrSite.m_strPW);
			//push
			CheckBox check = (CheckBox) findViewById(R.id.push_enable);
			check.setChecked(dvrSite.m_pushEn);

			// The "registered" label appears only when push is enabled and chagnePushStatus has
			// set the status to 1.
			if(dvrSite.m_pushEn && dvrSite.m_pushSt == 1)
				check.setText(getText(R.string.push_enable)+"("+getText(R.string.registered)+")");

		} else if( bnd.getInt("QRCODE") == 1) {
			EditText name = ((EditText)findViewById(R.id.DVR_Add_EditView_Name));
			name.setText(bnd.getString("IP"));
			EditText ip = ((EditText)findViewById(R.id.DVR_Add_EditView_IP));
			ip.setText(bnd.getString("IP"));
			// site type 2 is added without a port
			if(RappManager.getSiteType(ip.getText().toString()) != RappManager.SITE_TYPE_P2P)
				((EditText)findViewById(R.id.DVR_Add_EditView_Port)).setText(bnd.getString("PORT"));
			((EditText)findViewById(R.id.DVR_Add_EditView_ID)).setText(bnd.getString("ID"));
			String pass = bnd.getString("PW");
			// A missing or empty password is replaced with a default value, and a toast shows that
			// value.
			if (pass == null || pass.length() == 0) {
				pass = "00000";
				EditText pass_et = ((EditText)findViewById(R.id.DVR_Add_EditView_Password));
				pass_et.setText(pass);
				String out_msg = getText(R.string.default_password) + " [ " + pass + " ]";
				Toast.makeText(this, out_msg, Toast.LENGTH_LONG).show();
			} else {
				((EditText)findViewById(R.id.DVR_Add_EditView_Password)).setText(pass);
			}
			((EditText)findViewById(R.id.DVR_Add_EditView_Password)).requestFocus();
		}
	}

	@Override
	public void onStop()
	{
		RappManager.activityStop(this);
		super.onStop();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		RappManager.activityStart(this, false);
	}

	@Override
	public void onClick(View view)
	{
		if(view.getId() == R.id.DVR_Add_BtnDVRAdd) {
			if(ServerAdd() == false)
                return;

            setResult(1);

			finish();
		}else if(view.getId() == R.id.push_enable) {

			CheckBox check = (CheckBox) view;
			// Checking the box is undone at once; only the dialog's Yes button checks it again.
			// Unchecking needs no confirmation.
			if(check.isChecked()){
				check = (CheckBox) findViewById(R.id.push_enable);
				check.setChecked(false);

				RappManager.makeAlert(this)
						.setTitle(R.string.push_enable)
						.setMessage(R.string.push_service_msg)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								CheckBox box = (CheckBox) findViewById(R.id.push_enable);
								box.setChecked(true);
							}
						})
						.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {

							}
						}).show();
			}
		}

	}

	/**
	 * Builds a new DvrSite from the form, replacing apostrophes in the name with '-'. It checks
	 * name, IP, port (skipped for P2P), ID and password in that order. At the first empty field it
	 * shows a warning and returns false without saving.
	 */
	public boolean ServerAdd(){
		DvrSite dvrSite = new DvrSite();

		dvrSite.m_strName = ((EditText)findViewById(R.id.DVR_Add_EditView_Name)).getText().toString();
		dvrSite.m_strName = dvrSite.m_strName.replace("'", "-");

		dvrSite.m_strIP = ((EditText)findViewById(R.id.DVR_Add_EditView_IP)).getText().toString();

		String port = ((EditText)findViewById(R.id.DVR_Add_EditView_Port)).getText().toString();
		
		dvrSite.m_strID = ((EditText)findViewById(R.id.DVR_Add_EditView_ID)).getText().toString();

		EditText passwordInput = (EditText)findViewById(R.id.DVR_Add_EditView_Password);
		// Restores the stored password when the placeholder was left untouched.
		if(CHECK_PW.equals(passwordInput.getText().toString())) {
			dvrSite.m_strPW = (String) passwordInput.getTag();
		} else {
			dvrSite.m_strPW = passwordInput.getText().toString();
		}
		dvrSite.m_pushEn = ((CheckBox)findViewById(R.id.push_enable)).isChecked();
		
		if(dvrSite.m_strName.length() == 0) {
			AlertDialog.Builder alert_confirm = RappManager.makeAlert(this);
			alert_confirm.setTitle(R.string.warning);
			alert_confirm.setMessage(R.string.no_site_name);
			alert_confirm.setNeutralButton(R.string.yes, null);
	        AlertDialog alert = alert_confirm.create();

	        alert.show();
	        return false;
		} else if(dvrSite.m_strIP.length() == 0) {
			AlertDialog.Builder alert_confirm = RappManager.makeAlert(this);
			alert_confirm.setTitle(R.string.warning);
			alert_confirm.setMessage(R.string.no_ip_host);
			alert_confirm.setNeutralButton(R.string.yes, null);
	        AlertDialog alert = alert_confirm.create();
	        alert.show();
	        return false;
		} else if (RappManager.getSiteType(dvrSite.m_strIP) != RappManager.SITE_TYPE_P2P && port.length() == 0) {
			AlertDialog.Builder alert_confirm = RappManager.makeAlert(this);
			alert_confirm.setTitle(R.string.warning);
			alert_confirm.setMessage(R.string.no_port);
			alert_confirm.setNeutralButton(R.string.yes, null);
	        AlertDialog alert = alert_confirm.create();

	        alert.show();
	        return false;
		} else if(dvrSite.m_strID.length() == 0) {
			AlertDialog.Builder alert_confirm = RappManager.makeAlert(this);
			alert_confirm.setTitle(R.string.warning);
			alert_confirm.setMessage(R.string.no_user_name);
			alert_confirm.setNeutralButton(R.string.yes, null);
	        AlertDialog alert = alert_confirm.create();

	        alert.show();
	        return false;
		} else if(dvrSite.m_strPW.length() == 0) {
			AlertDialog.Builder alert_confirm = RappManager.makeAlert(this);
			alert_confirm.setTitle(R.string.warning);
			alert_confirm.setMessage(R.string.no_password);
			alert_confirm.setNeutralButton(R.string.yes, null);
	        AlertDialog alert = alert_confirm.create();

	        alert.show();
	        return false;
		}

		// An empty port is allowed only for P2P, where m_iPort stays 0. Integer.parseInt throws
		// NumberFormatException for non-numeric text or values beyond the int range.
		if(port.length() != 0)
			dvrSite.m_iPort		= Integer.parseInt(port);

		// ModifyDVR keeps the stored MAC, push status and hash flag unless the IP, push flag or
		// password changed. A new site starts with defaults and is appended.
		if(m_selIndex >= 0){
			m_DVRList.ModifyDVR(dvrSite, m_selIndex, this);
		}else {
			m_DVRList.AddDVR(dvrSite, this);
		}

		return true;
	}
}
