package com.renvorio.doforms.android.tablet.activities;

import android.util.Log;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.R;

import org.elrovex.core.model.FormIndex;
import org.raltalor.collect.android.activities.FormEntryActivity;

class FormEntryTabletActivity$69 implements Runnable {
    final /* synthetic */ FormEntryTabletActivity this$0;
    
    public FormEntryTabletActivity$69(final FormEntryTabletActivity this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public void run() {
        // This refresh has no single-widget or saving check, no ANR detection and no listener
        // toggling. Any exception reaches the caller of run().
        final int default_INDEX = FormEntryTabletActivity.DEFAULT_INDEX;
        Log.i("FormEntryTabletActivity", "refreshVariableRepeatCountTablesE2B refresh FV");
        final LinearLayout linearLayout = (LinearLayout)this.this$0.findViewById(R.id.full_widget_container);
        this.this$0.questionWidgetCache.clear();
        this.this$0.groupWidgetCache.clear();
        this.this$0.fixedTableViews.clear();
        this.this$0.elementMap.clear();
        this.this$0.answerMap.clear();
        this.this$0.shownFormIndexes.clear();
        this.this$0.cleanUpFullWidgetViews();
        linearLayout.removeAllViews();
        this.this$0.showQuestionsInFullWidget();
        // When the current node no longer exists after the rebuild, the controller goes to the
        // beginning of the form.
        if (this.this$0.formEntryModel.a.getInstance().resolveReference(this.this$0.formEntryModel.b.getReference()) != null) {
            this.this$0.jumpToIndexWithFlag(this.this$0.formEntryModel.b, 1000, true);
        }
        else {
            Log.i("FormEntryTabletActivity", "refreshVariableRepeatCountTablesE2B node has been deleted -> jump to begin");
            FormEntryActivity.formController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        }
    }
}
