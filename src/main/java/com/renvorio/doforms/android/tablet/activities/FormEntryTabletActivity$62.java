package com.renvorio.doforms.android.tablet.activities;

import android.view.View;

import com.obvovan.ptouch.sdk.printdemo.a;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeReference;

class FormEntryTabletActivity$62 implements View.OnClickListener {
    final /* synthetic */ FormEntryTabletActivity this$0;
    final /* synthetic */ FormIndex val$formIndex;
    
    public FormEntryTabletActivity$62(final FormEntryTabletActivity this$0, final FormIndex val$formIndex) {
        this.this$0 = this$0;
        this.val$formIndex = val$formIndex;
    }
    
    @Override
    public void onClick(final View view) {
        // Points a copy of the reference at the previous instance of its last step. With
        // getMultLast() = 3, the clone's last multiplicity becomes 2.
        final int n = this.val$formIndex.getReference().getMultLast() - 1;
        final TreeReference clone = this.val$formIndex.getReference().clone();
        clone.setMultiplicity(-1 + clone.size(), n);
        boolean bWillBeDeleted;
        // With no question selected, the dialog opens without validating or saving anything.
        if (this.this$0.isQuestionSelected()) {
            bWillBeDeleted = clone.equals(this.this$0.formEntryModel.b.getReference().getParentRef());
        }
        else {
            bWillBeDeleted = true;
        }
        final int default_INDEX = FormEntryTabletActivity.DEFAULT_INDEX;
        final StringBuilder sb = new StringBuilder("refreshDeleteSectionControls index ref ");
        sb.append(this.this$0.formEntryModel.b.getReference());
        sb.append(", fi.ref:");
        sb.append(this.val$formIndex.getReference());
        sb.append(", genericRef.ref:");
        sb.append(clone);
        sb.append(", bWillBeDeleted:");
        a.C(sb, bWillBeDeleted, "FormEntryTabletActivity");
        if (bWillBeDeleted) {
            this.this$0.showDeleteRepeatDialog(this.val$formIndex);
        }
        else if (this.this$0.validateCurrentAnswer()) {
            this.this$0.saveCurrentAnswer(false);
            if (this.this$0.isValueChanged && !this.this$0.gpsFallbackShown) {
                this.this$0.showQuestionsInFullWidget();
            }
            this.this$0.showDeleteRepeatDialog(this.val$formIndex);
        }
    }
}
