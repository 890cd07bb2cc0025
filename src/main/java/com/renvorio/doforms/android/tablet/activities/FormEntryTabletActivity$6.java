package com.renvorio.doforms.android.tablet.activities;

import android.view.View;

import org.raltalor.collect.android.activities.FormEntryActivity;

/**
 * B0 is decremented only while it is above 1 and C0 is non-empty, so this handler never takes it
 * below 1.
 */
class FormEntryTabletActivity$6 implements View.OnClickListener {
    final FormEntryTabletActivity activity;

    public FormEntryTabletActivity$6(FormEntryTabletActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        if (this.activity.B0 > 1 && this.activity.C0.size() > 0) {
            this.activity.B0--;
            this.activity.showPage(FormEntryActivity.AnimationType.LEFT, true);
        }
    }
}
