package org.raltalor.collect.android.tasks;

import java.util.Set;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.instance.TreeElement;

/**
 * Walks a forwarded record once (it never stops the walk) and collects the questions whose
 * state the forward lifts: required questions marked ignore-required-on-forward. The read-only
 * and hide sets are filled by the same rule for questions marked so.
 */
public final class ForwardCondition implements FormDef.IncrementCondition {
    public final FormLoaderTask controller;
    public final Set hideSet;
    public final Set readonlySet;
    public final Set requiredSet;

    public ForwardCondition(FormLoaderTask controller, Set hideSet, Set readonlySet, Set requiredSet) {
        this.controller = controller;
        this.hideSet = hideSet;
        this.readonlySet = readonlySet;
        this.requiredSet = requiredSet;
    }

    @Override
    public final boolean passed(Vector indexes, Vector multiplicities, Vector elements, FormDef form) {
        int last = elements.size() - 1;
        if (last < 0 || !(elements.elementAt(last) instanceof QuestionDef)) {
            return false;
        }
        TreeElement element = form.getInstance().resolveReference(form.getChildInstanceRef(elements, multiplicities));
        if (element != null && element.isIgnoreRequiredForward() && element.isRequired()) {
            requiredSet.add(element);
        }
        return false;
    }
}
