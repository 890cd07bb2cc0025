package com.renvorio.doforms.android.activities;

import android.util.Log;
import android.widget.RadioGroup;

/**
 * Maps a checked radio id back to its language key.
 */
class SelectLanguageActivity$3 implements RadioGroup.OnCheckedChangeListener {
    final SelectLanguageActivity this$0;
    final String[] val$langVal;

    public SelectLanguageActivity$3(SelectLanguageActivity activity, String[] langVal) {
        this.this$0 = activity;
        this.val$langVal = langVal;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Ids run from 1 to the button count. Other ids, such as -1 when the check is cleared, are
        // logged and leave language unchanged.
        if (checkedId > 0 && checkedId <= this.val$langVal.length) {
            this.this$0.language = this.val$langVal[checkedId - 1];
        } else {
            Log.e("SelectLanguageActivity", "Array index out of bound");
        }

    }
}
