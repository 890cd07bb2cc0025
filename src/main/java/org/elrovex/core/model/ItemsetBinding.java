package org.elrovex.core.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.elrovex.core.model.condition.IConditionExpr;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.services.locale.Localizer;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.parser.XPathSyntaxException;

import externalizable.DeserializationException;
import externalizable.ExtUtil;
import externalizable.Externalizable;
import externalizable.ExternalizationContext;
import externalizable.NullableWrapper;
import externalizable.TaggedWrapper;

/**
 * The dynamic choices of a select question (an itemset): the nodes they come from, the label and
 * value of each relative to its node, and in copy mode the subtree copied into the answer.
 */
public class ItemsetBinding implements Externalizable {
    public TreeReference nodesetRef;
    public IConditionExpr nodesetExpr;
    public TreeReference contextRef;
    public TreeReference labelRef;
    public IConditionExpr labelExpr;
    public boolean labelIsItext;
    public boolean copyMode;
    public TreeReference copyRef;
    public TreeReference valueRef;
    public IConditionExpr valueExpr;
    private TreeReference destRef;
    private Vector<SelectChoice> choices;

    public Vector<SelectChoice> getChoices() {
        return choices;
    }

    /** Keeps the choices the itemset gave, labelled in the localizer's current locale. */
    public void setChoices(Vector<SelectChoice> choices, Localizer localizer) {
        if (this.choices != null) {
            clearChoices();
        }
        this.choices = choices;
        if (localizer != null && localizer.currentLocale != null) {
            for (int i = 0; i < choices.size(); i++) {
                choices.elementAt(i).localeChanged(localizer.currentLocale, localizer);
            }
        }
    }

    public void clearChoices() {
        this.choices = null;
    }

    /** Where copy-mode answers go: the question's node, or below it. */
    public TreeReference getDestRef() {
        return destRef;
    }

    public void setDestRef(TreeReference destRef) {
        this.destRef = destRef;
    }

    /**
     * The value expression relative to the copied node (copy mode), to read the value back from an
     * answer's copies; null when there is no value or no copy.
     */
    public IConditionExpr getRelativeValue() {
        if (valueRef == null || copyRef == null) {
            return null;
        }
        TreeReference relRef;
        if (copyRef.isParentOf(valueRef, false)) {
            relRef = TreeReference.selfRef();
            for (int i = copyRef.size(); i < valueRef.size(); i++) {
                relRef.add(valueRef.getName(i), TreeReference.INDEX_UNBOUND);
            }
        } else {
            relRef = valueRef;
        }
        try {
            return new XPathConditional(relRef.toString(false));
        } catch (XPathSyntaxException e) {
            throw new IllegalStateException("Itemset value is no path: " + relRef);
        }
    }

    @Override
    public void readExternal(DataInputStream in, ExternalizationContext ec) throws IOException, DeserializationException {
        nodesetRef = (TreeReference) ExtUtil.read(in, TreeReference.class, ec);
        nodesetExpr = (IConditionExpr) ExtUtil.read(in, new TaggedWrapper(), ec);
        contextRef = (TreeReference) ExtUtil.read(in, TreeReference.class, ec);
        labelRef = (TreeReference) ExtUtil.read(in, TreeReference.class, ec);
        labelExpr = (IConditionExpr) ExtUtil.read(in, new TaggedWrapper(), ec);
        labelIsItext = in.readBoolean();
        copyMode = in.readBoolean();
        copyRef = in.readBoolean() ? (TreeReference) ExtUtil.read(in, TreeReference.class, ec) : null;
        valueRef = in.readBoolean() ? (TreeReference) ExtUtil.read(in, TreeReference.class, ec) : null;
        valueExpr = in.readBoolean() ? (IConditionExpr) ExtUtil.read(in, new TaggedWrapper(), ec) : null;
        destRef = in.readBoolean() ? (TreeReference) ExtUtil.read(in, TreeReference.class, ec) : null;
    }

    @Override
    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.write(out, nodesetRef);
        ExtUtil.write(out, new TaggedWrapper(nodesetExpr));
        ExtUtil.write(out, contextRef);
        ExtUtil.write(out, labelRef);
        ExtUtil.write(out, new TaggedWrapper(labelExpr));
        out.writeBoolean(labelIsItext);
        out.writeBoolean(copyMode);
        ExtUtil.write(out, new NullableWrapper(copyRef));
        ExtUtil.write(out, new NullableWrapper(valueRef));
        ExtUtil.write(out, new NullableWrapper(valueExpr == null ? null : new TaggedWrapper(valueExpr)));
        ExtUtil.write(out, new NullableWrapper(destRef));
    }
}
