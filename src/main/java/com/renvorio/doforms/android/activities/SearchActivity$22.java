package com.renvorio.doforms.android.activities;

import android.view.View;

class SearchActivity$22 implements View.OnClickListener {
    final SearchActivity this$0;

    public SearchActivity$22(SearchActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public void onClick(View view) {
        this.this$0.updateDateRangeText();
    }
}
