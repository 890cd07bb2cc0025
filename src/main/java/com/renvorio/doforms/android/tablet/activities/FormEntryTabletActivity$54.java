package com.renvorio.doforms.android.tablet.activities;

import android.os.Build;
import android.util.Log;
import android.view.View;

import com.renvorio.doforms.android.R;

/**
 * Starts the wait-then-print task only while printStatus is START or PRINTING.
 */
class FormEntryTabletActivity$54 implements Runnable {
    final FormEntryTabletActivity activity;
    final int right;

    public FormEntryTabletActivity$54(FormEntryTabletActivity activity, int right) {
        this.activity = activity;
        this.right = right;
    }

    @Override // java.lang.Runnable
    public void run() {
        Log.i("FormEntryTabletActivity", "onLayout OS version: " + Integer.valueOf(Build.VERSION.SDK));
        View v = this.activity.findViewById(R.id.horizontal_scroll_handle);
        com.obvovan.ptouch.sdk.printdemo.a.r(v);
        View view = this.activity.findViewById(R.id.menu_controlling_place_holder);
        int width = view != null ? view.getWidth() : 0;
        if (this.activity.printStatus == FormEntryTabletActivity.PrintStatus.START || this.activity.printStatus == FormEntryTabletActivity.PrintStatus.PRINTING) {
            // Each run in those states starts another task.
            new FormEntryTabletActivity$54$1(this).execute("");
        }
    }
}
