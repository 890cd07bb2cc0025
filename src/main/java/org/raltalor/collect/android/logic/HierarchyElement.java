package org.raltalor.collect.android.logic;

import android.view.View.OnClickListener;

import org.elrovex.core.model.FormIndex;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * One row of the form hierarchy list: a question (TYPE_QUESTION), the start of a repeat group
 * (TYPE_START_GROUP) or its end (TYPE_END_GROUP), which carries the "add new" action when
 * hasAction is set.
 */
public class HierarchyElement {
    public static final int TYPE_QUESTION = 1;
    public static final int TYPE_START_GROUP = 2;
    public static final int TYPE_END_GROUP = 3;

    public int type;
    public FormIndex formIndex;
    public String primaryText;
    public String secondaryText;
    public boolean hasAction;
    public OnClickListener actionListener;
    public FormEntryModel model;
    public FormEntryPrompt prompt;

    public int getType() {
        return type;
    }

    public FormIndex getFormIndex() {
        return formIndex;
    }

    public String getPrimaryText() {
        return primaryText;
    }

    public String getSecondaryText() {
        return secondaryText;
    }

    public FormEntryModel getFormEntryModel() {
        return model;
    }

    public FormEntryPrompt getmEntryPrompt() {
        return prompt;
    }

    public OnClickListener getNewRepeatOnClickListener() {
        return actionListener;
    }

    /** True for the end row of a repeat group that offers to add a new section. */
    public boolean IsEndOfRepeatableSection() {
        return type == TYPE_END_GROUP && hasAction;
    }
}
