package com.renvorio.doforms.android.activities;

import android.widget.RadioGroup;

class SearchActivity$2 implements RadioGroup.OnCheckedChangeListener {
    final SearchActivity this$0;

    public SearchActivity$2(SearchActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        com.obvovan.ptouch.sdk.printdemo.a.n(checkedId, "onCheckedChanged SECOND_Q checkedId:", "SearchActivity");
        this.this$0.updateAnswerWidgets(this.this$0.secondIndex, null);
    }
}
