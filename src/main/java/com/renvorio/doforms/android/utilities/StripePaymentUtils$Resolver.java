package com.renvorio.doforms.android.utilities;

import java.util.List;

import org.elrovex.core.model.instance.TreeReference;

/**
 * Expands a path, checks relevance, and reads values under a context reference.
 */
public interface StripePaymentUtils$Resolver {
    List<TreeReference> expand(String str, TreeReference treeReference);

    boolean isRelevant(TreeReference treeReference);

    String value(String str, TreeReference treeReference);
}
