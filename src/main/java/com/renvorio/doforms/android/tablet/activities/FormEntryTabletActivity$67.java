package com.renvorio.doforms.android.tablet.activities;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.obvovan.ptouch.sdk.printdemo.a;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.views.doFormsLinearLayout;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.AnswerWidget;

class FormEntryTabletActivity$67 implements Runnable {
    final /* synthetic */ FormEntryTabletActivity this$0;
    
    public FormEntryTabletActivity$67(final FormEntryTabletActivity this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public void run() {
        final int default_INDEX = FormEntryTabletActivity.DEFAULT_INDEX;
        final StringBuilder sb = new StringBuilder("refreshVariableRepeatCountTables refresh FV, mbSingleWidget:");
        sb.append(this.this$0.singleWidget);
        sb.append(", mFormEntryModel.getFormIndex().ref: ");
        sb.append(this.this$0.formEntryModel.b.getReference());
        sb.append(", bSaving:");
        a.C(sb, this.this$0.saving, "FormEntryTabletActivity");
        // In single-widget mode nothing is refreshed, and only the end is logged.
        if (!this.this$0.singleWidget) {
            Log.i("FormEntryTabletActivity", "refreshVariableRepeatCountTables startDetectANR 2");
            // ANR detection runs from here until stopDetectANR at the end of this branch.
            this.this$0.startDetectANR(this.this$0.defaultPage);
            final LinearLayout linearLayout = (LinearLayout)this.this$0.findViewById(R.id.full_widget_container);
            this.this$0.questionWidgetCache.clear();
            this.this$0.groupWidgetCache.clear();
            this.this$0.fixedTableViews.clear();
            // Unlike the delete-repeat refresh, elementMap is cleared too.
            this.this$0.elementMap.clear();
            this.this$0.answerMap.clear();
            this.this$0.shownFormIndexes.clear();
            FormIndex currentFormIndex = null;
            // The current question's index is kept before currentView is cleared, so focus can be
            // restored after the rebuild.
            if (this.this$0.currentView instanceof QuestionView) {
                currentFormIndex = ((QuestionView)this.this$0.currentView).getFormIndex();
            }
            Log.i("FormEntryTabletActivity", "refreshVariableRepeatCountTables currIdx:" + currentFormIndex);
            this.this$0.currentView = null;
            this.this$0.cleanUpFullWidgetViews();
            linearLayout.removeAllViews();
            // The listener stays off through the rebuild and the jump, and comes back on only at
            // the end.
            this.this$0.questionViewChangeListener.setEnable(false);
            // While saving, nothing is rebuilt and the container stays empty.
            if (!this.this$0.singleWidget && !this.this$0.saving) {
                this.this$0.showQuestionsInFullWidget();
                // If the rebuild set no current view, one is taken from the widget showing the
                // remembered index, and the controller jumps there.
                if (this.this$0.currentView == null) {
                    final View indexView = this.this$0.findViewForIndex((doFormsLinearLayout)this.this$0.findViewById(R.id.inside_widget_container), currentFormIndex);
                    if (indexView instanceof AnswerWidget) {
                        this.this$0.currentView = ((AnswerWidget)indexView).getQuesionView();
                        FormEntryActivity.formController.jumpToIndex(currentFormIndex);
                    }
                    a.z(new StringBuilder("refreshVariableRepeatCountTables currFocus: ").append(indexView).append(", reset mCurrentView:"), this.this$0.currentView, "FormEntryTabletActivity");
                }
            }
            // Skipped when e() returns 1 for the current index.
            if (this.this$0.formEntryModel.e(this.this$0.formEntryModel.b) != 1) {
                TreeElement resolveReference = null;
                // A failed lookup is treated like a deleted node.
                try {
                    resolveReference = this.this$0.formEntryModel.a.getInstance().resolveReference(this.this$0.formEntryModel.b.getReference());
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The repeat count change may have removed the current node. In that case the form
                // restarts from its beginning.
                if (resolveReference != null) {
                    this.this$0.jumpToIndexWithFlag(this.this$0.formEntryModel.b, 1000, true);
                }
                else {
                    Log.i("FormEntryTabletActivity", "refreshVariableRepeatCountTables node has been deleted -> jump to begin");
                    FormEntryActivity.formController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
                }
            }
            this.this$0.questionViewChangeListener.setEnable(true);
            this.this$0.gpsFallbackShown = false;
            this.this$0.cancelANRToast();
            this.this$0.stopDetectANR();
            final int j = FormEntryTabletActivity.DEFAULT_INDEX;
            Log.i("FormEntryTabletActivity", "refreshVariableRepeatCountTables stopDetectANR 2");
            Log.i("FormEntryTabletActivity", "refreshVariableRepeatCountTables refresh FV END (2)");
        }
        else {
            Log.i("FormEntryTabletActivity", "refreshVariableRepeatCountTables refresh FV END (3)");
        }
    }
}
