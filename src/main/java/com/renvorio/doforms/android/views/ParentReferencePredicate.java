/*
 * Matches form indexes whose reference shares the given reference's parent, i.e. siblings under
 * one node; any non-FormIndex object throws ClassCastException.
 */
package com.renvorio.doforms.android.views;

import java.util.function.Predicate;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeReference;

public final class ParentReferencePredicate implements Predicate {
    public final TreeReference reference;

    public ParentReferencePredicate(TreeReference reference) {
        this.reference = reference;
    }

    @Override
    public final boolean test(Object obj) {
        return ((FormIndex) obj).getReference().getParentRef().equals(this.reference.getParentRef());
    }
}
