/*
 * Shows the bundled user manual in a WebView under a custom title bar, with Back and Done buttons
 * that finish the screen with different result codes.
 */
package com.renvorio.doforms.android.activities;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.renvorio.doforms.android.R;

public final class UserManualActivity
  extends DoFormsBaseActivity
{
  public WebView webView;
  public final View.OnClickListener backListener = new View.OnClickListener()
  {
    public final void onClick(View v)
    {
    	// Back returns RESULT_CANCELED and Done returns RESULT_OK, so the caller can tell
    	// the two apart.
    	UserManualActivity.this.setResult(RESULT_CANCELED);
    	UserManualActivity.this.finish();
    }
  };
  public final View.OnClickListener doneListener = new View.OnClickListener()
  {
    public final void onClick(View v)
    {
        UserManualActivity.this.setResult(RESULT_OK);
    	UserManualActivity.this.finish();
    }
  };
  
  /**
   * The custom title feature is requested before setContentView and the title layout is installed
   * after it, the order the window needs; the title text is then set to the app name followed by
   * the manual's name.
   */
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    setContentView(R.layout.help);
    getWindow().setFeatureInt(7, R.layout.main_menu_title);
    ((TextView)findViewById(R.id.title_text)).setText(getString(R.string.app_name) + " > " + getString(R.string.user_manual));
    this.webView = ((WebView)findViewById(R.id.help_contents));
    // A plain WebViewClient keeps links inside this WebView rather than handing them to another
    // app.
    this.webView.setWebViewClient(new WebViewClient());
    // The manual is loaded from the app's assets, so no network is needed to show it.
    this.webView.loadUrl("file:///android_asset/html/user_manual.html");
    ((Button)findViewById(R.id.back_button)).setOnClickListener(this.backListener);
    ((Button)findViewById(R.id.done_button)).setOnClickListener(this.doneListener);
  }

}
