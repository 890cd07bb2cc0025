package com.renvorio.doforms.android.tablet.activities;

import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;

/**
 * Returns true for a non-group element of data type 17 that has no ref, or is relevant and not
 * hideInMobile. It also returns true for a repeat element once menuBarState reaches 100 and the
 * element or its parent is type 18.
 */
class FormEntryTabletActivity$85 implements FormDef.IncrementCondition {
    final FormEntryTabletActivity activity;

    public FormEntryTabletActivity$85(FormEntryTabletActivity formEntryTabletActivity) {
        this.activity = formEntryTabletActivity;
    }

    @Override
    public boolean passed(Vector vector, Vector vector2, Vector vector3, FormDef formDef) {
        int size = vector.size() - 1;
        TreeReference treeReference;
        TreeElement resolveReference;
        boolean z;
        // size is the index of the last level; an empty path gives -1, skips both branches and
        // returns false.
        if (size != -1 && !(vector3.elementAt(size) instanceof GroupDef)) {
            treeReference = formDef.getChildInstanceRef(vector3, vector2);
            TreeElement resolveReference2 = formDef.getInstance().resolveReference(treeReference);
            if (resolveReference2 != null) {
                if ((resolveReference2.getRef() == null || (resolveReference2.isRelevant() && !resolveReference2.hideInMobile)) && resolveReference2.dataType == 17) {
                    return true;
                }
            }
        } else if (size >= 0 && ((GroupDef) vector3.elementAt(size)).getRepeat()) {
            treeReference = formDef.getChildInstanceRef(vector3, vector2);
            if (formDef.getInstance().resolveReference(treeReference) != null) {
                // Count repeat instances; passes once 100 are reached on a type-18 element or parent
                this.activity.menuBarState = this.activity.menuBarState + 1;
                resolveReference = formDef.getInstance().resolveReference(treeReference);
                z = resolveReference.dataType == 18 || resolveReference.getParent().dataType == 18;
                if (this.activity.menuBarState >= 100 && z) {
                    return true;
                }
            }
        }
        return false;
    }
}
