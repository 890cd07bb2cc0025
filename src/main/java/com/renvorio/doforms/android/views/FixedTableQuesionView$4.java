package com.renvorio.doforms.android.views;

import android.view.View;

/**
 * Only check changes matter here; they invalidate the score card, while clicks and comment edits
 * are ignored.
 */
class FixedTableQuesionView$4 implements ScoreCardView$OnScoreCardChangeListener {
    final FixedTableQuesionView this$0;

    public FixedTableQuesionView$4(FixedTableQuesionView this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCommentChanged(doFormsEditText btnWithComment, boolean afterTextChanged) {
    }

    @Override
    public boolean onCheckedChanged(ScoreCardView view) {
        this.this$0.invalidateScoreCard();
        return true;
    }
}
