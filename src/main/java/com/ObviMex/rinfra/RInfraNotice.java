/*
 * Shows a notice page whose address arrives in the launching intent, plus an optional link button
 * and a back button. The notice address is loaded straight into a JavaScript-enabled WebView,
 * unless it ends in a common image extension. In that case it is wrapped in a minimal HTML page so
 * the picture scales to the screen width. The link button appears only when both the button text
 * and an http-style address are supplied. It then hands the address to whatever app handles
 * ACTION_VIEW.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.ObviMex.R;

public class RInfraNotice extends Activity
{
	private WebView mWebView;		

	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rinfra_notice);

		final String notiUrl = getIntent().getStringExtra("noti_url");
		final String btn_url = getIntent().getStringExtra("btn_url");
		String btnName = getIntent().getStringExtra("btn_name");

		mWebView = (WebView)findViewById(R.id.webview);

		mWebView.setWebChromeClient(new WebChromeClient()); 
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);

		// Cache and history are wiped before loading so the notice is fetched fresh each time the
		// screen opens.
		mWebView.clearCache(true);
		mWebView.clearHistory();

		WebSettings settings =  mWebView.getSettings();

		settings.setLoadWithOverviewMode(true); 
		settings.setUseWideViewPort(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setSupportZoom(true);

		String extension="";
		// Only the last four characters are checked, and only when the address is longer than five
		// characters: "a.png" (length 5) leaves the extension empty and goes through loadUrl.
		if( notiUrl.length() > 5 ) extension = notiUrl.substring(notiUrl.length()-4);
		Log.d("bcwtest", "extension = " + extension);
		if( extension.equals(".png") || extension.equals(".jpg") || extension.equals(".bmp") || extension.equals(".gif") )
		{
			Log.d("bcwtest", "mWebView.loadDataWithBaseURL");
			// A width of 100% with zero body margin makes the image fill the WebView width,
			// whatever the image's own size.
			String TemplateHtml = "<html><head></head><body style='margin:0;padding:0'><img src=\""+notiUrl+"\" width=\"100%\"></body></html>";
			mWebView.loadDataWithBaseURL(null, TemplateHtml, "text/html", "UTF-8", null);
		}
		else
		{
			Log.d("bcwtest", "mWebView.loadUrl");
			mWebView.loadUrl(notiUrl);
		}
		
		Button btnView   =  (Button)findViewById(R.id.goto_url); 

		if( btn_url != null && btnName != null && btnName.length()>0 && btn_url.length()>4 && btn_url.substring(0, 4).equals("http") )
		{
			btnView.setText(btnName);
			btnView.setVisibility(View.VISIBLE);
			btnView.setOnClickListener(new View.OnClickListener() 
			{ 
				public void onClick(View v)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(btn_url)); 
					startActivity(intent); 
				} 
			}); 
		}
		else
		{
			btnView.setVisibility(View.GONE);
		}

		final Button btnBack = (Button)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view)
			{
				// Delegates to the normal back handling, so the button behaves like the system
				// back key.
				onBackPressed();
			}
		});
	}

}
