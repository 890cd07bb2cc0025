package com.renvorio.doforms.android.tablet.activities;

import android.util.Log;

/**
 * mode 0 shows the saved answer at the current index again; every other value runs the auto stamp, so unknown modes fall
 * through to the second action.
 */
public final class TabletActivityRunnable implements Runnable {
    public final int mode;
    public final FormEntryTabletActivity activity;

    public TabletActivityRunnable(FormEntryTabletActivity formEntryActivity, int i) {
        this.mode = i;
        this.activity = formEntryActivity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                int i = FormEntryTabletActivity.DEFAULT_INDEX;
                this.activity.refreshAnswer(this.activity.mFormEntryModel.currentIndex);
                return;
            default:
                int i2 = FormEntryTabletActivity.DEFAULT_INDEX;
                this.activity.triggerAutoStampWhenSpecifiedQuestionAnswered();
                Log.i("FormEntryTabletActivity", "runOnUiThreadBlocking saveCurrentAnswer");
                return;
        }
    }
}
