package org.elrovex.form.api;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.InvalidReferenceException;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;

/**
 * Moves through a form and answers its questions, on a FormEntryModel.
 */
public class FormEntryController {
    public static final int ANSWER_OK = 0;
    public static final int ANSWER_REQUIRED_BUT_EMPTY = 1;
    public static final int ANSWER_CONSTRAINT_VIOLATED = 2;

    /** event codes, as FormEntryModel.getElementType gives them */
    public static final int EVENT_BEGINNING_OF_FORM = 0;
    public static final int EVENT_END_OF_FORM = 1;
    public static final int EVENT_PROMPT_NEW_REPEAT = 2;
    public static final int EVENT_QUESTION = 4;
    public static final int EVENT_GROUP = 8;
    public static final int EVENT_REPEAT = 16;

    public final FormEntryModel model;

    public FormEntryController(FormEntryModel model) {
        this.model = model;
    }

    public FormEntryModel getModel() {
        return model;
    }

    /**
     * Answers the question at index: a required question must get an answer, and the answer must
     * meet the question's constraint, else it is refused and the node keeps its value.
     */
    public int answerQuestion(FormIndex index, IAnswerData data) {
        QuestionDef q = (QuestionDef) model.formDef.getChild(index);
        TreeReference ref = index.getReference();
        TreeElement node = model.formDef.getInstance().resolveReference(ref);
        if (node.required && data == null) {
            return ANSWER_REQUIRED_BUT_EMPTY;
        }
        if (data != null && !model.formDef.evaluateConstraint(ref, data)) {
            return ANSWER_CONSTRAINT_VIOLATED;
        }
        if (q.getDynamicChoices() != null && q.getDynamicChoices().copyMode) {
            try {
                model.formDef.copyItemsetAnswer(q, node, data);
            } catch (InvalidReferenceException e) {
                throw new IllegalStateException("Itemset answer cannot be copied: " + e.getMessage());
            }
        } else {
            model.formDef.setValue(data, ref, node);
        }
        return ANSWER_OK;
    }

    public int answerQuestion(IAnswerData data) {
        return answerQuestion(model.currentIndex, data);
    }

    /** Makes index current; returns its event code. */
    public int jumpToIndex(FormIndex index) {
        model.setQuestionIndex(index);
        return model.getElementType(index);
    }

    public void setQuestionIndex(FormIndex index) {
        model.setQuestionIndex(index);
    }

    public int stepToNextEvent() {
        return stepEvent(true);
    }

    public int stepToPreviousEvent() {
        return stepEvent(false);
    }

    /** Moves to the next (or previous) element that is relevant; returns its event code. */
    private int stepEvent(boolean forward) {
        FormDef form = model.formDef;
        FormIndex index = model.currentIndex;
        do {
            index = forward ? form.incrementIndex(index) : form.decrementIndex(index);
        } while (index.isInForm() && !model.isIndexRelevant(index));
        return jumpToIndex(index);
    }

    /** Adds the repeat instance the index points at (where a new instance is prompted for). */
    public void newRepeat(FormIndex index) {
        try {
            model.formDef.createNewRepeat(index);
        } catch (InvalidReferenceException e) {
            throw new IllegalStateException("Invalid reference while adding a repeat: " + e.getMessage());
        }
    }

    /** Adds the repeat instance at index, running its triggerables as a new row; returns its node. */
    public TreeElement newRepeatN(FormIndex index) {
        try {
            return model.formDef.createNewRepeatN(index);
        } catch (InvalidReferenceException e) {
            throw new IllegalStateException("Invalid reference while adding a repeat: " + e.getMessage());
        }
    }

    /** As newRepeatN, with the row's auto-numbers filled too (variable-count repeats). */
    public TreeElement newRepeatWithAutoNumber(FormIndex index) {
        try {
            return model.formDef.createNewRepeatWithAutoNumber(index, false);
        } catch (InvalidReferenceException e) {
            throw new IllegalStateException("Invalid reference while adding a repeat: " + e.getMessage());
        }
    }

    /** Deletes the repeat instance the index is in; returns the index of the deleted instance. */
    public FormIndex deleteRepeat(FormIndex index) {
        return model.formDef.deleteRepeat(index);
    }
}
