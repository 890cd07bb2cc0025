package com.renvorio.doforms.android.tablet.activities;

import android.view.ViewGroup;

import com.renvorio.doforms.android.R;

/**
 * mode picks the action. 0 hides no-print views inside full_widget_container; any other value runs
 * the first action queued on the activity (pendingActions).
 */
public final class FormEntryHsRunnable implements Runnable {
    public final int mode;
    public final FormEntryHSActivity activity;

    public FormEntryHsRunnable(FormEntryHSActivity formEntryHSActivity, int i) {
        this.mode = i;
        this.activity = formEntryHSActivity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                int i = FormEntryHSActivity.ZERO;
                FormEntryTabletActivity.hideNoPrintView((ViewGroup) this.activity.findViewById(R.id.full_widget_container), "full_widget_container");
                return;
            default:
                if (this.activity.pendingActions.size() > 0) {
                    ((Runnable) this.activity.pendingActions.remove(0)).run();
                }
                return;
        }
    }
}
