package com.renvorio.doforms.android.tablet.activities;

import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.instance.TreeReference;

class FormEntryTabletActivity$63 implements FormDef.IncrementCondition {
    final /* synthetic */ FormEntryTabletActivity this$0;
    
    public FormEntryTabletActivity$63(final FormEntryTabletActivity this$0) {
        this.this$0 = this$0;
    }
    
    // Passes at a repeat group whose instance node uses a checklist
    @Override
    public boolean passed(final Vector vector, final Vector vector2, final Vector vector3, final FormDef formDef) {
        boolean b = false;
        final int j = vector.size() - 1;
        // j is the deepest level. An empty path (j = -1) never passes, because of the j >= 0
        // check.
        if ((j == -1 || vector3.elementAt(j) instanceof GroupDef) && j >= 0 && ((GroupDef)vector3.elementAt(j)).getRepeat()) {
            final TreeReference childInstanceRef = formDef.getChildInstanceRef((Vector)vector3, (Vector)vector2);
            // A reference that resolves to no node does not pass.
            if (formDef.getInstance().resolveReference(childInstanceRef) != null && formDef.getInstance().resolveReference(childInstanceRef).bUseCheckList) {
                b = true;
            }
        }
        return b;
    }
}
