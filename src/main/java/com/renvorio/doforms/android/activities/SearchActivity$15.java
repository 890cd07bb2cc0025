package com.renvorio.doforms.android.activities;

import com.renvorio.doforms.android.listeners.ItemChangeListener;

/**
 * Runs when the second question's selection changes.
 */
class SearchActivity$15 implements ItemChangeListener {
    final SearchActivity this$0;

    public SearchActivity$15(SearchActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public void OnChange(Object item) {
        // Unlike the first question, this path always refreshes the question list, with no
        // isRememberGet() check.
        this.this$0.exitRangeEdit(this.this$0.selectEditButtons[this.this$0.secondIndex]);
        this.this$0.updateAnswerWidgets(this.this$0.secondIndex, null);
        this.this$0.updateQuestionList(this.this$0.secondIndex, 0);
    }
}
