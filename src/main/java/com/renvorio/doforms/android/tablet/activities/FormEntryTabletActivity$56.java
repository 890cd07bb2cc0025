package com.renvorio.doforms.android.tablet.activities;

/**
 * Runs refreshLayout on the activity when this Runnable executes.
 */
class FormEntryTabletActivity$56 implements Runnable {
    final FormEntryTabletActivity activity;

    public FormEntryTabletActivity$56(FormEntryTabletActivity activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.activity.refreshLayout();
    }
}
