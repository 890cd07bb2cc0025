package com.renvorio.doforms.android.activities;

import android.view.View;

/**
 * Click handler bound to one answer slot. pos is fixed when the handler is created.
 */
class SearchActivity$13 implements View.OnClickListener {
    final SearchActivity this$0;
    final int val$pos;

    public SearchActivity$13(SearchActivity activity, int pos) {
        this.this$0 = activity;
        this.val$pos = pos;
    }

    @Override
    public void onClick(View view) {
        // pos must be a valid index into answerViews when the click arrives.
        this.this$0.answerViews[this.val$pos].showDropDown();
    }
}
