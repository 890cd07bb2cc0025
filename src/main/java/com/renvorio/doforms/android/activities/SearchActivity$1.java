package com.renvorio.doforms.android.activities;

import android.widget.RadioGroup;

/**
 * Listener for the first question's radio group. Any change rebuilds the answer widgets for
 * question 0 with no preset value.
 */
class SearchActivity$1 implements RadioGroup.OnCheckedChangeListener {
    final SearchActivity this$0;

    public SearchActivity$1(SearchActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        com.obvovan.ptouch.sdk.printdemo.a.n(checkedId, "onCheckedChanged checkedId:", "SearchActivity");
        // The null means no answer is carried over into the rebuilt widgets.
        this.this$0.updateAnswerWidgets(0, null);
    }
}
