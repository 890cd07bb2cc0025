/*
 * Abstract Activity base that adds only DEFAULT_STATE, equal to 0.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;

public abstract class BaseActivity extends Activity {

	public static final int DEFAULT_STATE = 0;
	
}
