package com.renvorio.doforms.android.tablet.activities;

import android.content.Intent;

import com.renvorio.doforms.android.activities.DetectKeyboardHeightActivity;

class FormEntryTabletActivity$81 implements Runnable
{
    final FormEntryTabletActivity owner;
    final int inputType;

    public FormEntryTabletActivity$81(FormEntryTabletActivity owner, int inputType) {
        this.owner = owner;
        this.inputType = inputType;
    }

    @Override
    public void run() {
        // The result comes back to owner with request code 13. The value is passed under the
        // "input type" extra key.
        Intent i = new Intent(owner,DetectKeyboardHeightActivity.class);
        i.putExtra("input type", inputType);
        owner.startActivityForResult(i, 13);
    }
}
