/*
 * Shows a warning that the device has no space left, over a transparent layout. The dialog cannot
 * be cancelled, and its OK button dismisses it and finishes the activity.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.renvorio.doforms.android.R;

/**
 * This displays the ENOSPC dialog.
 */
public class ENOSPCActivity extends Activity {
	public static final int defaultResult = RESULT_CANCELED;

	/**
	 * Taken from the runtime class, so a subclass logs under its own name.
	 */
	public final String logTag;
	public ENOSPCActivity() {
		super();
		logTag = getClass().getName();
	}

	public final DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener()
	{
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Returning true consumes only the search key; every other key goes on to the dialog's
			// default handling.
			return keyCode == KeyEvent.KEYCODE_SEARCH;
		}
	};

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dummy_layout_transparent);

		Log.d(logTag, "onCreate");
		try {
			Log.i(logTag, "createENOSPCDialog");
			AlertDialog warningDialog = new AlertDialog.Builder(ENOSPCActivity.this).create();

			warningDialog.setTitle(getString(R.string.warning));
			warningDialog.setMessage(getString(R.string.No_space_left_on_device));
			warningDialog.setOnKeyListener(keyListener);
			warningDialog.setCancelable(false);

			// This setButton form assigns the positive button, so the click arrives as
			// BUTTON_POSITIVE and finishes the activity.
			warningDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					switch (i) {
					case DialogInterface.BUTTON_POSITIVE:
						dialog.dismiss();
						finish();
						return;
					}
				}
			});
			warningDialog.show();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
