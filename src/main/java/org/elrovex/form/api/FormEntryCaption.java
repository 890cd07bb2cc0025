package org.elrovex.form.api;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.IFormElement;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.services.locale.Localizer;
import org.elrovex.formmanager.view.IQuestionWidget;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.parser.XPathSyntaxException;

/**
 * What the form shows for an element (a group, a repeat or a question) at an index: its texts in
 * the current locale with their output values filled in, and its position.
 */
public class FormEntryCaption {
    public FormDef form;
    public FormIndex index;
    public IFormElement element;
    protected IQuestionWidget viewWidget;

    protected FormEntryCaption() {
    }

    public FormEntryCaption(FormDef form, FormIndex index) {
        this.form = form;
        this.index = index;
        this.element = form.getChild(index);
    }

    public FormIndex getIndex() {
        return index;
    }

    /** Which instance of its repeat the element is in (0-based). */
    public int getMultiplicity() {
        return index.getElementMultiplicity();
    }

    /** The form's texts; a form without translations has none (an empty localizer). */
    protected Localizer localizer() {
        return form.getLocalizer() != null ? form.getLocalizer() : new Localizer();
    }

    /** The text of a text id in a form (null for the plain one), or null when there is none. */
    protected String getText(String textID, String textForm) {
        Localizer l = localizer();
        if (textID == null || l == null || l.currentLocale == null) {
            return null;
        }
        String text = textForm == null ? null : l.getText(textID + ";" + textForm, l.currentLocale);
        return text != null ? text : (textForm == null ? l.getText(textID, l.currentLocale) : null);
    }

    /** The label: its long form, else its plain text, with output values filled in. */
    public String getLongText() {
        String text = getText(element.getTextID(), "long");
        if (text == null) {
            text = getText(element.getTextID(), null);
        }
        if (text == null) {
            text = element.getLabelInnerText();
        }
        return text == null ? null : form.fillTemplateString(text, index.getReference());
    }

    /** The label as given, without a long or short form. */
    public String getDefaultText() {
        String text = getText(element.getTextID(), null);
        if (text == null) {
            text = element.getLabelInnerText();
        }
        return text == null ? null : form.fillTemplateString(text, index.getReference());
    }

    public String getQuestionText() {
        return getLongText();
    }

    /** The caption shown on the question: its label. */
    public String getCaptionText() {
        return getLongText();
    }

    /** The text of the button that adds a repeat instance ("transition" form of the label). */
    public String getRepeateTransitionText() {
        String text = getText(element.getTextID(), "transition");
        return text == null ? null : form.fillTemplateString(text, index.getReference());
    }

    private TreeElement templateNode() {
        return form.getInstance().getTemplatePath(index.getReference());
    }

    public boolean isRemovingSpaveAbove() {
        TreeElement node = templateNode();
        return node != null && node.isRemovingSpaveAbove();
    }

    public boolean isRemovingSpaveBelow() {
        TreeElement node = templateNode();
        return node != null && node.isRemovingSpaveBelow();
    }

    public boolean isRemovingSpaceAbove() {
        return isRemovingSpaveAbove();
    }

    public boolean isRemovingSpaceBelow() {
        return isRemovingSpaveBelow();
    }

    /** Whether a repeat shows the count of its instances next to its label. */
    public boolean isRepCountDisplay() {
        TreeElement node = templateNode();
        return node != null && node.isRepCountDisplay();
    }

    /**
     * The prompt of the element at this index; for a group or repeat, a prompt on its instance node
     * (or its template, before the first instance), so that its style settings can be read.
     */
    public FormEntryPrompt toEntryPrompt() {
        if (!(element instanceof QuestionDef)) {
            TreeElement node = form.getInstance().resolveReference(index.getReference());
            if (node == null) {
                node = form.getInstance().getTemplatePath(index.getReference());
            }
            return new FormEntryPrompt(form, index, node);
        }
        return new FormEntryPrompt(form, index);
    }

    /**
     * The value of an expression (typically a path) evaluated at this element's node; null when it
     * is no valid expression.
     */
    public Object evaluate(String expr) {
        try {
            return new XPathConditional(expr).evalRaw(form.getInstance(),
                    new EvaluationContext(form.exprEvalContext, index.getReference()));
        } catch (XPathSyntaxException e) {
            return null;
        }
    }

    public void register(IQuestionWidget viewWidget) {
        if (this.viewWidget != null) {
            throw new IllegalStateException("Entry prompt already registered");
        }
        this.viewWidget = viewWidget;
    }

    public void unregister() {
        this.viewWidget = null;
    }
}
