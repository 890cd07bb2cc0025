package org.raltalor.collect.android.tasks;

import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;

/**
 * A walk condition over form indexes: FormDef.incrementIndexByCondition stops at the first index
 * isTarget accepts.
 */
public interface IFilterIndex extends FormDef.IncrementCondition {
    boolean isTarget(FormIndex index);

    @Override
    default boolean passed(Vector indexes, Vector multiplicities, Vector elements, FormDef form) {
        return isTarget(form.buildIndex(indexes, multiplicities, elements));
    }
}
