package com.renvorio.doforms.android.activities;

import android.app.Activity;

import callbacks.NoticeCallback;
import callbacks.SyncListener;

/**
 * Start-up screens receive sync and notice callbacks through these interfaces.
 */
public abstract class BaseStartUpActivity extends Activity implements SyncListener, NoticeCallback {
    public static final int defaultState = 0;
}
