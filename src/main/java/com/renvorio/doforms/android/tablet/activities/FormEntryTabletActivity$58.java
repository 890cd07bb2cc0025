package com.renvorio.doforms.android.tablet.activities;

import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import java.util.Date;

import org.elrovex.core.model.FormIndex;

/**
 * Click handler for the add-repeat dialog. Both buttons reset N_3 and M.
 */
class FormEntryTabletActivity$58 implements DialogInterface.OnClickListener {
    final FormEntryTabletActivity activity;
    final FormIndex index;
    final boolean nextAction;

    public FormEntryTabletActivity$58(FormEntryTabletActivity activity, FormIndex formIndex, boolean nextAction) {
        this.activity = activity;
        this.index = formIndex;
        this.nextAction = nextAction;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int button) {
        switch (button) {
            // -1 is BUTTON_POSITIVE. S is stamped and the flags are reset even if createRepeat
            // throws.
            case -1:
                try {
                    dialog.dismiss();
                    this.activity.createRepeat(this.index);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("FormEntryTabletActivity", "createRepeatDialog onClick null");
                }
                this.activity.S = new Date();
                this.activity.N_3 = false;
                this.activity.M = false;
                break;
            // -2 is BUTTON_NEGATIVE. When nextAction is set, the next action runs 100 ms after
            // dismissal. Any other button does nothing.
            case -2:
                dialog.dismiss();
                if (this.nextAction) {
                    new Handler().postDelayed(new FormEntryTabletActivity$58$1(this), 100L);
                }
                this.activity.N_3 = false;
                this.activity.M = false;
                break;
        }
    }
}
