/*
 * Measures the soft keyboard height and returns it in the result, with the input type, for the
 * activity that launched it. A layout listener compares the root view height with the bottom of
 * the visible frame. A tap, a detected keyboard or the timeout ends the screen, whichever comes
 * first. The timeout also adjusts the static delay for the next launch: 2000 ms after no
 * detection, 1000 ms after one.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import com.renvorio.doforms.android.R;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * Shows an EditText and measures the soft keyboard from the visible display frame. It returns
 * "input type" and "keyboard height" with result RESULT_OK. It finishes on a tap, on
 * detection, or after delayMillis.
 */
public class DetectKeyboardHeightActivity extends Activity {
	
	public final String logTag = getClass().getSimpleName();
	public Date startTime;
	public int inputType = 0;
	/**
	 * Last measured height; reset to 0 whenever a layout pass shows no keyboard.
	 */
	public int keyboardHeight = 0;
	/**
	 * Static, so it carries over between launches in the same process; it is read once, when the
	 * timeout is scheduled.
	 */
	public static int delayMillis = 1000;
	
	@Override
	public final void finish() {
		super.finish();
		// Elapsed milliseconds divided by 1000, e.g. 1500 ms logs 1.5 second(s).
		String s = "finish ELAPSED TIME: " + (com.obvovan.ptouch.sdk.printdemo.SharedHelpers.currentTimeMillis() - this.startTime.getTime()) / 1000.0F
				+ " second(s)";
		Log.i(this.logTag, s);
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detect_keyboard_height);

		EditText editText = (EditText) findViewById(R.id.edit_text);

		// remember start so we can calculate the elapsed time
		this.startTime = new Date();

		// add a click listener for easy closing of this screen
		final View parentLayout = findViewById(android.R.id.content);
		parentLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				StringBuilder builder = new StringBuilder("onClick finish heightDifference:");
				com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(DetectKeyboardHeightActivity.this.keyboardHeight,
						DetectKeyboardHeightActivity.this.logTag, builder);

				// The launching intent itself becomes the result data, so the caller's own extras
				// come back as well.
				Intent intent = DetectKeyboardHeightActivity.this.getIntent();
				intent.putExtra("input type", DetectKeyboardHeightActivity.this.inputType);
				intent.putExtra("keyboard height", DetectKeyboardHeightActivity.this.keyboardHeight);
				DetectKeyboardHeightActivity.this.setResult(Activity.RESULT_OK, intent);
				DetectKeyboardHeightActivity.this.finish();
			}
		});
		// add a message handler to close us after delay ms, if no other
		// events have closed us first
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Log.i(DetectKeyboardHeightActivity.this.logTag, "postDelayed finish heightDifference:"
						+ DetectKeyboardHeightActivity.this.keyboardHeight
						+ ", delayTime:" + delayMillis
						+ ", finishing:" + DetectKeyboardHeightActivity.this.isFinishing());
				// Skips a second setResult and finish when a tap or a detection already ended the
				// screen.
				if (!DetectKeyboardHeightActivity.this.isFinishing()) {
					if (DetectKeyboardHeightActivity.this.keyboardHeight == 0) {
						// no keyboard detected in time: wait longer next time
						DetectKeyboardHeightActivity.delayMillis = 2000;
					} else {
						DetectKeyboardHeightActivity.delayMillis = 1000;
					}

					Intent intent = DetectKeyboardHeightActivity.this.getIntent();
					intent.putExtra("input type", DetectKeyboardHeightActivity.this.inputType);
					intent.putExtra("keyboard height", DetectKeyboardHeightActivity.this.keyboardHeight);
					DetectKeyboardHeightActivity.this.setResult(Activity.RESULT_OK, intent);
					DetectKeyboardHeightActivity.this.finish();
				}
			}
		}, delayMillis);

		//check keyboard height
		ViewTreeObserver treeObserver = parentLayout.getViewTreeObserver();
		Log.d(logTag, "checkKeyboardHeight ViewTreeObserver isAlive:"+ treeObserver.isAlive());

		if (treeObserver.isAlive()) {

				// Runs on every layout pass until it removes itself after a detection.
				parentLayout.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {

						Rect r = new Rect();
						parentLayout.getWindowVisibleDisplayFrame(r);

						parentLayout.measure(0, 0);
						int screenHeight = parentLayout.getRootView().getHeight();

						// Example: root height 1920 with visible bottom 1100 gives 820.
						int heightDifference = screenHeight - r.bottom;
						StringBuilder builder = new StringBuilder("checkKeyboardHeight inputType:");
						builder.append(inputType);
						builder.append(", r.top:");
						builder.append(r.top);
						builder.append(", r.bottom:");
						builder.append(r.bottom);
						builder.append(", r.height:");
						builder.append(r.height());
						builder.append(", prev diff:");
						android.device.StringHelpers.appendPair(keyboardHeight, heightDifference, ", diff:", " vs ", builder);
						Log.i( logTag, builder.append(r.bottom/3).toString());

						// a heightDifference greater than 1/3 (1/4 on large screens) of the current
						// display height (r.bottom) indicates that the keyboard is now visible

						int screenLayout;
						int screenType; //Configuration.SCREENLAYOUT_SIZE_UNDEFINED : 0; _SMALL : 1; NORMAL : 2; LARGE : 3; XLARGE : 4;
						Configuration configuration = getResources().getConfiguration();
						try {
							// If reading the field fails, the code falls back to the small size,
							// which keeps the ratio at 3.
							Field screenLayoutField = configuration.getClass().getDeclaredField("screenLayout");
							screenLayout = screenLayoutField.getInt(configuration);
						} catch (Exception ex) {
							ex.printStackTrace();
							screenLayout = Configuration.SCREENLAYOUT_SIZE_SMALL;
						}
						// Keeps only the size bits of the layout value.
						screenType = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
						com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(screenType, "checkKeyboardHeight screenType(large:3; xlarge:4):", logTag);

						int keepRatio = 3;
						if (screenType >= 3) { //Configuration.SCREENLAYOUT_SIZE_LARGE
							keepRatio = 4;
						}

						// With bottom 1100 the threshold is 366 at ratio 3, or 275 at ratio 4. A
						// difference of 820 passes both.
						if ( heightDifference > (r.bottom/keepRatio) ) {
							DetectKeyboardHeightActivity.this.keyboardHeight = screenHeight - r.bottom;

							// stop listening once the keyboard height is known
							parentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

							Intent intent = DetectKeyboardHeightActivity.this.getIntent();
							intent.putExtra("input type", DetectKeyboardHeightActivity.this.inputType);
							intent.putExtra("keyboard height", DetectKeyboardHeightActivity.this.keyboardHeight);
							DetectKeyboardHeightActivity.this.setResult(Activity.RESULT_OK, intent);
							DetectKeyboardHeightActivity.this.finish();

						} else {
							// keyboard probably just became hidden
							DetectKeyboardHeightActivity.this.keyboardHeight = 0;
						}
					}
				});
		} else {
			//finish this screen ASAP.
			Log.i( logTag, "checkKeyboardHeight 2 inputType:"+ inputType + ", heightDifference:" + keyboardHeight);
			// Reached when the observer is not alive. inputType is still 0 here because it is read
			// from the intent only below.
			Intent intent = DetectKeyboardHeightActivity.this.getIntent();
			intent.putExtra("input type", DetectKeyboardHeightActivity.this.inputType);
			intent.putExtra("keyboard height", DetectKeyboardHeightActivity.this.keyboardHeight);
			DetectKeyboardHeightActivity.this.setResult(Activity.RESULT_OK, intent);
			DetectKeyboardHeightActivity.this.finish();
		}

		// Defaults to 1 when the extra is absent. The listener and timeout run after onCreate
		// returns, so they report this value.
		this.inputType = getIntent().getIntExtra("input type", 1);
		int orientation = getResources().getConfiguration().orientation;
		// Sets the EditText to this input type, so the keyboard that is measured matches it.
		editText.setInputType(this.inputType);

		StringBuilder builder = new StringBuilder("onCreate orientation:").append(orientation).append(", inputType:");
		android.device.StringHelpers.logDebugAppendedValueFirst(this.inputType, logTag, builder);
	}
}
