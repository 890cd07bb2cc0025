package com.renvorio.doforms.android.tablet.activities;

/**
 * Runs refreshLayout on the activity when this Runnable executes.
 */
class FormEntryTabletActivity$55 implements Runnable {
    final FormEntryTabletActivity activity;

    public FormEntryTabletActivity$55(FormEntryTabletActivity activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.activity.refreshLayout();
    }
}
