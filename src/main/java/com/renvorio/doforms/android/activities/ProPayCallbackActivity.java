/*
 * Receives a callback whose data URI, when present, brings FormEntryHSActivity forward with
 * FLAG_ACTIVITY_SINGLE_TOP, so an instance already on top is reused rather than stacked, then
 * closes itself; without a URI it stays open.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.renvorio.doforms.android.tablet.activities.FormEntryHSActivity;

public class ProPayCallbackActivity extends Activity {
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("ProPayCallbackActivity", "onCreate");
		final android.net.Uri uri = getIntent().getData();
		if (uri != null){
			final Intent i = new Intent(this, FormEntryHSActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			finish();
		}
	}
	
	@Override
	public final void onDestroy(){
		super.onDestroy();
		Log.d("ProPayCallbackActivity", "onDestroy: ");
	}
}
