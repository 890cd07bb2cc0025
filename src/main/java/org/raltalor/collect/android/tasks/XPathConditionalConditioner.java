package org.raltalor.collect.android.tasks;

import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.instance.TreeReference;

/**
 * A walk condition for the load pass: an element canSkip accepts is stepped over;
 * skipNeedingCalcs tells whether its pending calculations may be left out.
 */
public interface XPathConditionalConditioner extends FormDef.IncrementCondition {
    boolean skipNeedingCalcs(TreeReference ref);

    boolean canSkip(TreeReference ref);

    @Override
    default boolean passed(Vector indexes, Vector multiplicities, Vector elements, FormDef form) {
        return !canSkip(form.getChildInstanceRef(elements, multiplicities));
    }
}
