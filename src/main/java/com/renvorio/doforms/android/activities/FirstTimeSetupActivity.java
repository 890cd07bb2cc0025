/*
 * A first-time setup screen that shows a bundled HTML page in a WebView, with back, cancel and
 * next buttons, and returns the choice to its caller as an activity result. Back, and next when a
 * network is available, finish with RESULT_OK and an "action" extra. Next without a network shows
 * managed dialog 1, a no-internet notice that cannot be cancelled, and the screen stays open.
 * Cancel finishes with RESULT_CANCELED and no data.
 */
package com.renvorio.doforms.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;

public final class FirstTimeSetupActivity extends DoFormsBaseActivity {
	public AlertDialog dialog;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title feature must be requested before setContentView, and its layout is set
		// with setFeatureInt afterwards.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.first_time_setup_web);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_menu_title);

		// set title
		((TextView) findViewById(R.id.title_text)).setText(
				getString(R.string.app_name) + " > " + getString(R.string.firsttimesetup));

		WebView contents = (WebView) findViewById(R.id.first_time_contents);
		// A plain WebViewClient keeps links clicked in the page inside this WebView instead of
		// handing them to a browser.
		contents.setWebViewClient(new WebViewClient());
		contents.loadUrl("file:///android_asset/html/first_time_setup.html");

		((Button) findViewById(R.id.back_button))
				.setOnClickListener(backListener);

		((Button) findViewById(R.id.cancel_button))
				.setOnClickListener(cancelListener);

		((Button) findViewById(R.id.next_button))
				.setOnClickListener(nextListener);
	}

	public final View.OnClickListener nextListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (!AppUtils.instance.isNetworkAvailable(FirstTimeSetupActivity.this)) {
				// showDialog builds dialog 1 through onCreateDialog the first time and reuses that
				// instance on later calls.
				showDialog(1);
			} else {
				String s = "back";
				// The result extra "action" becomes "next_back".
				Intent localIntent = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.intentWithExtra("action", "next_" + s);
				FirstTimeSetupActivity.this.setResult(RESULT_OK, localIntent);
				FirstTimeSetupActivity.this.finish();
			}
		}
	};


	public final View.OnClickListener backListener = new View.OnClickListener() {

		public void onClick(View v) {
			String s = "back";
			// The result extra "action" becomes "action_back".
			Intent localIntent = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.intentWithExtra("action", "action_" + s);
			FirstTimeSetupActivity.this.setResult(RESULT_OK, localIntent);
			FirstTimeSetupActivity.this.finish();
		}
	};


	public final View.OnClickListener cancelListener = new View.OnClickListener() {

		public void onClick(View v) {
			// No data intent is returned with the cancel result.
			setResult(RESULT_CANCELED, null);
			FirstTimeSetupActivity.this.finish();
		}
	};


	@Override
	public final Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			this.dialog = new AlertDialog.Builder(this).create();
			this.dialog.setCancelable(false);

			View alertView = View.inflate(this, R.layout.no_internet_dialog, null);
			ImageView imageView = (ImageView) alertView.findViewById(R.id.image);
			imageView.setImageResource(android.R.drawable.ic_dialog_info);
			((TextView) alertView.findViewById(R.id.text)).setText(
					FirstTimeSetupActivity.this.getString(R.string.no_internet_start_setup_msg));
			this.dialog = new AlertDialog.Builder(this).create();
			this.dialog.setCancelable(false);
			// The inflated info icon and message are shown as the dialog's custom title. The close
			// button only dismisses the dialog and leaves the user on this screen.
			this.dialog.setCustomTitle(alertView);
			this.dialog.setButton(getString(R.string.close),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			return this.dialog;
		}
		// Any id other than 1 gets no dialog.
		return null;
	}
}
