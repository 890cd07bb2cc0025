package org.raltalor.collect.android.tasks;

import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.QuestionDef;

/**
 * The condition of createRepeatSection's walk: it stops at every question and group, the same
 * positions incrementIndex visits.
 */
public final class ConditionHandler implements FormDef.IncrementCondition {
    @Override
    public boolean passed(Vector indexes, Vector multiplicities, Vector elements, FormDef form) {
        int last = elements.size() - 1;
        return last >= 0 && (elements.elementAt(last) instanceof QuestionDef || elements.elementAt(last) instanceof GroupDef);
    }
}
