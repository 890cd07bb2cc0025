package com.renvorio.doforms.android.tablet.activities;

import java.util.Iterator;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.instance.TreeReference;

/**
 * Returns true only when the innermost repeat group has no instance node at the current
 * multiplicities and its generic reference matches one in owner.categoryElements.
 */
class FormEntryTabletActivity$71 implements FormDef.IncrementCondition
{
    final FormEntryTabletActivity owner;

    public FormEntryTabletActivity$71(FormEntryTabletActivity owner) {
        this.owner = owner;
    }

    @Override
    public boolean passed(Vector repeatContextIndices,
                          Vector repeatContextMultiplicities,
                          Vector currentElements, FormDef formDef) {

        TreeReference ref1;
        // This is -1 when there is no repeat context, and that case returns false.
        int repeatContextIndicesIndex = repeatContextIndices.size() - 1;
        if (repeatContextIndicesIndex == -1 || currentElements.elementAt(repeatContextIndicesIndex) instanceof GroupDef) {
            // A group without repeat returns false. A non-group element also ends at false.
            if (repeatContextIndicesIndex >= 0 && ((GroupDef) currentElements.elementAt(repeatContextIndicesIndex)).getRepeat()) {
                TreeReference tr = formDef.getChildInstanceRef(currentElements,
                        repeatContextMultiplicities);
                if (formDef.getInstance().resolveReference(tr) == null) {
                    for (Iterator i = owner.categoryElements.iterator(); i
                            .hasNext();) {
                        ref1 = (TreeReference) i.next();
                        // genericize drops multiplicities, so any instance of the same repeat
                        // matches.
                        if (tr.genericize().equals(ref1.genericize())) {
                            com.obvovan.ptouch.sdk.printdemo.a.w("showExceedMaximumWarning ref1: ",
                                    "FormEntryTabletActivity", ref1);
                            return true;
                        }
                    }
                }
            } else
                return false;
        }


        return false;
    }
}
