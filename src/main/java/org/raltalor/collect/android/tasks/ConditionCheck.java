package org.raltalor.collect.android.tasks;

import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.form.api.FormEntryModel;

/**
 * A walk condition that looks at the event type of each index (4 question, 2 prompt for a new
 * repeat, 8 group, 16 repeat), as the form's model reports it.
 */
public interface ConditionCheck extends FormDef.IncrementCondition {
    boolean isValid(int elementType, FormIndex index);

    @Override
    default boolean passed(Vector indexes, Vector multiplicities, Vector elements, FormDef form) {
        FormIndex index = form.buildIndex(indexes, multiplicities, elements);
        FormEntryModel model = form.getInstance().getRoot().model;
        return isValid(model.getElementType(index), index);
    }
}
