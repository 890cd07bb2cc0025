/*
 * Last screen of signup, shown after the account is set up. The "getting started" button opens
 * VideoTutorialActivity on top without finishing this screen, so the user comes back here
 * afterwards. The "done" button returns RESULT_OK to the caller and finishes. The back key marks
 * the result as RESULT_CANCELED before default back handling closes the screen, so the caller can
 * tell done from back. Pause and resume only log.
 */
package com.renvorio.doforms.android.activities.signup;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.DoFormsBaseActivity;
import com.renvorio.doforms.android.activities.VideoTutorialActivity;
import com.renvorio.doforms.android.utilities.AppUtils;

public class SignupSuccessActivity extends DoFormsBaseActivity {

	// add button's listener
	public final View.OnClickListener doneListener = new View.OnClickListener() {
		public void onClick(View v) {
			setResult(RESULT_OK);
			finish();
		}
	};

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set screen title
		AppUtils.setActivityContentView(this, R.layout.signup_success);
		AppUtils.setTitleText(this, getString(R.string.firsttimesetup));

		// set Button
		Button gettingStart = (Button) findViewById(R.id.gettingstart_button);
		gettingStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// show the video tutorial
				Intent gettingstart = new Intent(getApplicationContext(),VideoTutorialActivity.class);
				startActivity(gettingstart);
			}
		});
		// Styling is set in code here rather than taken from the layout.
		gettingStart.setTextColor(Color.WHITE);
		gettingStart.setTypeface(null, Typeface.BOLD);
		Button done = (Button) findViewById(R.id.done_button);
		done.setOnClickListener(doneListener);
	}

	// override back button action
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The result is set before super.onKeyDown runs the default back handling, so the caller
		// receives RESULT_CANCELED.
		case KeyEvent.KEYCODE_BACK:
			setResult(RESULT_CANCELED);
			break;
		}
		// Every other key passes through unchanged.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final void onPause() {
		Log.i("SignupSuccessActivity", "onPause");

		super.onPause();
	}

	@Override
	public final void onResume() {
		Log.i("SignupSuccessActivity", "onResume");

		super.onResume();
	}

}
