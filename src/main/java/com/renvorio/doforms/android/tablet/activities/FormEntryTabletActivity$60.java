package com.renvorio.doforms.android.tablet.activities;

import android.view.View;

import org.elrovex.core.model.FormIndex;

/**
 * Opens the add-repeat dialog for the captured index, passing false as the second argument.
 */
class FormEntryTabletActivity$60 implements View.OnClickListener {
    final FormEntryTabletActivity activity;
    final FormIndex index;

    public FormEntryTabletActivity$60(FormEntryTabletActivity activity, FormIndex index) {
        this.activity = activity;
        this.index = index;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        this.activity.showAddRepeatDialog(this.index, false);
    }
}
