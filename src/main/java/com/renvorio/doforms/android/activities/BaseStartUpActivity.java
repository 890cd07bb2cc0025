/*
 * Abstract base for start-up activities that also receive sync and notice callbacks; it adds only
 * a state constant of zero.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;

import com.renvorio.doforms.android.listeners.NoticeCallback;
import com.renvorio.doforms.android.listeners.SyncListener;

public abstract class BaseStartUpActivity extends Activity implements SyncListener, NoticeCallback {
    public static final int defaultState = 0;
}
