/*
 * Hands the raw index vectors of each visited element to the owning activity's changedIndexes,
 * changedElements and changedMultiplicities, and resolves the instance reference when the deepest
 * element is a repeat group. It returns true on every call.
 */
package com.renvorio.doforms.android.tablet.activities;

import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.instance.TreeReference;

// Records the raw index parts of each visited element on the activity.
class ChangeRecordingCondition implements FormDef.IncrementCondition {
  final FormEntryHSActivity owner;

  public ChangeRecordingCondition(FormEntryHSActivity activity) {
    owner = activity;
  }

  @Override
  public boolean passed(Vector Indexes, Vector Multiplicities, Vector Elements, FormDef formDef) {
    owner.changedIndexes = Indexes;
    owner.changedElements = Elements;
    owner.changedMultiplicities = Multiplicities;
    int currentLevel = Indexes.size() - 1;
    if ((currentLevel == -1) ||
      (Elements.elementAt(currentLevel) instanceof GroupDef)) {
      // currentLevel is -1 at the form root; the >= 0 test keeps elementAt from being called with
      // -1 there.
      if (currentLevel >= 0 && ((GroupDef) Elements.elementAt(currentLevel)).getRepeat()) {
        TreeReference ref = formDef.getChildInstanceRef(Elements, Multiplicities);
        formDef.getInstance().resolveReference(ref);
      }
    }
    return true;
  }
}
