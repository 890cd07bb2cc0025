package com.renvorio.doforms.android.tablet.activities;

import android.util.Log;

import com.obvovan.ptouch.sdk.printdemo.a;

import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.data.EmailReportData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;

class FormEntryTabletActivity$65 implements FormDef.IncrementCondition {
    final /* synthetic */ FormEntryTabletActivity this$0;
    final /* synthetic */ FormIndex val$searchIndex;
    
    public FormEntryTabletActivity$65(final FormEntryTabletActivity this$0, final FormIndex val$searchIndex) {
        this.this$0 = this$0;
        this.val$searchIndex = val$searchIndex;
    }
    
    // Stops at the first question outside the section or at the first answered one
    @Override
    public boolean passed(final Vector vector, final Vector vector2, final Vector vector3, final FormDef formDef) {
        final int j = vector.size() - 1;
        boolean b = false;
        // Only question levels are tested. Groups and an empty path never stop the search.
        if ((j == -1 || vector3.elementAt(j) instanceof QuestionDef) && j >= 0) {
            final TreeReference childInstanceRef = formDef.getChildInstanceRef((Vector)vector3, (Vector)vector2);
            // Leaving the section ends the search without setting exportPending.
            if (!this.val$searchIndex.getReference().isParentOf(childInstanceRef, false)) {
                a.w("isSectionNotEmpty break at ref: ", "FormEntryTabletActivity", childInstanceRef);
                b = true;
            }
            else {
                final TreeElement resolveReference = formDef.getInstance().resolveReference(childInstanceRef);
                // Missing nodes, non-relevant nodes and null values count as empty, so the search
                // goes on.
                if (resolveReference != null && resolveReference.isRelevant() && resolveReference.getValue() != null) {
                    // An email report whose isNull() is true also counts as empty.
                    if (resolveReference.getValue() instanceof EmailReportData && ((EmailReportData)resolveReference.getValue()).isNull()) {
                        a.w("isSectionNotEmpty EmailReportData isNull ref: ", "FormEntryTabletActivity", childInstanceRef);
                    }
                    else {
                        final int default_INDEX = FormEntryTabletActivity.DEFAULT_INDEX;
                        Log.i("FormEntryTabletActivity", a.k("isSectionNotEmpty break at ref: ", ", val: ", childInstanceRef).append(resolveReference.getValue().getDisplayText()).toString());
                        // Set only when an answered question is found. It is never cleared here.
                        this.this$0.exportPending = true;
                        b = true;
                    }
                }
            }
        }
        return b;
    }
}
