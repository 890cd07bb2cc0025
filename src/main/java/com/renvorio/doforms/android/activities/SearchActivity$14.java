package com.renvorio.doforms.android.activities;

import com.renvorio.doforms.android.listeners.ItemChangeListener;

/**
 * Runs when the first question's selection changes.
 */
class SearchActivity$14 implements ItemChangeListener {
    final SearchActivity this$0;

    public SearchActivity$14(SearchActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public void OnChange(Object item) {
        // Leaves range editing on the first select button before the answer widgets for question 0
        // are rebuilt.
        this.this$0.exitRangeEdit(this.this$0.selectEditButtons[0]);
        this.this$0.updateAnswerWidgets(0, null);
        // The second question's list is refreshed only when isRememberGet() is true.
        if (this.this$0.isRememberGet()) {
            this.this$0.updateQuestionList(0, this.this$0.secondIndex);
        }

    }
}
