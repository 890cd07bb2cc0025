/*
 * Shows the bundled terms-and-conditions page in a WebView with Agree and Disagree buttons, and
 * finishes with a result that tells the caller which button was pressed. Its gesture callbacks
 * claim every down, fling, tap and scroll event by returning true and do nothing else, apart from
 * logging scrolls.
 */
package com.renvorio.doforms.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;

public final class TermConditionActivity
  extends DoFormsBaseActivity
  implements GestureDetector.OnGestureListener
{
  public WebView webView;
  /**
   * Builds the result intent with the shared helper from the "action" key and the "next_back"
   * value before finishing.
   */
  public final View.OnClickListener agreeListener = new View.OnClickListener()
  {
    public final void onClick(View paramAnonymousView)
    {
    	Intent resultIntent;
    	resultIntent = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.intentWithExtra("action", "next_back");
        // Agreeing returns RESULT_OK with a data intent, while disagreeing returns
        // RESULT_CANCELED with none, so the caller can tell the two apart.
        TermConditionActivity.this.setResult(RESULT_OK, resultIntent);
      TermConditionActivity.this.finish();
    }
  };
  public final View.OnClickListener disagreeListener = new View.OnClickListener()
  {
    public final void onClick(View paramAnonymousView)
    {
      TermConditionActivity.this.setResult(RESULT_CANCELED);
      TermConditionActivity.this.finish();
    }
  };
  
  public final boolean onDown(MotionEvent paramMotionEvent)
  {
    return true;
  }
  
  public final boolean onFling(MotionEvent paramMotionEvent1, MotionEvent paramMotionEvent2, float paramFloat1, float paramFloat2)
  {
    return true;
  }
  
  public final void onLongPress(MotionEvent paramMotionEvent) {}
  
  /**
   * Both buttons are enabled and wired here, so the screen can be left only through Agree,
   * Disagree or the system back key.
   */
  public final void onCreate(Bundle paramBundle)
  {
    Log.i("TermConditionActivity", "onCreate");
    super.onCreate(paramBundle);
    AppUtils.instance.setActivityContentView(this, R.layout.term_condition);
    AppUtils.setTitleText(this, getString(R.string.firsttimesetup));
    Button localButton = (Button)findViewById(R.id.agree_button);
    localButton.setEnabled(true);
    ((Button)findViewById(R.id.disagree_button)).setEnabled(true);
    this.webView = ((WebView)findViewById(R.id.term_condition_contents));
    // Setting a plain WebViewClient keeps links inside this WebView instead of handing them to
    // another app.
    this.webView.setWebViewClient(new WebViewClient());
    // The page is read from the app's assets, so it is available without a network.
    this.webView.loadUrl("file:///android_asset/html/term_condition.html");
    ((Button)findViewById(R.id.agree_button)).setOnClickListener(agreeListener);
    ((Button)findViewById(R.id.disagree_button)).setOnClickListener(disagreeListener);
  }
  
  public final void onShowPress(MotionEvent paramMotionEvent) {}
  
  public final boolean onSingleTapUp(MotionEvent paramMotionEvent)
  {
    return true;
  }
  
  public final boolean onScroll(MotionEvent paramMotionEvent1, MotionEvent paramMotionEvent2, float paramFloat1, float paramFloat2)
  {
    Log.i("TermConditionActivity", "onScroll");
    return true;
  }
}
