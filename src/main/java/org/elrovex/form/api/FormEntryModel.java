/*
 * Holds the state of one pass of data entry through a form: the form definition, the FormIndex the
 * user is on, and a few status flags. The constructor links the instance root back to this model
 * and starts before the first element. Callers move the position with setQuestionIndex and read it
 * through getCurrentIndex, getCurrentElementType and getCurrentQuestionPrompt. Most queries turn a
 * FormIndex into a TreeReference through the form definition, resolve it in the instance tree and
 * read node state such as relevance, enablement or answers. Several methods read the repeat_count
 * child of a repeat template to bound how many repeat copies may be created.
 */
package org.elrovex.form.api;

import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;

import java.util.Iterator;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.IFormElement;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.elrovex.xpath.parser.XPathSyntaxException;

/**
 * This class represents the model of an instance of odk xform entry
 *
 */
public final class FormEntryModel {

    /**
     * Form definition whose instance tree every query here resolves against; it is fixed at
     * construction.
     */
    public final FormDef formDef;
    /**
     * Public, so it can be assigned directly, which skips the equality check and null-reference
     * logging in setQuestionIndex.
     */
    public FormIndex currentIndex;
    public boolean isSaving = false;
    public boolean isHidden = false;
    public boolean isFinished = false;

    /**
     * Constructs an entry model for single entry of the given form.
     */

    public FormEntryModel(FormDef formDef) {
        this.formDef = formDef;
        // Stores this model on the instance root so the root holds a reference to its entry state;
        // a second model built on the same FormDef replaces the link.
        this.formDef.getInstance().getRoot().model = this;
        // getElementType reports EVENT_BEGINNING_OF_FORM for this starting index, and
        // isCurrentIndexDisabled treats it as disabled.
        currentIndex = FormIndex.createBeginningOfFormIndex();
    }

    public final FormDef getFormDef() { return formDef; }

    /**
     * Whether the group at reference (a path such as /data/grp[2]) holds an answer: with question
     * and answer empty, any answered question under it; otherwise the question named question must
     * hold answer (for a multiple choice, among its values).
     */
    public final boolean hasAnsweredExplanation(String group, String question, String answer, String reference) {
        // Rebuilds a reference from the path text, one step per non-empty segment, with a
        // zero-based multiplicity. For /data/grp[2] the empty leading segment is skipped, data
        // gets multiplicity 0 and grp gets 2 - 1 = 1.
        TreeReference ref = TreeReference.rootRef();
        for (String step : reference.split("/")) {
            if (step.length() == 0) {
                continue;
            }
            int open = step.indexOf('[');
            // A segment without a bracket gets multiplicity 0; a bracket holding a non-number
            // makes Integer.parseInt throw NumberFormatException.
            int mult = open == -1 ? 0 : Integer.parseInt(step.substring(open + 1, step.indexOf(']'))) - 1;
            ref.add(open == -1 ? step : step.substring(0, open), mult);
        }
        TreeElement node = formDef.getInstance().resolveReference(ref);
        // A path that resolves to no node gives false rather than an exception.
        return node != null && hasAnswer(node, question, answer);
    }

    /**
     * Depth-first search: a leaf answers the test itself, and an inner node is true as soon as any
     * non-template child is.
     */
    private static boolean hasAnswer(TreeElement node, String question, String answer) {
        if (node.isLeaf()) {
            IAnswerData value = node.getValue();
            if (value == null) {
                return false;
            }
            // With no question name given, any leaf holding a value counts as answered.
            if (question == null || question.length() == 0) {
                return true;
            }
            if (!question.equals(node.getName())) {
                return false;
            }
            // A plain match compares the whole display text. A multiple choice value is also split
            // on spaces, so answer b matches display text "a b c".
            String text = value.getDisplayText();
            return text.equals(answer) || (value instanceof SelectMultiData
                    && java.util.Arrays.asList(text.split(" ")).contains(answer));
        }
        for (int i = 0; i < node.getNumChildren(); i++) {
            TreeElement child = node.getChildAt(i);
            // Template nodes of repeats are skipped, so placeholder values never count as answers.
            if (child.getMult() != TreeReference.INDEX_TEMPLATE && hasAnswer(child, question, answer)) {
                return true;
            }
        }
        return false;
    }

    /** The form's languages, or null when it has no translations. */
    public final String[] getLanguages() {
        return formDef.getLocalizer() == null ? null : formDef.getLocalizer().getAvailableLocales();
    }

    /** The current language, or null. */
    public final String getLanguage() {
        return formDef.getLocalizer() == null ? null : formDef.getLocalizer().currentLocale;
    }

    /**
     * Returns the current FormIndex which is the FormIndex associated with
     * the question the user is seeing on the screen.
     *
     * @return the current index
     */
    public final FormIndex getCurrentIndex() { return currentIndex; }

    /**
     * Beginning and end markers count as disabled. An index whose element type is 2 is reported
     * enabled without looking at its node. Any other index is disabled exactly when its resolved
     * instance node is not enabled.
     */
    public final boolean isCurrentIndexDisabled() {
        FormIndex currentIndex = this.currentIndex;
        if (currentIndex.isBeginningOfFormIndex() || currentIndex.isEndOfFormIndex()) {
            return true;
        } else {
            TreeReference ref = formDef.getChildInstanceRef(currentIndex);
            int event = getElementType(currentIndex);
            if (event == 2) {
                return false;
            }

            if (formDef.getInstance().resolveReference(ref).isEnabled()) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Steps through the levels of the current index with getNextLevel until it runs out. At each
     * level it takes currentIndex.diff of the next level and looks up the form element there.
     * Groups become FormEntryCaption, questions become StyledFormEntryPrompt, and other element
     * kinds or missing elements are dropped. The array keeps the order in which the levels were
     * walked.
     */
    public final FormEntryCaption[] getChildElements() {
        FormIndex index = currentIndex;
        Vector elements = new Vector();
        FormIndex currentIx = index;
        while (currentIx != null) {
            FormIndex decendent = currentIx.getNextLevel();
            FormIndex current = currentIndex.diff(decendent);
            IFormElement element = formDef.getChild(current);
            if (element != null) {
                FormEntryCaption e;
                if (element instanceof GroupDef) {
                    e = new FormEntryCaption(formDef, current);
                }
                else if (element instanceof QuestionDef) {
                    e  = new StyledFormEntryPrompt(formDef, current);
                } else {
                    e = null;
                }
                if (e != null) {
                    elements.addElement(e);
                }
            }
            currentIx = decendent;
        }
        FormEntryCaption[] elementArray = new FormEntryCaption[elements.size()];
        elements.copyInto(elementArray);
        return elementArray;
    }

    public final FormEntryCaption getElement(FormIndex index) {
        return new FormEntryCaption(formDef, index);
    }

    public final int getCurrentElementType() {
        return getElementType(currentIndex);
    }

    /**
     * The position markers are tested first, then the element kind. Anything that is not a
     * GroupDef, including a null lookup, is reported as EVENT_QUESTION.
     */
    public final int getElementType(FormIndex index) {
        if(index.isBeginningOfFormIndex()) {
            return FormEntryController.EVENT_BEGINNING_OF_FORM;
        }
        else if(index.isEndOfFormIndex()) {
            return FormEntryController.EVENT_END_OF_FORM;
        }
        IFormElement element = formDef.getChild(index);
        if (element instanceof GroupDef) {
            GroupDef gElement = (GroupDef)element;
            if(gElement.getRepeat()) {
                // For a repeat group, EVENT_REPEAT means an instance node exists at this position.
                // EVENT_PROMPT_NEW_REPEAT means none resolves there yet.
                TreeReference ref = formDef.getChildInstanceRef(index);
                TreeElement templNode = formDef.getInstance().resolveReference(ref);
                if(templNode == null)
                    return FormEntryController.EVENT_PROMPT_NEW_REPEAT;
                else
                    return FormEntryController.EVENT_REPEAT;
            } else {
                return FormEntryController.EVENT_GROUP;
            }
        }
        return FormEntryController.EVENT_QUESTION;
    }

    public final String getTitle() { return formDef.getTitle(); }

    /**
     *
     * @param index FormIndex of the repeated group
     * @return the value of the "repeat_count" field of the repeat template,
     * or 0 if there is none
     */
    public final int getMaxRepeat(FormIndex index) {
        // Stays 0 unless every one of these holds: the index is in the form, it is a repeat group
        // with a count reference, and its template has more than one child. Then it is the
        // repeat_count child's Long value, or 0 while that child is unanswered.
        int ret = 0;
        if (index.isInForm()) {
            IFormElement element = formDef.getChild(index);
            if (element instanceof GroupDef) {
                GroupDef gElement = (GroupDef)element;
                if (gElement.getRepeat()) {
                    if (gElement.getCountReference() != null) {
                        TreeReference ref = formDef.getChildInstanceRef(index);
                        TreeElement templNode = formDef.getInstance().getTemplate(ref);
                        if (templNode.getNumChildren() > 1) {
                            Vector repeatCountList = templNode.getChildrenWithName("repeat_count");
                            TreeElement repeatCountNode = (TreeElement)repeatCountList.get(0);
                            IAnswerData valueData = repeatCountNode.getValue();
                            int repeat_count = 0;
                            if (valueData != null) {
                                repeat_count = ((Long)valueData.getValue()).intValue();
                            }
                            ret = repeat_count;
                        }
                    }
                }
            }
        }
        if (AppConstants.isOffline) System.out.println("getMaxRepeat ret: " + ret);
        return ret;
    }

    /**
     * Does the same read as getMaxRepeat, but starts from a reference and needs no group or count
     * reference check. It returns the larger of repeat_count and the template's getMaxRowNumber;
     * for example, repeat_count 3 and max row 5 give 5. A missing template, or one with at most
     * one child, gives 0.
     */
    public final int getMaxRepeatByRef(TreeReference reference) {
        int ret = 0;int r1 = 0;int r2 = 0;
        TreeElement templNode = formDef.getInstance().getTemplate(reference);
        if (templNode != null) {
            if (templNode.getNumChildren() > 1) {
                Vector repeatCountList = templNode.getChildrenWithName("repeat_count");
                TreeElement repeatCountNode = (TreeElement)repeatCountList.get(0);
                IAnswerData valueData = repeatCountNode.getValue();
                int repeat_count = 0;
                if (valueData != null) {
                    repeat_count = ((Long)valueData.getValue()).intValue();
                }
                r1 = repeat_count;
                r2 = templNode.getMaxRowNumber();
                ret = Math.max(r1, r2);
            }
        }
        System.out.println("getMaxRepeatByRef " + reference.toString() + ", repeat_count:" + r1 + ", maxRow:" + r2 + ", ret: " + ret);
        return ret;
    }

    /**
     * @return a StyledFormEntryPrompt for the question at the current FormIndex.
     */
    public final StyledFormEntryPrompt getCurrentQuestionPrompt() {
        return getQuestionPrompt(currentIndex);
    }

    /**
     * @return a StyledFormEntryPrompt for the question at the given FormIndex.
     */
    public final StyledFormEntryPrompt getQuestionPrompt(FormIndex index) {
        IFormElement element = formDef.getChild(index);
        if (element instanceof QuestionDef) {
            return new StyledFormEntryPrompt(formDef, index);
        } else {
            throw new RuntimeException(
                    "Invalid query for Question prompt. "
                            + "Non-Question object at the form index: "
                            + ((index.getReference() != null) ? index
                            .getReference() : index));
        }
    }

    public final TreeElement getTreeElement(FormIndex index) {
        return formDef.getInstance().resolveReference(index.getReference());
    }

    /**
     * Returns Integer.MAX_VALUE, which never fails the current < count test in canCreateModel,
     * unless the template's first child has bCalculate set. In that case the count comes from a
     * stored repeat_count or from a calculate expression.
     */
    public final int getVariableCountRepeat(FormIndex index) {
        TreeReference ref = formDef.getChildInstanceRef(index);
        TreeElement templNode = formDef.getInstance().getTemplatePath(ref);
        
        if (AppConstants.isOffline) System.out.println("getVariableCountRepeat ref:" + index.getReference() + ", genericize: " +index.getReference().genericize());
        int repeat_count = Integer.MAX_VALUE;
        if (templNode.getChildAt(0).bCalculate) {
            try {
				// Expands the generic form of the index's reference to all existing copies. It
				// then picks the first copy whose parent equals the index's parent, so the count
				// is read from the copy under the same parent.
				java.util.Vector instances = formDef.getInstance().expandReference(index.getReference().genericize());
				System.out.println("getVariableCountRepeat , instances.size():" + instances.size());
                TreeReference genRef = null;
                if (instances.size() > 0) {
                    for (Iterator i = instances.iterator(); i.hasNext();) {
                        Object element = i.next();
                        if (!((TreeReference)element).getParentRef().equals(index.getReference().getParentRef())) {
                			System.out.println("getVariableCountRepeat " + element);
                            continue;
                        }
                        genRef = (TreeReference)element;
            			System.out.println("getVariableCountRepeat FOUND: " + element);
                        break;
                    }
                    if (genRef != null)
                    {
                    	TreeElement node = formDef.getInstance().resolveReference(genRef);
                        Vector repeatCountList = node.getChildrenWithName("repeat_count");
                        TreeElement countNode = (TreeElement)repeatCountList.get(0);
                        if (countNode.getValue() != null) {
                            System.out.println("getVariableCountRepeat , getValue: " + countNode.getValue().getValue());
                            // The stored value is converted through its text, so any value type
                            // that prints as a number can be read here.
                            repeat_count = XPathFuncExpr.toNumeric(countNode.getValue().getValue().toString()).intValue();
                        }
                        countNode.isAcceptedVarRepeatCount();
        				System.out.println("getVariableCountRepeat , ref:" + countNode.getRef() + ", repeat_count: " + repeat_count );
                    }
                    else
                    {
                    	repeat_count = Integer.MAX_VALUE;
                    }
                }
                else
                {
                	repeat_count = Integer.MAX_VALUE;
                }
            	// Evaluates the first child's calculate expression in the context of this index,
            	// as a constraint with an empty candidate value. Its result is used only when no
            	// stored count was found. For example, a stored repeat_count of 4 wins over a
            	// calculated 6; with nothing stored, 6 is returned.
            	XPathConditional xpc = new XPathConditional(templNode.getChildAt(0).getCalculatePath());
            	EvaluationContext ec = new EvaluationContext(formDef.exprEvalContext, index.getReference());
            	ec.isConstraint = true;
            	ec.candidateValue = new StringData("");
                int varcount;
                
                varcount = XPathFuncExpr.toNumeric(xpc.evalRaw(formDef.getInstance(), ec)).intValue();
  				System.out.println("getVariableCountRepeat , getCalculatePath: " + templNode.getChildAt(0).getCalculatePath() + ", repeat_count: " + repeat_count + ", varcount:" + varcount );
                if (repeat_count == Integer.MAX_VALUE) {
                    repeat_count = varcount;
                }
            } catch (XPathSyntaxException e) {
                e.printStackTrace();
            }
        }
        
        if (AppConstants.isOffline) System.out.println("getVariableCountRepeat ret: " + repeat_count);
        return repeat_count;
    }

    /**
     * Combines several checks. For element type 2 it asks whether a repeat can be created at the
     * reference; otherwise it uses the node's own relevance. Then each ancestor level is checked,
     * and for score-table rows a __comment node's result may come from the child it belongs to.
     */
    public final boolean isIndexRelevant(FormIndex index) {
        TreeReference ref = formDef.getChildInstanceRef(index);
        int event = getElementType(index);

        boolean ret = true;
        boolean isGroup = event == 2;
        if (isGroup) {
            ret = formDef.canCreateRepeat(ref);
        } else {
            ret = formDef.getInstance().resolveReference(ref).isRelevant();
        }
        if (!ret){
        	return false;
        }

        // Checks each non-terminal level reached through getNextLevel by its local reference; the
        // first irrelevant level makes the whole index irrelevant.
        for (FormIndex ancestorIndex = index; !ancestorIndex.isTerminal(); ancestorIndex = ancestorIndex.getNextLevel()) {
        	boolean relevant = formDef.getInstance().resolveReference(ancestorIndex.getLocalReference()).isRelevant();
            if (!relevant) {
                ret = false;
                break;
            }
        }

		if (!isGroup) {
			/* In a score table row, a "__comment" node takes the relevance of the child it belongs to */
			try {
				TreeElement node = formDef.getInstance().resolveReference(ref);
				TreeElement currentNode = formDef.getInstance().resolveReference(index.getLocalReference());

                // Rows past local position 0 are examined. A node named q1__comment takes the
                // relevance of the score-table node's child named q1.
                if (currentNode.isScoreTable() && index.getTerminal().getLocalIndex() > 0) {
                    for (int i = 0; i < currentNode.getNumChildren(); i++){
                    	TreeElement childNode = currentNode.getChildAt(i);
                        String bindName = childNode.getName() + "__comment";
                        if (bindName.equals(node.getName()))
                        {
                        	ret = childNode.isRelevant();
                            break;
                        }
                            
                    }
                }
                
            } catch (IndexOutOfBoundsException e) {
            	TreeElement node = formDef.getInstance().resolveReference(ref);
            	System.out.println("isIndexRelevant error IndexOutOfBoundsException at node: " + node.getName());
            	e.printStackTrace();
            } catch (Exception e) {
				TreeElement node = formDef.getInstance().resolveReference(ref);
				System.out.println("isIndexRelevant error at node: " + node.getName());
				e.printStackTrace();
            } 
        }

        return ret;
    }

    /**
     * Assigns only when the index differs from the current one. An index with a null reference is
     * still stored, and a stack trace is logged for it.
     */
    public final void setQuestionIndex(FormIndex index) {
        if (!currentIndex.equals(index)) {
            currentIndex = index;
            if (index.getReference() == null) {
                AppUtils.logStackTrace("setQuestionIndex null");
            }
        }
    }
    
    /**
     * Always true for a repeat group without a count reference. With a count reference, it is true
     * only when the index's multiplicity is below both the template's repeat_count and
     * getVariableCountRepeat. For example, multiplicity 2 with repeat_count 3 and a variable count
     * of 5 gives true, but a variable count of 2 gives false. An unanswered repeat_count, or a
     * template with at most one child, gives false.
     */
    public final boolean canCreateModel(FormIndex index) {
        boolean ret = false;
        if (index.isInForm()) {
            IFormElement element = formDef.getChild(index);
            if (element instanceof GroupDef) {
                GroupDef gElement = (GroupDef)element;
                if (gElement.getRepeat() == true && gElement.getCountReference() != null) {
                    TreeReference ref = formDef.getChildInstanceRef(index);
                    TreeElement templNode = formDef.getInstance().getTemplate(ref);
                    if (templNode.getNumChildren() > 1) {
                        Vector repeatCountList = templNode.getChildrenWithName("repeat_count");
                        TreeElement repeatCountNode = (TreeElement)repeatCountList.get(0);
                        IAnswerData valueData = repeatCountNode.getValue();
                        if (valueData == null) {
                            return false;
                        }
                        int current = index.getElementMultiplicity();
                        int repeat_count = 1;
                        // A value that is not a Long keeps the default of 1, so only multiplicity
                        // 0 can pass.
                        if (valueData.getValue() instanceof Long) {
                            repeat_count = (int)((Long)valueData.getValue()).longValue();
                        } else {
                            System.out.println("canCreateModelIfNecessary " + valueData.getValue() + ", " + ref + ", " + repeatCountNode.getRef());
                        }
                        if (current < repeat_count) {
                            if (current < getVariableCountRepeat(index)) {
                                ret = true;
                            }
                        }

                    } else {
                        return false;
                    }
                } else if (gElement.getRepeat() == true && gElement.getCountReference() == null) {
                    ret = true;
                }
            }
        }

        return ret;
    }

}
