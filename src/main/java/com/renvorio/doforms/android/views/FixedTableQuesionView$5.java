package com.renvorio.doforms.android.views;

import android.view.View;

import org.raltalor.collect.android.views.QuestionView$OnQuestionViewChangeListener;
import org.raltalor.collect.android.views.b_2;

/**
 * Clicking a caption moves focus to its extra question view when there is one, and to the caption
 * view otherwise.
 */
class FixedTableQuesionView$5 implements View.OnClickListener {
    final FixedTableQuesionView this$0;
    final QuestionView$OnQuestionViewChangeListener val$listener2;
    final b_2 val$captionQV;

    public FixedTableQuesionView$5(FixedTableQuesionView fixedTableQuesionView, QuestionView$OnQuestionViewChangeListener qLsnr, b_2 qv) {
        this.this$0 = fixedTableQuesionView;
        this.val$listener2 = qLsnr;
        this.val$captionQV = qv;
    }

    @Override
    public void onClick(View v) {
        com.obvovan.ptouch.sdk.printdemo.a.C(new StringBuilder("onClick v:").append(v).append(", listener!=null: "), this.val$listener2 != null, "FixedTableQuesionView");
        // Without a listener the click only logs.
        if (this.val$listener2 != null) {
            if (this.val$captionQV.getExtraQv() != null) {
                this.val$listener2.onFocusChanged(this.val$captionQV.getExtraQv(), true, true);
            } else {
                this.val$listener2.onFocusChanged(this.val$captionQV, true, true);
            }
        }
    }
}
