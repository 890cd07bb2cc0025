package com.renvorio.doforms.android.activities;

import android.view.View;

/**
 * Cancel leaves without saving anything.
 */
class SelectLanguageActivity$1 implements View.OnClickListener {
    final SelectLanguageActivity this$0;

    public SelectLanguageActivity$1(SelectLanguageActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public void onClick(View v) {
        // 0 is RESULT_CANCELED. No data intent is returned, and any selection made on screen is
        // dropped.
        this.this$0.setResult(0, null);
        this.this$0.finish();
    }
}
