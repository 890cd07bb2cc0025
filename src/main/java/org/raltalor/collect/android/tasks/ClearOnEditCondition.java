/*
 * Resets answers flagged clear-on-edit as the form definition walks its elements and asks this
 * condition at each step. For a question element it writes the answer supplied by the loader task,
 * sets the lowest bit of the element's state and re-runs the triggerables that depend on it. For a
 * group whose element, or whose parent, has data type 18, the answer is left alone and the
 * genericized reference is added to the shared clearedReferences vector instead. Only that group
 * case returns true.
 */
package org.raltalor.collect.android.tasks;

import android.util.Log;

import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;

public final class ClearOnEditCondition implements FormDef.IncrementCondition {
    public final Vector clearedReferences;
    public final FormEntryController prompt;
    public final String formPath;
    public final FormEntryModel entryController;
    public final FormLoaderTask controller;

    public ClearOnEditCondition(FormLoaderTask cyController, Vector clrdRfrncs,
                         FormEntryController prmpt, String frmPat, FormEntryModel entryController) {
        controller = cyController;
        clearedReferences = clrdRfrncs;
        prompt = prmpt;
        formPath = frmPat;
        this.entryController = entryController;
    }

    // Clears answers marked clear-on-edit; matching table groups are only collected.
    @Override
    public final boolean passed(Vector promptIndex, Vector foreIndex,
                       Vector backIndex, FormDef forDef) {
        // An empty promptIndex gives last -1, and the trailing last >= 0 check then rejects it, so
        // only a non-empty index whose last entry is a question or a group is examined.
        int last = promptIndex.size() - 1;
        if ((last == -1 || backIndex.elementAt(last) instanceof QuestionDef
                || backIndex.elementAt(last) instanceof GroupDef) && last >= 0) {
            TreeReference childInstanceRef = forDef.getChildInstanceRef(backIndex, foreIndex);
            TreeElement element = forDef.getInstance().resolveReference(childInstanceRef);
            if (backIndex.elementAt(last) instanceof GroupDef) {
                if (element != null && element.isClearOnEdit()
                        && (element.dataType == 18
                        || element.getParent() != null && element.getParent().dataType == 18)) {
                    Log.i("FormLoaderTask", "checkClearOnEdit CLEAR TABLE: " + element.getName());
                    // The reference is genericized before it is stored, so the collected entry
                    // stands for the table path in general rather than one numbered repeat.
                    clearedReferences.add(childInstanceRef.genericize());
                    return true;
                }
            } else if (element != null && element.isClearOnEdit()) {
                Log.i("FormLoaderTask", "checkClearOnEdit CLEAR: " + element.getName());
                element.setAnswer(controller.getClearAnswer(prompt, formPath, controller.currentElement, element));
                // Sets bit 1 of the state flags on top of the bits already there.
                element.state |= 1;
                // Re-evaluates the expressions that depend on this reference, so values computed
                // from it see the cleared answer.
                entryController.formDef.triggerTriggerables(element.getRef());
            }
        }
        return false;
    }
}
