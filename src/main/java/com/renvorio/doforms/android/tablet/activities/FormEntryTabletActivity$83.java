package com.renvorio.doforms.android.tablet.activities;

import android.view.View;

/**
 * Save button handler. It forwards to saveForm with false as its argument.
 */
class FormEntryTabletActivity$83 implements View.OnClickListener
{
    final FormEntryTabletActivity owner;

    public FormEntryTabletActivity$83(FormEntryTabletActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.saveForm(false);
    }
}
