package org.elrovex.core.model.instance;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.condition.Constraint;
import org.elrovex.core.model.condition.Triggerable;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.util.restorable.RestoreUtils;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;

import externalizable.DeserializationException;
import externalizable.ExtUtil;
import externalizable.Externalizable;
import externalizable.ExternalizationContext;
import externalizable.TaggedWrapper;

/**
 * One node of the instance tree: its name and multiplicity among same-named siblings, its children
 * and attributes, its answer, and what the binds give it (data type, relevance, required, constraint,
 * preload, calculate). A repeat's template is a child of multiplicity TreeReference.INDEX_TEMPLATE.
 *
 * <p>Form-designer properties (bind and control attributes that are not XForms' own) are kept by
 * name with setBindAttribute(name, value); each property getter reads the attribute named like the
 * getter without its get/is/has prefix, first letter lower-case (getCustomFormat() reads
 * "customFormat", isMilitaryTime() reads "militaryTime").
 */
public class TreeElement implements Externalizable {
    public static final int CHANGE_DATA = 1;
    public static final int CHANGE_RELEVANT = 2;
    public static final int CHANGE_ENABLED = 4;

    private String name;
    protected int multiplicity = TreeReference.DEFAULT_MULTIPLICITY;
    private TreeElement parent;
    private Vector<TreeElement> children = new Vector<TreeElement>();
    private Vector<TreeElement> attributes = new Vector<TreeElement>();
    private IAnswerData value;
    public String namespace;

    public int dataType = Constants.DATATYPE_NULL;
    public boolean repeatable;
    public boolean required;
    private boolean relevant = true;
    private boolean enabled = true;
    private boolean relevantChanged;
    private boolean enableChanged;
    private boolean visibilityChanged;
    private boolean visible = true;
    private boolean changed;
    private Constraint constraint;
    private String preloadHandler;
    private String preloadParams;
    private final Hashtable<String, String> bindAttributes = new Hashtable<String, String>();

    /** the entry model, set on the root by FormEntryModel; see getModel(TreeElement) */
    public FormEntryModel model;
    /** the triggerable that last set this node's value */
    public Triggerable triggerable;
    /** change flags of this node since the form was loaded or saved (see FormDef.countElementChanged) */
    public int state;
    /** the value before the last lookup retrieval changed it */
    public IAnswerData oldValue;
    private Vector<FormEntryPrompt> observers;

    public TreeElement() {
        this(null, TreeReference.DEFAULT_MULTIPLICITY);
    }

    public TreeElement(String name) {
        this(name, TreeReference.DEFAULT_MULTIPLICITY);
    }

    public TreeElement(String name, int multiplicity) {
        this.name = name;
        this.multiplicity = multiplicity;
    }

    // ---- tree -----------------------------------------------------------------------------

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMult() {
        return multiplicity;
    }

    public void setMult(int multiplicity) {
        this.multiplicity = multiplicity;
    }

    public TreeElement getParent() {
        return parent;
    }

    public void setParent(TreeElement parent) {
        this.parent = parent;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public boolean isChildable() {
        return value == null;
    }

    public int getNumChildren() {
        return children.size();
    }

    public TreeElement getChildAt(int i) {
        return children.elementAt(i);
    }

    /** The child with this name and multiplicity (INDEX_TEMPLATE for the repeat template). */
    public TreeElement getChild(String name, int multiplicity) {
        for (int i = 0; i < children.size(); i++) {
            TreeElement child = children.elementAt(i);
            if (name.equals(child.getName()) && child.getMult() == multiplicity) {
                return child;
            }
        }
        return null;
    }

    /** The children with this name, repeat templates left out. */
    public Vector<TreeElement> getChildrenWithName(String name) {
        Vector<TreeElement> v = new Vector<TreeElement>();
        for (int i = 0; i < children.size(); i++) {
            TreeElement child = children.elementAt(i);
            if ((name.equals(child.getName()) || TreeReference.NAME_WILDCARD.equals(name))
                    && child.getMult() != TreeReference.INDEX_TEMPLATE) {
                v.addElement(child);
            }
        }
        return v;
    }

    /** How many instances of the named child exist (the next free multiplicity). */
    public int getChildMultiplicity(String name) {
        return getChildrenWithName(name).size();
    }

    /**
     * Adds a child after the last child of the same name (or its template), so that repeat
     * instances stay together and in order.
     */
    public void addChild(TreeElement child) {
        if (child.getMult() == TreeReference.INDEX_UNBOUND) {
            throw new IllegalArgumentException("Cannot add a child with an unbound multiplicity");
        }
        int insertAt = children.size();
        for (int i = children.size() - 1; i >= 0; i--) {
            TreeElement sibling = children.elementAt(i);
            if (sibling.getName() != null && sibling.getName().equals(child.getName())) {
                insertAt = i + 1;
                if (child.getMult() != TreeReference.INDEX_TEMPLATE && sibling.getMult() > child.getMult()) {
                    continue;
                }
                break;
            }
        }
        // among same-named instances keep multiplicity order
        while (insertAt > 0) {
            TreeElement before = children.elementAt(insertAt - 1);
            if (before.getName() != null && before.getName().equals(child.getName())
                    && before.getMult() > child.getMult() && child.getMult() >= 0) {
                insertAt--;
            } else {
                break;
            }
        }
        children.insertElementAt(child, insertAt);
        child.setParent(this);
    }

    public void removeChild(TreeElement child) {
        if (children.removeElement(child)) {
            child.setParent(null);
        }
    }

    public void removeChildAt(int i) {
        TreeElement child = children.elementAt(i);
        children.removeElementAt(i);
        child.setParent(null);
    }

    public void removeAllChildren() {
        while (!children.isEmpty()) {
            removeChildAt(children.size() - 1);
        }
    }

    /** The absolute reference of this node, each step bound to its multiplicity. */
    public TreeReference getRef() {
        Vector<TreeElement> path = new Vector<TreeElement>();
        for (TreeElement e = this; e != null; e = e.parent) {
            path.insertElementAt(e, 0);
        }
        TreeReference ref = TreeReference.rootRef();
        for (int i = 0; i < path.size(); i++) {
            TreeElement e = path.elementAt(i);
            boolean attr = i > 0 && path.elementAt(i - 1).attributes.contains(e);
            ref.add(e.getName(), attr ? TreeReference.INDEX_ATTRIBUTE : e.getMult());
        }
        return ref;
    }

    public int getDepth() {
        int depth = 0;
        for (TreeElement e = parent; e != null; e = e.parent) {
            depth++;
        }
        return depth;
    }

    /**
     * A copy of this node and its subtree. Without includeTemplates, repeat templates below this
     * node are left out.
     */
    public TreeElement deepCopy(boolean includeTemplates) {
        TreeElement copy = shallowCopy();
        for (int i = 0; i < children.size(); i++) {
            TreeElement child = children.elementAt(i);
            if (includeTemplates || child.getMult() != TreeReference.INDEX_TEMPLATE) {
                copy.addChild(child.deepCopy(includeTemplates));
            }
        }
        return copy;
    }

    /** A copy of this node alone: its answer, binds and attributes, no children. */
    public TreeElement shallowCopy() {
        TreeElement copy = new TreeElement(name, multiplicity);
        copy.namespace = namespace;
        copy.dataType = dataType;
        copy.repeatable = repeatable;
        copy.required = required;
        copy.relevant = relevant;
        copy.enabled = enabled;
        copy.visible = visible;
        copy.constraint = constraint;
        copy.preloadHandler = preloadHandler;
        copy.preloadParams = preloadParams;
        copy.bindAttributes.putAll(bindAttributes);
        copyFields(copy);
        for (int i = 0; i < attributes.size(); i++) {
            TreeElement attr = attributes.elementAt(i);
            copy.setAttribute(attr.namespace, attr.getName(), attr.getAttributeText());
        }
        if (value != null) {
            copy.value = value.clone();
        }
        return copy;
    }

    // ---- value ----------------------------------------------------------------------------

    public IAnswerData getValue() {
        return value;
    }

    public void setValue(IAnswerData value) {
        if (isLeaf()) {
            this.value = value;
        }
    }

    /**
     * Sets the answer; when it differs from the current one the node is marked changed and its
     * observers are told. Returns whether the answer changed.
     */
    public boolean setAnswer(IAnswerData answer) {
        if (!isLeaf()) {
            return false;
        }
        String before = value == null ? null : value.getDisplayText();
        String after = answer == null ? null : answer.getDisplayText();
        boolean differs = before == null ? after != null : !before.equals(after);
        this.value = answer == null ? null : answer.clone();
        if (differs) {
            changed = true;
            state = state | CHANGE_DATA;
            alertStateObservers(CHANGE_DATA);
        }
        return differs;
    }

    public boolean hasChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isDataChanged() {
        return (state & CHANGE_DATA) != 0;
    }

    public boolean isStateChange() {
        return state != 0;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void clearState() {
        state = 0;
        changed = false;
    }

    // ---- binds ----------------------------------------------------------------------------

    /** Relevant when this node's relevant condition holds and its parent is relevant. */
    public boolean isRelevant() {
        return relevant && (parent == null || parent.isRelevant());
    }

    public boolean isSelfRelevant() {
        return relevant;
    }

    public void setRelevant(boolean relevant) {
        if (this.relevant != relevant) {
            this.relevant = relevant;
            relevantChanged = true;
            alertStateObservers(CHANGE_RELEVANT);
        }
    }

    public boolean isRelevantChanged() {
        return relevantChanged;
    }

    public void setRelevantChanged(boolean relevantChanged) {
        this.relevantChanged = relevantChanged;
    }

    /** Enabled (not read-only) when this node and its parent are enabled. */
    public boolean isEnabled() {
        return enabled && (parent == null || parent.isEnabled());
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            enableChanged = true;
            alertStateObservers(CHANGE_ENABLED);
        }
    }

    public boolean isEnableChanged() {
        return enableChanged;
    }

    public void setEnableChanged(boolean enableChanged) {
        this.enableChanged = enableChanged;
    }

    public boolean isVisible() {
        return visible;
    }

    /** Shows or hides the node (a page or section); recursive applies it to the whole subtree. */
    public void setVisibility(boolean visible, boolean recursive) {
        if (this.visible != visible) {
            visibilityChanged = true;
        }
        this.visible = visible;
        if (recursive) {
            for (int i = 0; i < children.size(); i++) {
                children.elementAt(i).setVisibility(visible, true);
            }
        }
    }

    public boolean isVisibilityChanged() {
        return visibilityChanged;
    }

    public boolean isRepeatable() {
        return repeatable;
    }

    public void setRepeatable(boolean repeatable) {
        this.repeatable = repeatable;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public Constraint getConstraint() {
        return constraint;
    }

    public void setConstraint(Constraint constraint) {
        this.constraint = constraint;
    }

    public String getPreloadHandler() {
        return preloadHandler;
    }

    public void setPreloadHandler(String preloadHandler) {
        this.preloadHandler = preloadHandler;
    }

    public String getPreloadParams() {
        return preloadParams;
    }

    public void setPreloadParams(String preloadParams) {
        this.preloadParams = preloadParams;
    }

    /** The entry model of the form this node belongs to (kept on the root). */
    public FormEntryModel getModel(TreeElement node) {
        TreeElement e = node;
        while (e.parent != null) {
            e = e.parent;
        }
        return e.model;
    }

    // ---- observers ------------------------------------------------------------------------

    public void registerStateObserver(FormEntryPrompt observer) {
        if (observers == null) {
            observers = new Vector<FormEntryPrompt>();
        }
        if (!observers.contains(observer)) {
            observers.addElement(observer);
        }
    }

    public void unregisterStateObserver(FormEntryPrompt observer) {
        if (observers != null) {
            observers.removeElement(observer);
        }
    }

    private void alertStateObservers(int changeFlags) {
        if (observers != null) {
            Vector<FormEntryPrompt> copy = new Vector<FormEntryPrompt>(observers);
            for (int i = 0; i < copy.size(); i++) {
                copy.elementAt(i).formElementStateChanged(this, changeFlags);
            }
        }
    }

    // ---- attributes -----------------------------------------------------------------------

    public int getAttributeCount() {
        return attributes.size();
    }

    public String getAttributeNamespace(int index) {
        return attributes.elementAt(index).namespace;
    }

    public String getAttributeName(int index) {
        return attributes.elementAt(index).getName();
    }

    public String getAttributeValue(int index) {
        return attributes.elementAt(index).getAttributeText();
    }

    /** The attribute node (namespace null matches any namespace). */
    public TreeElement getAttribute(String namespace, String name) {
        for (int i = 0; i < attributes.size(); i++) {
            TreeElement attr = attributes.elementAt(i);
            if (attr.getName().equals(name) && (namespace == null || namespace.equals(attr.namespace))) {
                return attr;
            }
        }
        return null;
    }

    public String getAttributeValue(String namespace, String name) {
        TreeElement attr = getAttribute(namespace, name);
        return attr == null ? null : attr.getAttributeText();
    }

    /** Sets (or, with a null value, removes) an instance attribute of this node. */
    public void setAttribute(String namespace, String name, String value) {
        TreeElement attr = getAttribute(namespace, name);
        if (value == null) {
            if (attr != null) {
                attributes.removeElement(attr);
            }
            return;
        }
        if (attr == null) {
            attr = new TreeElement(name, TreeReference.DEFAULT_MULTIPLICITY);
            attr.namespace = namespace;
            attr.parent = this;
            attributes.addElement(attr);
        }
        attr.value = new org.elrovex.core.model.data.StringData(value);
        applyProperty(name, value);
    }

    private String getAttributeText() {
        return value == null ? "" : value.getDisplayText();
    }

    /** Records a form-designer property from a bind or control attribute. */
    public void setBindAttribute(String name, String value) {
        if (value == null) {
            bindAttributes.remove(name);
        } else {
            bindAttributes.put(name, value);
        }
        applyProperty(name, value);
    }

    public String getBindAttribute(String name) {
        return bindAttributes.get(name);
    }

    public Enumeration<String> getBindAttributeNames() {
        return bindAttributes.keys();
    }

    /** The property, from the binds, else from the instance attributes. */
    protected String prop(String name) {
        String v = bindAttributes.get(name);
        return v != null ? v : getAttributeValue(null, name);
    }

    protected boolean propBool(String name) {
        String v = prop(name);
        return v != null && (v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("true()") || v.equalsIgnoreCase("yes"));
    }

    protected int propInt(String name, int dflt) {
        String v = prop(name);
        if (v == null) {
            return dflt;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    protected long propLong(String name, long dflt) {
        String v = prop(name);
        if (v == null) {
            return dflt;
        }
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    protected double propDouble(String name, double dflt) {
        String v = prop(name);
        if (v == null) {
            return dflt;
        }
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    protected float propFloat(String name, float dflt) {
        return (float) propDouble(name, dflt);
    }

    // ---- restoring saved data -------------------------------------------------------------

    /**
     * Fills this (template) tree from a saved instance: repeat instances are created from the
     * templates for every saved instance, leaf answers are parsed to each node's data type.
     */
    public void populate(TreeElement incoming, FormDef f) {
        populate(incoming, f, false);
    }

    /** As populate(incoming, f); with copyAttributes also takes the saved nodes' attributes. */
    public void populate(TreeElement incoming, FormDef f, boolean copyAttributes) {
        if (isLeaf()) {
            IAnswerData saved = incoming.getValue();
            if (saved == null) {
                setValue(null);
            } else if (dataType == Constants.DATATYPE_TEXT || dataType == Constants.DATATYPE_NULL) {
                setValue(saved);
            } else {
                setValue(RestoreUtils.xfFact.parseData(saved.getDisplayText(), dataType, getRef(), f));
            }
        } else {
            Vector<String> names = new Vector<String>();
            for (int i = 0; i < getNumChildren(); i++) {
                TreeElement child = getChildAt(i);
                if (!names.contains(child.getName())) {
                    names.addElement(child.getName());
                }
            }
            for (int i = 0; i < names.size(); i++) {
                String childName = names.elementAt(i);
                TreeElement template = getChild(childName, TreeReference.INDEX_TEMPLATE);
                Vector<TreeElement> newChildren = incoming.getChildrenWithName(childName);
                if (template != null) {
                    Vector<TreeElement> existing = getChildrenWithName(childName);
                    for (int k = 0; k < existing.size(); k++) {
                        removeChild(existing.elementAt(k));
                    }
                    for (int k = 0; k < newChildren.size(); k++) {
                        TreeElement newChild = template.deepCopy(false);
                        newChild.setMult(k);
                        addChild(newChild);
                        newChild.populate(newChildren.elementAt(k), f, copyAttributes);
                    }
                } else if (newChildren.size() > 0) {
                    TreeElement child = getChild(childName, TreeReference.DEFAULT_MULTIPLICITY);
                    if (child != null) {
                        child.populate(newChildren.elementAt(0), f, copyAttributes);
                    }
                }
            }
        }
        if (copyAttributes) {
            for (int i = 0; i < incoming.getAttributeCount(); i++) {
                setAttribute(incoming.getAttributeNamespace(i), incoming.getAttributeName(i), incoming.getAttributeValue(i));
            }
        }
    }

    /**
     * Fills from a saved instance only the questions marked to remember their value
     * (hasRememberValue); with isRecursive the repeat instances are created as well.
     */
    public void populateRemember(TreeElement incoming, FormDef f, boolean isRecursive) {
        if (isLeaf()) {
            if (hasRememberValue() && incoming.getValue() != null) {
                IAnswerData saved = incoming.getValue();
                setValue(dataType == Constants.DATATYPE_TEXT || dataType == Constants.DATATYPE_NULL ? saved
                        : RestoreUtils.xfFact.parseData(saved.getDisplayText(), dataType, getRef(), f));
            }
            return;
        }
        for (int i = 0; i < getNumChildren(); i++) {
            TreeElement child = getChildAt(i);
            if (child.getMult() == TreeReference.INDEX_TEMPLATE) {
                if (isRecursive && getChildMultiplicity(child.getName()) == 0) {
                    Vector<TreeElement> saved = incoming.getChildrenWithName(child.getName());
                    for (int k = 0; k < saved.size(); k++) {
                        TreeElement newChild = child.deepCopy(false);
                        newChild.setMult(k);
                        addChild(newChild);
                        newChild.populateRemember(saved.elementAt(k), f, true);
                        i++;
                    }
                }
                continue;
            }
            TreeElement savedChild = incoming.getChild(child.getName(), child.getMult());
            if (savedChild != null && (isRecursive || child.isLeaf())) {
                child.populateRemember(savedChild, f, isRecursive);
            }
        }
    }

    // ---- serialization --------------------------------------------------------------------

    @Override
    public void readExternal(DataInputStream in, ExternalizationContext context) throws IOException, DeserializationException {
        name = ExtUtil.nullIfEmpty(in.readUTF());
        multiplicity = in.readInt();
        namespace = ExtUtil.nullIfEmpty(in.readUTF());
        dataType = in.readInt();
        repeatable = in.readBoolean();
        required = in.readBoolean();
        relevant = in.readBoolean();
        enabled = in.readBoolean();
        preloadHandler = ExtUtil.nullIfEmpty(in.readUTF());
        preloadParams = ExtUtil.nullIfEmpty(in.readUTF());
        if (in.readBoolean()) {
            constraint = new Constraint();
            constraint.readExternal(in, context);
        }
        value = in.readBoolean() ? (IAnswerData) new TaggedWrapper().read(in, context) : null;
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            String key = in.readUTF();
            setBindAttribute(key, in.readUTF());
        }
        n = in.readInt();
        for (int i = 0; i < n; i++) {
            String ns = ExtUtil.nullIfEmpty(in.readUTF());
            String key = in.readUTF();
            setAttribute(ns, key, in.readUTF());
        }
        n = in.readInt();
        for (int i = 0; i < n; i++) {
            TreeElement child = new TreeElement();
            child.readExternal(in, context);
            addChild(child);
        }
    }

    @Override
    public void writeExternal(DataOutputStream out) throws IOException {
        out.writeUTF(ExtUtil.emptyIfNull(name));
        out.writeInt(multiplicity);
        out.writeUTF(ExtUtil.emptyIfNull(namespace));
        out.writeInt(dataType);
        out.writeBoolean(repeatable);
        out.writeBoolean(required);
        out.writeBoolean(relevant);
        out.writeBoolean(enabled);
        out.writeUTF(ExtUtil.emptyIfNull(preloadHandler));
        out.writeUTF(ExtUtil.emptyIfNull(preloadParams));
        out.writeBoolean(constraint != null);
        if (constraint != null) {
            constraint.writeExternal(out);
        }
        out.writeBoolean(value != null);
        if (value != null) {
            new TaggedWrapper(value).write(out);
        }
        out.writeInt(bindAttributes.size());
        for (Enumeration<String> e = bindAttributes.keys(); e.hasMoreElements(); ) {
            String key = e.nextElement();
            out.writeUTF(key);
            out.writeUTF(bindAttributes.get(key));
        }
        out.writeInt(attributes.size());
        for (int i = 0; i < attributes.size(); i++) {
            TreeElement attr = attributes.elementAt(i);
            out.writeUTF(ExtUtil.emptyIfNull(attr.namespace));
            out.writeUTF(attr.getName());
            out.writeUTF(attr.getAttributeText());
        }
        out.writeInt(children.size());
        for (int i = 0; i < children.size(); i++) {
            children.elementAt(i).writeExternal(out);
        }
    }

    @Override
    public String toString() {
        return name + "[" + multiplicity + "]";
    }
}
