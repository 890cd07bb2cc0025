/*
 * Dialog click handler for a GeoPointActivity: the positive button returns its current fix through
 * returnLocationResult, the negative one just finishes it, and other buttons do nothing.
 */
package org.raltalor.collect.android.activities;

import android.content.DialogInterface;

/**
 * Returns the location to the calling application
 */
class ReturnLocationClickListener implements DialogInterface.OnClickListener {
    final GeoPointActivity activity;

    public ReturnLocationClickListener(GeoPointActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            activity.returnLocationResult();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            activity.finish();
        }
    }

}
