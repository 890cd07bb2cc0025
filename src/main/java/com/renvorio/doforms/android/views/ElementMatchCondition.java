/*
 * Supplies a form-walking condition that passes only at the repeat instance or question whose data
 * node is one given tree element. The target element and the table layout are fixed at
 * construction. passed() builds an instance reference for the current position, resolves it
 * against the form instance and compares the result by identity.
 */
package com.renvorio.doforms.android.views;

import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;

/**
 * Used by doFormsTableLayout.findFormIndexByTreeElement to locate the form index of a cell's tree
 * element.
 */
class ElementMatchCondition implements FormDef.IncrementCondition
{
    public ElementMatchCondition(final doFormsTableLayout table, final TreeElement te)
    {
        this.layout = table;
        this.element = te;
    }
    
    final TreeElement element;
    final doFormsTableLayout layout;
    
    @Override
    // Passes when the current repeat group or question resolves to the target element.
    public boolean passed(Vector indexes, Vector multiples, Vector indexedElements, FormDef def)
    {
        // The last entry in indexes is the element being visited; an empty vector gives -1, the
        // form root, which never passes.
        int currentPosition = indexes.size() - 1;
        // groups only pass when they are repeats.
        if (currentPosition == -1 || indexedElements.elementAt(currentPosition) instanceof GroupDef)
        {
            if (currentPosition >= 0 && ((GroupDef) indexedElements.elementAt(currentPosition)).getRepeat())
            {
                // The reference is built from the whole element path plus multiplicities, so each
                // repeat instance resolves to its own node.
                TreeReference ref = def.getChildInstanceRef(indexedElements, multiples);
                TreeElement element = def.getInstance().resolveReference(ref);
                // Identity comparison: only the very same TreeElement object matches, not an equal
                // one.
                if (element == this.element)
                {
                    return true;
                }
            }
        }
        else if ((currentPosition == -1 || indexedElements.elementAt(currentPosition) instanceof QuestionDef) && currentPosition >= 0)
        {
            TreeReference ref = def.getChildInstanceRef(indexedElements, multiples);
            TreeElement element = def.getInstance().resolveReference(ref);
            if (element == this.element)
            {
                return true;
            }
        }
        return false;
    }
}
