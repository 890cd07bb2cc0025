package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvorio.doforms.android.shippo.ShippoUtils;

/**
 * Login page to authorize for Shippo.com account.
 */
public class ShippoAuthorizingActivity extends Activity {
	
	private static final String TAG = "ShippoAuthorizingActivity";
	
	public static final int defaultFlag = 0;
	
	public String authorizationUrl;
	
	// The page shown (the login page, then where it goes); the script interface reads it off the UI thread.
	public volatile String pageUrl;
	
	public WebView webView = null;
	
	@Override
  public final void onCreate(final Bundle savedInstanceState)
  {
		super.onCreate(savedInstanceState);
		
		// Get intent data from caller activity.
		Intent intent = getIntent();
		if(intent!=null)
		{
			authorizationUrl = intent.getStringExtra("shippoAuthorizationURL");
		}
		
		Log.i(TAG, "Shippo authorization Url: " + authorizationUrl);
		
		webView = new WebView(this);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				pageUrl = url;
			}
		}); 
		 
		WebSettings webSettings = webView.getSettings();
		webSettings.setDatabaseEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		
		webView.addJavascriptInterface(new JavaScriptInterface(), 
				"ShippoJSClient");
		pageUrl = authorizationUrl;
		webView.loadUrl(authorizationUrl);
		setContentView(webView);
		
  }
	
	@Override
	public final void onDestroy() {
		Log.i(TAG, "onDestroy");
		webView.removeJavascriptInterface("ShippoJSClient");
		webView.clearHistory();
		webView.clearCache(true);
		webView.clearFormData();
		
		super.onDestroy();
	}
	
	public final class JavaScriptInterface {
		
		private JavaScriptInterface() {
		}
		
		@JavascriptInterface
		public void getAuthCodeFromJS(String value) {
			
			Log.i(TAG, "getAuthCodeFromJS: Value received from JS"); 
			
			// Only a page of the login page's own site (scheme, host and port) hands over the code.
			Uri page = Uri.parse(String.valueOf(pageUrl)), login = Uri.parse(String.valueOf(authorizationUrl));
			if (!String.valueOf(page.getScheme()).equalsIgnoreCase(login.getScheme())
					|| !String.valueOf(page.getHost()).equalsIgnoreCase(login.getHost()) || page.getPort() != login.getPort()) {
				return;
			}
			
			// Save value and pass it back to caller activity.
			Intent intent = new Intent();
			intent.putExtra("shippoAuthorizationCode", value);
			
			setResult(RESULT_OK, intent);
			// Save the authorization code.
			ShippoUtils.updateAuthorizationCode(ShippoAuthorizingActivity.this, value);
			finish();
		}
		
	}

}
