package org.elrovex.core.model.instance;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.google.zxing.BarcodeFormat;
import com.renvorio.doforms.android.views.FixedTableQuesionView;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.condition.Constraint;
import org.elrovex.core.model.condition.IConditionExpr;
import org.elrovex.core.model.condition.Lookup;
import org.elrovex.core.model.condition.Triggerable;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.util.restorable.RestoreUtils;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.model.xform.XPathReference;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.elrovex.xpath.parser.XPathSyntaxException;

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
        for (Enumeration<String> e = bindAttributes.keys(); e.hasMoreElements(); ) {
            String key = e.nextElement();
            copy.setBindAttribute(key, bindAttributes.get(key));
        }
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
        attr.value = new StringData(value);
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

    /** The property, from the binds, else from the instance attributes. */
    protected String prop(String name) {
        String v = bindAttributes.get(name);
        return v != null ? v : getAttributeValue(null, name);
    }

    /** The property, or "" when it is not given (for the texts views use without a null check). */
    protected String propText(String name) {
        String v = prop(name);
        return v == null ? "" : v;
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

    // ---- form-design properties -----------------------------------------------------------

    /** How the cells of a table are shaded. */
    public enum ShadedType {
        NONE, TOP_ROW, FIRST_COL, EVR_OTHER_ROW, EVR_OTHER_COL
    }

    /** Where the keyboard button shows and when it opens, per orientation. */
    public enum KeyBoardOptions {
        KB_ICON_PORTR, KB_ICON_LAND, KB_ONCLICK_PORTR, KB_ONCLICK_LAND
    }

    /** The fields of the quote-service setting, in the order of its |-separated value. */
    public enum ClearQuoteInfoEnum {
        RegistrationNumRet, Message, QuoteID, PublicDetailsPageURL
    }

    /** Where an action jumps to. */
    public enum ACTION_JUMP {
        NONE, QUESTION, PAGE
    }

    /** Whether a file must be opened before the form goes on. */
    public enum OpenFileRequire {
        NONE, OPTIONAL, REQUIRED
    }

    /** Where an opened file comes from. */
    public enum OpenFileSource {
        NONE, DEVICE, SERVER
    }

    /** Named options of the node (read through getValue(name)). */
    public class Options {
        public String getValue(String name) {
            return prop(name);
        }
    }

    public boolean autoStamp;
    public boolean bCalculate;
    public boolean bEquallySpaceColumns;
    public boolean bIsSearchUndValue;
    public boolean bNoFillDestination;
    public boolean bShowAsHM;
    public boolean bUseCheckList;
    public boolean bUseCurrentcySymbol;
    public String category;
    public String currentcySymbol;
    public int decPlace;
    public boolean dispMobile;
    public double gpsMinError;
    public boolean hideInMobile;
    public String hintLink;
    public String inputType;
    public final Options mOptions = new Options();
    private boolean acceptedVarRepeatCount;
    private Lookup lookup;

    /** Sets the public property fields from the property of the same name (b-prefix dropped). */
    private void applyProperty(String name, String value) {
        lookup = null;
        boolean b = value != null && (value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("true()"));
        switch (name) {
            case "calculate":
                bCalculate = value != null;
                break;
            case "autoStamp":
                autoStamp = b;
                break;
            case "equallySpaceColumns":
                bEquallySpaceColumns = b;
                break;
            case "isSearchUndValue":
                bIsSearchUndValue = b;
                break;
            case "noFillDestination":
                bNoFillDestination = b;
                break;
            case "showAsHM":
                bShowAsHM = b;
                break;
            case "useCheckList":
                bUseCheckList = b;
                break;
            case "useCurrentcySymbol":
                bUseCurrentcySymbol = b;
                break;
            case "category":
                category = value;
                break;
            case "currentcySymbol":
                currentcySymbol = value;
                break;
            case "decPlace":
                decPlace = propInt("decPlace", 0);
                break;
            case "dispMobile":
                dispMobile = b;
                break;
            case "gpsMinError":
                gpsMinError = propDouble("gpsMinError", 0);
                break;
            case "hideInMobile":
                hideInMobile = b;
                break;
            case "hintlink":
                hintLink = value;
                break;
            case "inputType":
                inputType = value;
                break;
            default:
                break;
        }
    }

    private void copyFields(TreeElement copy) {
        copy.acceptedVarRepeatCount = acceptedVarRepeatCount;
    }

    public String getCalculatePath() {
        return prop("calculate");
    }

    public String getRelevantCondition() {
        return prop("relevant");
    }

    public boolean isRelevantCondition() {
        return prop("relevant") != null;
    }

    public String getRepeatable() {
        return prop("repeatable");
    }

    public boolean cannotExceedMaximum() {
        return propBool("cannotExceedMaximum");
    }

    public boolean hasRememberValue() {
        return propBool("hasRememberValue");
    }

    public boolean isDecPlaceNull() {
        return prop("decPlace") == null;
    }

    public boolean isAcceptedVarRepeatCount() {
        return acceptedVarRepeatCount;
    }

    public void setAcceptedVarRepeatCount(boolean acceptedVarRepeatCount) {
        this.acceptedVarRepeatCount = acceptedVarRepeatCount;
    }

    public int sendDispatchAfter() {
        return propInt("sendDispatchAfter", 0);
    }

    private <E extends Enum<E>> E propEnum(String name, Class<E> type, E dflt) {
        String v = prop(name);
        if (v != null) {
            for (E e : type.getEnumConstants()) {
                if (e.name().equalsIgnoreCase(v.trim())) {
                    return e;
                }
            }
        }
        return dflt;
    }

    public ACTION_JUMP getActionJump() {
        return propEnum("actionJump", ACTION_JUMP.class, ACTION_JUMP.NONE);
    }

    public OpenFileRequire getOpenFileRequire() {
        return propEnum("openFileRequire", OpenFileRequire.class, OpenFileRequire.NONE);
    }

    public OpenFileSource getOpenFileSource() {
        return propEnum("openFileSource", OpenFileSource.class, OpenFileSource.NONE);
    }

    public ShadedType getShadeKind() {
        return propEnum("shadeKind", ShadedType.class, ShadedType.NONE);
    }

    public FixedTableQuesionView.CaptionBasedGridType getGridType() {
        return propEnum("gridType", FixedTableQuesionView.CaptionBasedGridType.class, FixedTableQuesionView.CaptionBasedGridType.NONE);
    }

    /** The barcode format of an image barcode (a ZXing format name; QR code when not given). */
    public BarcodeFormat getImageBarcodeType() {
        return propEnum("imageBarcodeType", BarcodeFormat.class, BarcodeFormat.QR_CODE);
    }

    /** The keyboard option: a list of option names, or a number whose bits are the options. */
    public boolean getKeyboardOptions(KeyBoardOptions option) {
        String v = prop("keyboardOptions");
        if (v == null) {
            return false;
        }
        try {
            return (Integer.parseInt(v.trim()) & (1 << option.ordinal())) != 0;
        } catch (NumberFormatException e) {
            return Arrays.asList(v.split("[,|]")).contains(option.name());
        }
    }

    public String getClearQuoteInfo(ClearQuoteInfoEnum field) {
        String v = prop("clearQuoteInfo");
        if (v == null) {
            return null;
        }
        String[] parts = v.split("\\|", -1);
        return field.ordinal() < parts.length ? parts[field.ordinal()] : null;
    }

    /** The relative widths of a table's columns (a comma-separated list); null when not given. */
    public float[] getColumnWeight() {
        String v = prop("columnWeight");
        if (v == null || v.trim().length() == 0) {
            return null;
        }
        String[] parts = v.split(",");
        float[] weights = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                weights[i] = Float.parseFloat(parts[i].trim());
            } catch (NumberFormatException e) {
                weights[i] = 1f;
            }
        }
        return weights;
    }

    /** The stops of a route (a |-separated list of question paths). */
    public String[] getRoutePoints() {
        String v = prop("routePoints");
        return v == null ? new String[0] : v.split("\\|");
    }

    public BigDecimal getMaxNum() {
        return propDecimal("maxNum");
    }

    public BigDecimal getMinNum() {
        return propDecimal("minNum");
    }

    private BigDecimal propDecimal(String name) {
        String v = prop(name);
        try {
            return v == null ? null : new BigDecimal(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** True if this table's duplicate-checked columns (a comma-separated list of paths) hold columnRef. */
    public boolean containsColumnDuplicate(String columnRef) {
        String v = prop("columnDuplicate");
        if (v == null) {
            return false;
        }
        for (String s : v.split(",")) {
            if (s.trim().equals(columnRef)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A font size for printing: a number of pixels, or small / medium / large; otherwise the
     * question's print font size.
     */
    public int getPrintFontSizeInPixel(String text) {
        if (text != null) {
            String t = text.trim().toLowerCase();
            try {
                return Integer.parseInt(t);
            } catch (NumberFormatException e) {
                if (t.equals("small")) {
                    return 18;
                } else if (t.equals("medium")) {
                    return 24;
                } else if (t.equals("large")) {
                    return 32;
                }
            }
        }
        return getPrintFontSize();
    }

    /** A print scale: "50%" or "0.5" give 0.5; anything else 1. */
    public static float getPrintImageScale(String text) {
        if (text == null) {
            return 1f;
        }
        String t = text.trim();
        try {
            if (t.endsWith("%")) {
                return Float.parseFloat(t.substring(0, t.length() - 1)) / 100f;
            }
            return Float.parseFloat(t);
        } catch (NumberFormatException e) {
            return 1f;
        }
    }

    public float getPrintImageScale() {
        return getPrintImageScale(prop("printImageScale"));
    }

    /**
     * The lookup of the node: the table and field it searches, the fields it fills
     * (destination=source pairs), the aisle filter, and the condition rows must meet.
     */
    public Lookup getLookup() {
        if (lookup == null && prop("lookupTable") != null) {
            IConditionExpr cond = null;
            String condText = prop("lookupCond");
            if (condText != null && condText.trim().length() > 0) {
                try {
                    cond = new XPathConditional(condText);
                } catch (XPathSyntaxException e) {
                    throw new IllegalStateException("Bad lookup condition of " + getName() + ": " + condText);
                }
            }
            lookup = new Lookup(prop("lookupTable"), prop("lookupField"), prop("fieldList"), prop("aisleColumn"), prop("aisleValue"), cond);
        }
        return lookup;
    }

    /** The node named by the checklist lookup path, in this node's form. */
    public TreeElement getCheckListLookup() {
        String path = prop("checkListLookup");
        FormEntryModel m = getModel(this);
        if (path == null || m == null) {
            return null;
        }
        TreeReference ref = XPathReference.getPathExpr(path).getReference().contextualize(getRef());
        return m.formDef.getInstance().resolveReference(ref);
    }

    /** The choices of the question bound to this node (the dynamic ones once they are filled). */
    public Vector<SelectChoice> getSelectChoices() {
        FormEntryModel m = getModel(this);
        if (m == null) {
            return null;
        }
        QuestionDef q = FormDef.findQuestionByRef(getRef(), m.formDef);
        if (q == null) {
            return null;
        }
        return q.getDynamicChoices() != null ? q.getDynamicChoices().getChoices() : q.getChoices();
    }

    /** The query pairs of the node's lookup condition (without the retrieved-condition entry). */
    public Hashtable<String, String> getLookupCondQueryString() {
        FormEntryModel m = getModel(this);
        if (m == null) {
            return null;
        }
        Object value = m.formDef.evaluateLookupCond(getRef(), new StringData(""));
        if (value instanceof Hashtable) {
            Hashtable<String, String> dic = (Hashtable<String, String>) value;
            dic.remove(XPathFuncExpr.RETRIEVED_CONDITION);
            return dic;
        }
        return null;
    }


    public double getAcrossScreenSize() {
        return propDouble("acrossScreenSize", 0);
    }

    public int getAction() {
        return propInt("action", -1);
    }

    public String getActionDestinations() {
        return prop("actionDestinations");
    }

    public int getAddressType() {
        return propInt("addressType", 0);
    }

    public float getAdjustWidth() {
        return propFloat("adjustWidth", 0f);
    }

    public float getAdjustWidthNormal() {
        return propFloat("adjustWidthNormal", 0f);
    }

    public String getAllowAutoStampDescriptionPath() {
        return prop("allowAutoStampDescriptionPath");
    }

    public String getAnswerBGColor() {
        return prop("answerBGColor");
    }

    public int getAnswerJustification() {
        return propInt("answerJustification", 0);
    }

    public String getAnswerTextColor() {
        return prop("answerTextColor");
    }

    public String getApplyButtonSizeIfScreenSmaller() {
        return prop("applyButtonSizeIfScreenSmaller");
    }

    public String getApplyForScreenButtonSize() {
        return prop("applyForScreenButtonSize");
    }

    public double getApplyForScreenScreenSize() {
        return propDouble("applyForScreenScreenSize", 0);
    }

    public int getAutoStampTrigger() {
        return propInt("autoStampTrigger", 0);
    }

    public String getAutoStampTriggerPath() {
        return prop("autoStampTriggerPath");
    }

    public String getBluetoothInf() {
        return prop("bluetoothInf");
    }

    public String getButtonSize() {
        return prop("buttonSize");
    }

    public int getCalcType() {
        return propInt("calcType", 0);
    }

    public int getCaptionHeight() {
        return propInt("captionHeight", 0);
    }

    public int getCaptionJustification() {
        return propInt("captionJustification", 0);
    }

    public String getChecklistCond() {
        return prop("checklistCond");
    }

    public String getChooseOneType() {
        return prop("chooseOneType");
    }

    public int getCounterStars() {
        return propInt("counterStars", 0);
    }

    public long getCounterStep() {
        return propLong("counterStep", 1L);
    }

    public String getCounterType() {
        return prop("counterType");
    }

    public String getCustomButtonShading() {
        return prop("customButtonShading");
    }

    public String getCustomFormat() {
        return prop("customFormat");
    }

    public String getCustomFormatNumChar() {
        return prop("customFormatNumChar");
    }

    public String getCustomFormatTextChar() {
        return prop("customFormatTextChar");
    }

    public String getCustomShading() {
        return prop("customShading");
    }

    public String getDefaultImage() {
        return propText("defaultImage");
    }

    public String getDuplicateCheckField() {
        return prop("duplicateCheckField");
    }

    public String getFilterCondVal() {
        return prop("filterCondVal");
    }

    public double getGpsMaxError() {
        return propDouble("gpsMaxError", 0);
    }

    public String getGpsSetting() {
        return prop("gpsSetting");
    }

    public String getHideRowValue() {
        return prop("hideRowValue");
    }

    public int getHintJustification() {
        return propInt("hintJustification", 0);
    }

    public String getIconAction() {
        return prop("iconAction");
    }

    public int getIconColor() {
        return propInt("iconColor", 0);
    }

    public long getIgnoreScanTimeout() {
        return propLong("ignoreScanTimeout", 0L);
    }

    public int getImageCaptionJustification() {
        return propInt("imageCaptionJustification", 0);
    }

    public String getImageJustification() {
        return propText("imageJustification");
    }

    public String getItemPerRow() {
        return prop("itemPerRow");
    }

    public int getJLLGridTableColumns() {
        return propInt("jLLGridTableColumns", 0);
    }

    public double getKeyBoardFirstScreenSize() {
        return propDouble("keyBoardFirstScreenSize", 0);
    }

    public String getKeyFieldFilter() {
        return prop("keyFieldFilter");
    }

    public String getKind() {
        return prop("kind");
    }

    public String getLabelShading() {
        return prop("labelShading");
    }

    public String getLookupKey() {
        return prop("lookupKey");
    }

    public String getLookupValue() {
        return prop("lookupValue");
    }

    public int getMapAction() {
        return propInt("mapAction", 0);
    }

    public int getMaxLen() {
        return propInt("maxLen", 0);
    }

    public int getMaxRowNumber() {
        return propInt("maxRowNumber", 0);
    }

    public String getMaxRows() {
        return prop("maxRows");
    }

    public String getMethod() {
        return propText("method");
    }

    public String getMiPosAmountPath() {
        return prop("miPosAmountPath");
    }

    public String getMiPosAuthorizationCodePath() {
        return prop("miPosAuthorizationCodePath");
    }

    public String getMiPosCardHolderNamePath() {
        return prop("miPosCardHolderNamePath");
    }

    public String getMiPosCardHolderNumberPath() {
        return prop("miPosCardHolderNumberPath");
    }

    public String getMiPosPayMethodPath() {
        return prop("miPosPayMethodPath");
    }

    public String getMiPosRefPath() {
        return prop("miPosRefPath");
    }

    public int getMinuteInterval() {
        return propInt("minuteInterval", 1);
    }

    public String getMobileTextAlign() {
        return propText("mobileTextAlign");
    }

    public String getModifyFieldList() {
        return prop("modifyFieldList");
    }

    public int getNegativeNumberFormat() {
        return propInt("negativeNumberFormat", 0);
    }

    public int getNumberOfLines() {
        return propInt("numberOfLines", 1);
    }

    public int getNumberOfPrior() {
        return propInt("numberOfPrior", 0);
    }

    public String getOSDReportShowType() {
        return propText("oSDReportShowType");
    }

    public String getPODDataSource() {
        return propText("pODDataSource");
    }

    public String getPaperLength() {
        return prop("paperLength");
    }

    public String getParsing() {
        return prop("parsing");
    }

    public String getParsingDestinations() {
        return prop("parsingDestinations");
    }

    public String getParsingEndDelimeter() {
        return prop("parsingEndDelimeter");
    }

    public String getParsingSeperationDelimeter() {
        return prop("parsingSeperationDelimeter");
    }

    public String getParsingStartDelimeter() {
        return prop("parsingStartDelimeter");
    }

    public int getPhoneFormat() {
        return propInt("phoneFormat", 0);
    }

    public int getPrintColumns() {
        return propInt("printColumns", 0);
    }

    public int getPrintFontSize() {
        return propInt("printFontSize", 0);
    }

    public String getPrintMediaType() {
        return prop("printMediaType");
    }

    public String getPrintPaperStyle() {
        return prop("printPaperStyle");
    }

    public String getPrintType() {
        return prop("printType");
    }

    public String getRepeatableColumns() {
        return propText("repeatableColumns");
    }

    public String getReplaceRepeatHeader() {
        return prop("replaceRepeatHeader");
    }

    public String getRetrieveDateQuestion() {
        return prop("retrieveDateQuestion");
    }

    public String getRetrieveInfo() {
        return prop("retrieveInfo");
    }

    public String getRetrieveRecordKind() {
        return prop("retrieveRecordKind");
    }

    public String getRounding() {
        return prop("rounding");
    }

    public String getRoute() {
        return prop("route");
    }

    public String getRouteDistancePath() {
        return prop("routeDistancePath");
    }

    public String getRouteDistanceUnit() {
        return prop("routeDistanceUnit");
    }

    public String getRouteMapPath() {
        return prop("routeMapPath");
    }

    public String getRouteTravelTimePath() {
        return prop("routeTravelTimePath");
    }

    public String getRouteTravelTimeUnit() {
        return prop("routeTravelTimeUnit");
    }

    public String getRouteType() {
        return prop("routeType");
    }

    public String getRowShading() {
        return prop("rowShading");
    }

    public int getScreenSize() {
        return propInt("screenSize", 0);
    }

    public String getShowDeviceListType() {
        return prop("showDeviceListType");
    }

    public String getSignatureGridName() {
        return prop("signatureGridName");
    }

    public String getSkipCond() {
        return prop("skipCond");
    }

    public int getSliderActiveColor() {
        return propInt("sliderActiveColor", 0);
    }

    public int getSliderEnd() {
        return propInt("sliderEnd", 10);
    }

    public int getSliderStart() {
        return propInt("sliderStart", 0);
    }

    public String getSortColumn() {
        return prop("sortColumn");
    }

    public String getSortType() {
        return prop("sortType");
    }

    public String getStopFilter() {
        return prop("stopFilter");
    }

    public String getStopFilterColumn() {
        return prop("stopFilterColumn");
    }

    public String getStopType() {
        return prop("stopType");
    }

    public int getTablePaddingLeft() {
        return propInt("tablePaddingLeft", 0);
    }

    public int getTablePaddingRight() {
        return propInt("tablePaddingRight", 0);
    }

    public String getTextSize() {
        return propText("textSize");
    }

    public String getTrendingDate() {
        return prop("trendingDate");
    }

    public int getZoomLevel() {
        return propInt("zoomLevel", 15);
    }

    public boolean hasAdjustWidth() {
        return prop("adjustWidth") != null;
    }

    public boolean hasIconColor() {
        return prop("iconColor") != null;
    }

    public boolean hasJustification() {
        return prop("answerJustification") != null || prop("captionJustification") != null;
    }

    public boolean hasPlayAChime() {
        return prop("playAChime") != null;
    }

    public boolean hasRetrieveDS() {
        return prop("retrieveDS") != null;
    }

    public boolean isActionParamAutostamp() {
        return propBool("actionParamAutostamp");
    }

    public boolean isAddAsSpace() {
        return propBool("addAsSpace");
    }

    public boolean isAllowAutoStampAltitude() {
        return propBool("allowAutoStampAltitude");
    }

    public boolean isAllowAutoStampDateTime() {
        return propBool("allowAutoStampDateTime");
    }

    public boolean isAllowAutoStampDirection() {
        return propBool("allowAutoStampDirection");
    }

    public boolean isAllowAutoStampImage() {
        return propBool("allowAutoStampImage");
    }

    public boolean isAllowAutoStampLocation() {
        return propBool("allowAutoStampLocation");
    }

    public boolean isAllowClear() {
        return propBool("allowClear");
    }

    public boolean isAllowDelete() {
        return propBool("allowDelete");
    }

    public boolean isAllowDelivery() {
        return propBool("allowDelivery");
    }

    public boolean isAllowDuplicate() {
        return propBool("allowDuplicate");
    }

    public boolean isAllowEdit() {
        return propBool("allowEdit");
    }

    public boolean isAllowEditDeliveredTable() {
        return propBool("allowEditDeliveredTable");
    }

    public boolean isAllowEditOption() {
        return propBool("allowEditOption");
    }

    public boolean isAllowImgSel() {
        return propBool("allowImgSel");
    }

    public boolean isAllowManualEntry() {
        return propBool("allowManualEntry");
    }

    public boolean isAllowParsing() {
        return propBool("allowParsing");
    }

    public boolean isAllowPickup() {
        return propBool("allowPickup");
    }

    public boolean isAllowReplace() {
        return propBool("allowReplace");
    }

    public boolean isAllowSketch() {
        return propBool("allowSketch");
    }

    public boolean isAllowUncheck() {
        return propBool("allowUncheck");
    }

    public boolean isApplyForScreen() {
        return propBool("applyForScreen");
    }

    public boolean isAutoAddNewRow() {
        return propBool("autoAddNewRow");
    }

    public boolean isAutoCollapseRepeat() {
        return propBool("autoCollapseRepeat");
    }

    public boolean isAutoReturnToFormView() {
        return propBool("autoReturnToFormView");
    }

    public boolean isAutoRunModify() {
        return propBool("autoRunModify");
    }

    public boolean isAutoStartSketch() {
        return propBool("autoStartSketch");
    }

    public boolean isBulkSignature() {
        return propBool("isBulkSignature");
    }

    public boolean isButtonGrid() {
        return propBool("buttonGrid");
    }

    public boolean isCaptionOnTop() {
        return propBool("captionOnTop");
    }

    public boolean isCarrierSign() {
        return propBool("carrierSign");
    }

    public boolean isCaseSensitiveCmp() {
        return propBool("caseSensitiveCmp");
    }

    public boolean isCheckForUpdates() {
        return propBool("checkForUpdates");
    }

    public boolean isChooseOneField() {
        return propBool("chooseOneField");
    }

    public boolean isClearOnEdit() {
        return propBool("clearOnEdit");
    }

    public boolean isClearOnRetrieve() {
        return propBool("clearOnRetrieve");
    }

    public boolean isCounterFitImageToScreen() {
        return propBool("counterFitImageToScreen");
    }

    public boolean isCustomFormat() {
        return propBool("customFormat");
    }

    public boolean isCustomerSign() {
        return propBool("customerSign");
    }

    public boolean isDeleteFormJobList() {
        return propBool("deleteFormJobList");
    }

    public boolean isDeleteWhenVarChange() {
        return propBool("deleteWhenVarChange");
    }

    public boolean isDispChkLstCol() {
        return propBool("dispChkLstCol");
    }

    public boolean isDispClearBtn() {
        return propBool("dispClearBtn");
    }

    public boolean isDispKBLandscape() {
        return propBool("dispKBLandscape");
    }

    public boolean isDispKBPortrait() {
        return propBool("dispKBPortrait");
    }

    public boolean isDispMapInMobile() {
        return propBool("dispMapInMobile");
    }

    public boolean isDispNFCBtn() {
        return propBool("dispNFCBtn");
    }

    public boolean isDisplayCCIcon() {
        return propBool("displayCCIcon");
    }

    public boolean isDisplayFirtMatch() {
        return propBool("displayFirtMatch");
    }

    public boolean isDisplayFirtMatchBC() {
        return propBool("displayFirtMatchBC");
    }

    public boolean isDisplayImageBarcode() {
        return propBool("displayImageBarcode");
    }

    public boolean isDisplayTrendButtons() {
        return propBool("displayTrendButtons");
    }

    public boolean isDuplicateCheck() {
        return propBool("duplicateCheck");
    }

    public boolean isEnableAsCollect() {
        return propBool("enableAsCollect");
    }

    public boolean isEncrypt() {
        return propBool("encrypt");
    }

    public boolean isFaxWidget() {
        return propBool("faxWidget");
    }

    public boolean isFitToContainer() {
        return propBool("fitToContainer");
    }

    public boolean isGeoAdvanced() {
        return propBool("geoAdvanced");
    }

    public boolean isGrayCaption() {
        return propBool("grayCaption");
    }

    public boolean isHideAfterParse() {
        return propBool("hideAfterParse");
    }

    public boolean isHideAnswer() {
        return propBool("hideAnswer");
    }

    public boolean isHideButtonAfterClick() {
        return propBool("hideButtonAfterClick");
    }

    public boolean isHideCompanyLogo() {
        return propBool("hideCompanyLogo");
    }

    public boolean isHideInPrinting() {
        return propBool("hideInPrinting");
    }

    public boolean isHideKeyboard() {
        return propBool("hideKeyboard");
    }

    public boolean isHideOnRetrieve() {
        return propBool("hideOnRetrieve");
    }

    public boolean isHideRow() {
        return propBool("hideRow");
    }

    public boolean isHideScanValue() {
        return propBool("hideScanValue");
    }

    public boolean isHoldingUntilDepart() {
        return propBool("holdingUntilDepart");
    }

    public boolean isHorizontalPrint() {
        return propBool("horizontalPrint");
    }

    public boolean isIgnoreAcross() {
        return propBool("ignoreAcross");
    }

    public boolean isIgnoreGrid() {
        return propBool("ignoreGrid");
    }

    public boolean isIgnoreRequiredForward() {
        return propBool("ignoreRequiredForward");
    }

    public boolean isIgnoreScanIf() {
        return propBool("ignoreScanIf");
    }

    public boolean isImgFitToScreen() {
        return propBool("imgFitToScreen");
    }

    public boolean isInvertedPrint() {
        return propBool("invertedPrint");
    }

    public boolean isIsTriggerActionLogic() {
        return propBool("isTriggerActionLogic");
    }

    public boolean isJLLGridTable() {
        return propBool("jLLGridTable");
    }

    public boolean isJumpOverChkLst() {
        return propBool("jumpOverChkLst");
    }

    public boolean isKeyBoardFirst() {
        return propBool("keyBoardFirst");
    }

    public boolean isKeyboardOnly() {
        return propBool("keyboardOnly");
    }

    public boolean isLEBluetooth() {
        return propBool("lEBluetooth");
    }

    public boolean isLargeSize() {
        return propBool("largeSize");
    }

    public boolean isLimitToList() {
        return propBool("limitToList");
    }

    public boolean isLimitUserToIntervalValue() {
        return propBool("limitUserToIntervalValue");
    }

    public boolean isLockNumericKeyboard() {
        return propBool("lockNumericKeyboard");
    }

    public boolean isLockScreen() {
        return propBool("lockScreen");
    }

    public boolean isMilitaryTime() {
        return propBool("militaryTime");
    }

    public boolean isModifyOnly() {
        return propBool("modifyOnly");
    }

    public boolean isNotDisplayRecNotFound() {
        return propBool("notDisplayRecNotFound");
    }

    public boolean isOnClear() {
        return propBool("onClear");
    }

    public boolean isPOD() {
        return propBool("pOD");
    }

    public boolean isPercent() {
        return propBool("percent");
    }

    public boolean isPhoneFormat() {
        return propBool("phoneFormat");
    }

    public boolean isPrintOnOnePage() {
        return propBool("printOnOnePage");
    }

    public boolean isPrintShowColon() {
        return propBool("printShowColon");
    }

    public boolean isReadOnlyOnRetrieve() {
        return propBool("readOnlyOnRetrieve");
    }

    public boolean isReadonlyAddNew() {
        return propBool("readonlyAddNew");
    }

    public boolean isReceivedTypePrefix() {
        return propBool("receivedTypePrefix");
    }

    public boolean isRemoveBorderAnswer() {
        return propBool("removeBorderAnswer");
    }

    public boolean isRemoveFromReview() {
        return propBool("removeFromReview");
    }

    public boolean isRemovingSpaveAbove() {
        return propBool("removingSpaveAbove");
    }

    public boolean isRemovingSpaveBelow() {
        return propBool("removingSpaveBelow");
    }

    public boolean isRepeatableSummary() {
        return propBool("repeatableSummary");
    }

    public boolean isRequiredOnRetrieve() {
        return propBool("requiredOnRetrieve");
    }

    public boolean isResetExisted() {
        return propBool("resetExisted");
    }

    public boolean isRestrictByMobile() {
        return propBool("restrictByMobile");
    }

    public boolean isRetrieve() {
        return propBool("retrieve");
    }

    public boolean isRetrieveDS() {
        return propBool("retrieveDS");
    }

    public boolean isRoundDown() {
        return propBool("roundDown");
    }

    public boolean isRepCountDisplay() {
        return propBool("repCountDisplay");
    }

    public boolean isRfidSingleScan() {
        return propBool("rfidSingleScan");
    }

    public boolean isRowCountDisplay() {
        return propBool("rowCountDisplay");
    }

    public boolean isSaveAsIncomplete() {
        return propBool("saveAsIncomplete");
    }

    public boolean isScoreSummaryControl() {
        return propBool("scoreSummaryControl");
    }

    public boolean isScoreTable() {
        return propBool("scoreTable");
    }

    public boolean isSearchWildCard() {
        return propBool("searchWildCard");
    }

    public boolean isSecure() {
        return propBool("secure");
    }

    public boolean isSequenceColumnDisplay() {
        return propBool("sequenceColumnDisplay");
    }

    public boolean isShowAdvancedToolbar() {
        return propBool("showAdvancedToolbar");
    }

    public boolean isShowAllWhenQuesBlank() {
        return propBool("showAllWhenQuesBlank");
    }

    public boolean isShowAsDropdown() {
        return propBool("showAsDropdown");
    }

    public boolean isShowAsHM() {
        return propBool("showAsHM");
    }

    public boolean isShowAsHMS() {
        return propBool("showAsHMS");
    }

    public boolean isShowAsSwitch() {
        return propBool("showAsSwitch");
    }

    public boolean isShowAsTextMobile() {
        return propBool("showAsTextMobile");
    }

    public boolean isShowCaption() {
        return propBool("showCaption");
    }

    public boolean isShowComma() {
        return propBool("showComma");
    }

    public boolean isShowCompletedAwaitingApprovalForms() {
        return propBool("showCompletedAwaitingApprovalForms");
    }

    public boolean isShowCompletedNeedsPartsForms() {
        return propBool("showCompletedNeedsPartsForms");
    }

    public boolean isShowCompletedNeedsQuoteApprovalForms() {
        return propBool("showCompletedNeedsQuoteApprovalForms");
    }

    public boolean isShowCompletedNeedsSignatureForms() {
        return propBool("showCompletedNeedsSignatureForms");
    }

    public boolean isShowCompletedNoneReviewStatusForms() {
        return propBool("showCompletedNoneReviewStatusForms");
    }

    public boolean isShowCoordinatesAsDecimal() {
        return propBool("showCoordinatesAsDecimal");
    }

    public boolean isShowDateOnly() {
        return propBool("showDateOnly");
    }

    public boolean isShowDecimalValue() {
        return propBool("showDecimalValue");
    }

    public boolean isShowDeliveredPickupTable() {
        return propBool("showDeliveredPickupTable");
    }

    public boolean isShowDuplicateValue() {
        return propBool("showDuplicateValue");
    }

    public boolean isShowFormatString() {
        return propBool("showFormatString");
    }

    public boolean isShowGPSInfo() {
        return propBool("showGPSInfo");
    }

    public boolean isShowImageIcon() {
        return propBool("showImageIcon");
    }

    public boolean isShowIncompletedAwaitingApprovalForms() {
        return propBool("showIncompletedAwaitingApprovalForms");
    }

    public boolean isShowIncompletedNeedsPartsForms() {
        return propBool("showIncompletedNeedsPartsForms");
    }

    public boolean isShowIncompletedNeedsQuoteApprovalForms() {
        return propBool("showIncompletedNeedsQuoteApprovalForms");
    }

    public boolean isShowIncompletedNeedsSignatureForms() {
        return propBool("showIncompletedNeedsSignatureForms");
    }

    public boolean isShowIncompletedNoneReviewStatusForms() {
        return propBool("showIncompletedNoneReviewStatusForms");
    }

    public boolean isShowListMatching() {
        return propBool("showListMatching");
    }

    public boolean isShowNowBtn() {
        return propBool("showNowBtn");
    }

    public boolean isShowOSDReport() {
        return propBool("showOSDReport");
    }

    public boolean isShowSeconds() {
        return propBool("showSeconds");
    }

    public boolean isShowSentForms() {
        return propBool("showSentForms");
    }

    public boolean isShowSymbols() {
        return propBool("showSymbols");
    }

    public boolean isShowViewImageButton() {
        return propBool("showViewImageButton");
    }

    public boolean isSingleAllowDamaged() {
        return propBool("singleAllowDamaged");
    }

    public boolean isSingleAllowDeliverDamaged() {
        return propBool("singleAllowDeliverDamaged");
    }

    public boolean isSingleAllowRejected() {
        return propBool("singleAllowRejected");
    }

    public boolean isSocialFormat() {
        return propBool("socialFormat");
    }

    public boolean isSortLookupList() {
        return propBool("sortLookupList");
    }

    public boolean isStartAutoScan() {
        return propBool("startAutoScan");
    }

    public boolean isTrendsControl() {
        return propBool("trendsControl");
    }

    public boolean isTurnOffOutline() {
        return propBool("turnOffOutline");
    }

    public boolean isUpperCaseLock() {
        return propBool("upperCaseLock");
    }

    public boolean isUseActionButton() {
        return propBool("useActionButton");
    }

    public boolean isUseDispOnly() {
        return propBool("useDispOnly");
    }

    public boolean isUseImage() {
        return propBool("useImage");
    }

    public boolean isUseOCR() {
        return propBool("useOCR");
    }

    public boolean isUseRFID() {
        return propBool("useRFID");
    }

    public boolean isUseVerticalCaption() {
        return propBool("useVerticalCaption");
    }

    public boolean isUtilizingFullScrWidth() {
        return propBool("utilizingFullScrWidth");
    }

    public boolean isVinBarcode() {
        return propBool("vinBarcode");
    }

    public boolean isWrapText() {
        return propBool("wrapText");
    }

    public boolean isZebraPrinterPNG() {
        return propBool("zebraPrinterPNG");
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
                        TreeElement newChild = template.deepCopy(true);
                        newChild.setAttribute(null, "template", null);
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
            if (incoming.hasRememberValue() && incoming.getValue() != null) {
                setAttribute(null, "hasRememberValue", "true");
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
                        newChild.setAttribute(null, "template", null);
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
