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

/**
 * Checked at each step through a retrieved record. Questions marked read-only, required or
 * hidden on retrieve get that state; on the first load of the record (no stored status) answers
 * marked clear-on-retrieve go back to the form's value, and a matching table group is recorded
 * and reported with true, as ClearOnEditCondition does for edits.
 */
public final class ClearOnRetrieveCondition implements FormDef.IncrementCondition {
    public final FormLoaderTask controller;
    public final String status;
    public final Vector clearedReferences;
    public final FormEntryController formController;
    public final String formPath;
    public final FormEntryModel model;

    public ClearOnRetrieveCondition(FormLoaderTask controller, String status, Vector clearedReferences,
                                    FormEntryController formController, String formPath, FormEntryModel model) {
        this.controller = controller;
        this.status = status;
        this.clearedReferences = clearedReferences;
        this.formController = formController;
        this.formPath = formPath;
        this.model = model;
    }

    @Override
    public final boolean passed(Vector indexes, Vector multiplicities, Vector elements, FormDef form) {
        int last = indexes.size() - 1;
        if (last < 0 || !(elements.elementAt(last) instanceof QuestionDef || elements.elementAt(last) instanceof GroupDef)) {
            return false;
        }
        TreeReference ref = form.getChildInstanceRef(elements, multiplicities);
        TreeElement element = form.getInstance().resolveReference(ref);
        if (element == null) {
            return false;
        }
        boolean firstLoad = status == null || status.length() == 0;
        if (elements.elementAt(last) instanceof GroupDef) {
            if (firstLoad && element.isClearOnRetrieve()
                    && (element.dataType == 18 || element.getParent() != null && element.getParent().dataType == 18)) {
                Log.i("FormLoaderTask", "checkClearOnRetrieve CLEAR TABLE: " + element.getName());
                clearedReferences.add(ref.genericize());
                return true;
            }
            return false;
        }
        if (element.isReadOnlyOnRetrieve()) {
            element.setEnabled(false);
        }
        if (element.isRequiredOnRetrieve()) {
            element.setRequired(true);
        }
        if (element.isHideOnRetrieve()) {
            element.setRelevant(false);
        }
        if (firstLoad && element.isClearOnRetrieve()) {
            Log.i("FormLoaderTask", "checkClearOnRetrieve CLEAR: " + element.getName());
            element.setAnswer(controller.getClearAnswer(formController, formPath, controller.currentElement, element));
            element.state |= 1;
            model.formDef.triggerTriggerables(element.getRef());
        }
        return false;
    }
}
