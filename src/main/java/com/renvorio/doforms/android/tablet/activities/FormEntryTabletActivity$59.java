package com.renvorio.doforms.android.tablet.activities;

import android.util.Log;
import android.view.View;

import com.renvorio.doforms.android.views.TabletRepeatQuestionView;

import java.util.Iterator;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;

/**
 * "Add new" handler for a repeat section. It validates and saves the current answer, may collapse
 * the previous instance, and then creates the repeat.
 */
class FormEntryTabletActivity$59 implements View.OnClickListener {
    final FormEntryTabletActivity activity;
    final FormIndex index;
    final TabletRepeatQuestionView questionView;

    public FormEntryTabletActivity$59(FormEntryTabletActivity activity, FormIndex formIndex, TabletRepeatQuestionView tabletRepeatQuestionView) {
        this.activity = activity;
        this.index = formIndex;
        this.questionView = tabletRepeatQuestionView;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        com.obvovan.ptouch.sdk.printdemo.a.D(this.index, new StringBuilder("refreshAddNewSectionControls [Add new] A "), "FormEntryTabletActivity");
        // An invalid answer stops everything here.
        if (this.activity.validateCurrentAnswer()) {
            this.activity.saveCurrentAnswer(false);
            if (this.activity.isValueChanged && !this.activity.gpsFallbackShown) {
                this.activity.showQuestionsInFullWidget();
            }
            this.activity.clearFocusAndHideKeyboard(true, true);
            TreeReference templateRef = this.index.getReference();
            TreeElement repeatTree = this.activity.x.a.getInstance().getTemplatePath(templateRef);
            Log.i("FormEntryTabletActivity", "refreshAddNewSectionControls ref:" + templateRef + ", isAutoCollapseRepeat: " + repeatTree.isAutoCollapseRepeat());
            if (repeatTree.isAutoCollapseRepeat() && !this.questionView.isCollapsed()) {
                // Collapse the previous repeat instance before adding a new one
                int mult = this.index.getReference().getMultLast();
                TreeReference collapseRef = this.index.getReference().clone();
                // size() - 1 is the last step of the reference. For example, if the last
                // multiplicity is 3, the collapse reference ends in multiplicity 2.
                collapseRef.setMultiplicity(collapseRef.size() - 1, mult - 1);
                Log.i("FormEntryTabletActivity", "refreshAddNewSectionControls collapse ref:" + collapseRef);
                this.questionView.setCollapseSection("+");
                // The contains check keeps duplicate references out of collapsedSectionRefs.
                if (!this.activity.collapsedSectionRefs.contains(collapseRef)) {
                    this.activity.collapsedSectionRefs.add(collapseRef);
                }
            }
            // Changed elements are cleared before the new repeat is created.
            this.activity.changedTreeElements.clear();
            this.activity.createRepeat(this.index);
            Log.i("FormEntryTabletActivity", "refreshAddNewSectionControls mAutoStampQuestionList.size:" + this.activity.m1.size());
            // This loop only logs each m1 reference with its resolved element.
            Iterator it = this.activity.m1.iterator();
            while (it.hasNext()) {
                TreeReference questionRef = (TreeReference) it.next();
                TreeElement elm = this.activity.x.a.getInstance().resolveReference(questionRef);
                Log.i("FormEntryTabletActivity", "refreshAddNewSectionControls questionRef:" + questionRef + ", elm:" + elm);
            }
        }
    }
}
