package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.content.Intent;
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
		webView.setWebViewClient(new WebViewClient()); 
		 
		WebSettings webSettings = webView.getSettings();
		webSettings.setDatabaseEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		
		webView.addJavascriptInterface(new JavaScriptInterface(), 
				"ShippoJSClient");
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
