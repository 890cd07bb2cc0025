package com.renvorio.doforms.android.tablet.activities;

import android.util.Log;
import android.view.View;

import com.renvorio.doforms.android.utilities.TextUtils2;
import com.renvorio.doforms.android.views.TabletRepeatQuestionView;

class FormEntryTabletActivity$64 implements View.OnClickListener {
    final /* synthetic */ FormEntryTabletActivity this$0;
    final /* synthetic */ TabletRepeatQuestionView val$questionView;
    
    public FormEntryTabletActivity$64(final FormEntryTabletActivity this$0, final TabletRepeatQuestionView val$questionView) {
        this.this$0 = this$0;
        this.val$questionView = val$questionView;
    }
    
    @Override
    public void onClick(final View view) {
        // Needs shownFormIndexCount of at least 1. The answer is saved only when the current index
        // is not the last shown one and it validates.
        if (!this.this$0.formEntryModel.b.equals(this.this$0.shownFormIndexes.get(this.this$0.shownFormIndexCount - 1)) && this.this$0.validateCurrentAnswer()) {
            this.this$0.saveCurrentAnswer(false);
        }
        final boolean collapsed = this.val$questionView.isCollapsed();
        Log.i("FormEntryTabletActivity", TextUtils2.buildStringWithFlag("onClick bCollapse: ", ", ", collapsed).append(this.this$0.formEntryModel.b).toString());
        // The label becomes "-" on expand and "+" on collapse. Collapsed sections are keyed by
        // their delete-index reference, and no key is added twice.
        if (collapsed) {
            this.val$questionView.setCollapseSection("-");
            this.this$0.collapsedSectionRefs.remove(this.val$questionView.getDeleteIndex().getReference());
        }
        else {
            this.val$questionView.setCollapseSection("+");
            if (!this.this$0.collapsedSectionRefs.contains(this.val$questionView.getDeleteIndex().getReference())) {
                this.this$0.collapsedSectionRefs.add(this.val$questionView.getDeleteIndex().getReference());
            }
        }
        // Redraws the questions so the new collapsed state takes effect.
        this.this$0.showQuestionsInFullWidget();
    }
}
