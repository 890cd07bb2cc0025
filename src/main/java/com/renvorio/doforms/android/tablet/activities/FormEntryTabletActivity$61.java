package com.renvorio.doforms.android.tablet.activities;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obvovan.ptouch.sdk.printdemo.a;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.views.doFormsLinearLayout;

import java.util.Vector;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.raltalor.collect.android.widgets.doFormsAutoCompleteTextView;

class FormEntryTabletActivity$61 implements DialogInterface.OnClickListener {
    final /* synthetic */ FormEntryTabletActivity this$0;
    final /* synthetic */ FormIndex val$formIndex;
    
    public FormEntryTabletActivity$61(final FormEntryTabletActivity this$0, final FormIndex val$formIndex) {
        this.this$0 = this$0;
        this.val$formIndex = val$formIndex;
    }
    
    @Override
    public void onClick(final DialogInterface dialogInterface, final int n) {
        // Acts only on the positive button (DialogInterface.BUTTON_POSITIVE is -1). Any other
        // button leaves the form unchanged.
        if (n == -1) {
            final int default_INDEX = FormEntryTabletActivity.DEFAULT_INDEX;
            a.D(this.val$formIndex, new StringBuilder("deleteRepeat index.ref:"), "FormEntryTabletActivity");
            int i = 0;
            // Any exception skips every remaining step, including the view rebuild, and only
            // prints a stack trace. The finally block still logs the index the model ends on.
            try {
                // One more than the element multiplicity, so a multiplicity of 0 gives n2 = 1.
                // That value is part of the last-section test below.
                final int n2 = this.this$0.formEntryModel.c(this.val$formIndex).b.getElementMultiplicity() + 1;
                // genericize() drops the instance positions, so this expands to every instance of
                // the repeat in the whole form. The loop counts only those under this index's own
                // parent. With 3 instances under one parent and 2 under another, i is 3 or 2.
                final Vector expandReference = this.this$0.formEntryModel.a.getInstance().expandReference(this.val$formIndex.getReference().genericize());
                for (int j = 0; j < expandReference.size(); ++j) {
                    final int default_INDEX2 = FormEntryTabletActivity.DEFAULT_INDEX;
                    Log.i("FormEntryTabletActivity", "deleteRepeat  v:" + expandReference.get(j));
                    if (this.val$formIndex.getReference().getParentRef().equals(((TreeReference)expandReference.get(j)).getParentRef())) {
                        ++i;
                    }
                }
                final int default_INDEX3 = FormEntryTabletActivity.DEFAULT_INDEX;
                Log.i("FormEntryTabletActivity", "deleteRepeat count:" + i + ", mutiplicity:" + n2);
                // The only remaining section is cleared instead of removed
                if (i == 1 && n2 == 1) {
                    Log.i("FormEntryTabletActivity", "deleteRepeat last section: CLEAR VALUE ONLY!");
                    this.this$0.clearLastSectionData(this.val$formIndex);
                }
                else {
                    Log.i("FormEntryTabletActivity", "deleteRepeat mAutoStampQuestionList.size:" + this.this$0.autoStampQuestionList.size());
                    // This loop only logs the auto-stamp questions. It changes nothing.
                    for (final TreeReference treeReference : (Vector<TreeReference>)this.this$0.autoStampQuestionList) {
                        final TreeElement resolveReference = this.this$0.formEntryModel.a.getInstance().resolveReference(treeReference);
                        final int default_INDEX6 = FormEntryTabletActivity.DEFAULT_INDEX;
                        Log.i("FormEntryTabletActivity", "deleteRepeat questionRef:" + treeReference + ", elm:" + resolveReference);
                    }
                    // deleteRepeat returns the index to continue from. Jumping to it keeps the
                    // controller off the removed node.
                    final FormIndex c = org.raltalor.collect.android.activities.FormEntryActivity.formController.deleteRepeat(this.val$formIndex);
                    org.raltalor.collect.android.activities.FormEntryActivity.formController.jumpToIndex(c);
                }
                // The keyboard is hidden only in full-widget mode, only while the printing flag is
                // set, and only for a focused text input.
                if (!this.this$0.singleWidget) {
                    View currentFocus = null;
                    if (this.this$0.currentView == null) {
                        currentFocus = ((doFormsLinearLayout)this.this$0.findViewById(R.id.inside_widget_container)).findFocus();
                    }
                    else {
                        currentFocus = this.this$0.currentView.findFocus();
                    }
                    final int default_INDEX7 = FormEntryTabletActivity.DEFAULT_INDEX;
                    final StringBuilder sb = new StringBuilder("deleteRepeat currFocus:");
                    sb.append(currentFocus);
                    String s;
                    if (currentFocus != null) {
                        s = ", isFocused:" + currentFocus.isFocused();
                    }
                    else {
                        s = "";
                    }
                    Log.d("FormEntryTabletActivity", sb.append(s).toString());
                    if (this.this$0.printing) {
                        this.this$0.hideMenuPopup();
                        if (currentFocus != null && currentFocus.isFocused() && (currentFocus instanceof EditText || currentFocus instanceof doFormsAutoCompleteTextView)) {
                            ((InputMethodManager)this.this$0.getSystemService("input_method")).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                            Log.i("FormEntryTabletActivity", "deleteRepeat hide keyboard");
                        }
                    }
                }
                // Every cache is emptied before the views are removed and rebuilt, so no widget or
                // answer tied to the deleted instance survives.
                final LinearLayout linearLayout = (LinearLayout)this.this$0.findViewById(R.id.full_widget_container);
                this.this$0.questionWidgetCache.clear();
                this.this$0.groupWidgetCache.clear();
                this.this$0.fixedTableViews.clear();
                this.this$0.answerMap.clear();
                this.this$0.shownFormIndexes.clear();
                this.this$0.cleanUpFullWidgetViews();
                // The change listener is off only while the views are removed. It is back on
                // before the questions are rebuilt.
                this.this$0.questionViewChangeListener.setEnable(false);
                linearLayout.removeAllViews();
                this.this$0.questionViewChangeListener.setEnable(true);
                this.this$0.showQuestionsInFullWidget();
                // Returns to the model's current index once the rebuild is done.
                this.this$0.jumpToIndexWithFlag(this.this$0.formEntryModel.b, 1000, true);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                final int default_INDEX8 = FormEntryTabletActivity.DEFAULT_INDEX;
                a.D(this.this$0.formEntryModel.b, new StringBuilder("deleteRepeat end: curr index.ref:"), "FormEntryTabletActivity");
            }
        }
    }
}
