package org.elrovex.core.model;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;

/**
 * Told when a form element, or an instance node, changes state (value, relevance, read-only); the
 * int holds the change flags.
 */
public interface FormElementStateListener {
    void formElementStateChanged(IFormElement element, int changeFlags);

    void formElementStateChanged(TreeReference ref, int changeFlags);

    void formElementStateChanged(TreeElement instanceNode, int changeFlags, IAnswerData data);
}
