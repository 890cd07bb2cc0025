package org.elrovex.core.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.elrovex.core.services.locale.Localizer;

import externalizable.DeserializationException;
import externalizable.ExtUtil;
import externalizable.ExternalizationContext;
import externalizable.NullableWrapper;
import externalizable.PolyListWrapper;
import externalizable.TaggedWrapper;

/**
 * A group of form elements, or a repeat (a group whose instance node may occur many times, as
 * many as its count reference gives when it has one).
 */
public class GroupDef implements IFormElement {
    private int id;
    private IDataReference binding;
    private Vector children = new Vector();
    private boolean repeat;
    private IDataReference countReference;
    private String appearanceAttr;
    private String textID;
    private String labelInnerText;
    private final Hashtable<String, String> controlAttributes = new Hashtable<String, String>();
    private Vector<FormElementStateListener> observers = new Vector<FormElementStateListener>();

    public GroupDef() {
        this(-1, null, false);
    }

    public GroupDef(int id, Vector children, boolean repeat) {
        this.id = id;
        setChildren(children);
        this.repeat = repeat;
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public IDataReference getBind() {
        return binding;
    }

    public void setBind(IDataReference binding) {
        this.binding = binding;
    }

    public boolean getRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    /** The node whose value says how many instances a repeat has; null when the user decides. */
    public IDataReference getCountReference() {
        return countReference;
    }

    public void setCountReference(IDataReference countReference) {
        this.countReference = countReference;
    }

    @Override
    public String getAppearanceAttr() {
        return appearanceAttr;
    }

    @Override
    public void setAppearanceAttr(String appearanceAttr) {
        this.appearanceAttr = appearanceAttr;
    }

    @Override
    public String getTextID() {
        return textID;
    }

    @Override
    public void setTextID(String textID) {
        this.textID = textID;
    }

    @Override
    public String getLabelInnerText() {
        return labelInnerText;
    }

    public void setLabelInnerText(String labelInnerText) {
        this.labelInnerText = labelInnerText;
    }

    /** Records a form-design setting given as an attribute of the group's element. */
    public void setControlAttribute(String name, String value) {
        if (value == null) {
            controlAttributes.remove(name);
        } else {
            controlAttributes.put(name, value);
        }
    }

    /** The text id of the manifest template (attribute manifest="jr:itext('id')" or a plain id). */
    public String getManifestID() {
        return textIdOf("manifest");
    }

    /** The text id of the message shown when a scanned item is not found. */
    public String getScannedNotFoundMsgID() {
        return textIdOf("scannedNotFoundMsg");
    }

    private String textIdOf(String name) {
        String v = controlAttributes.get(name);
        if (v == null) {
            return null;
        }
        String r = v.trim();
        if (r.startsWith("jr:itext(") && r.endsWith(")")) {
            r = r.substring("jr:itext(".length(), r.length() - 1).trim();
            if (r.length() >= 2 && (r.charAt(0) == '\'' || r.charAt(0) == '"')) {
                r = r.substring(1, r.length() - 1);
            }
        }
        return r;
    }

    @Override
    public Vector getChildren() {
        return children;
    }

    @Override
    public void setChildren(Vector children) {
        this.children = children == null ? new Vector() : children;
    }

    @Override
    public void addChild(IFormElement fe) {
        children.addElement(fe);
    }

    @Override
    public IFormElement getChild(int i) {
        return children == null || i >= children.size() ? null : (IFormElement) children.elementAt(i);
    }

    @Override
    public int getDeepChildCount() {
        int total = 0;
        for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
            total += ((IFormElement) e.nextElement()).getDeepChildCount();
        }
        return total;
    }

    @Override
    public void localeChanged(String locale, Localizer localizer) {
        for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
            ((IFormElement) e.nextElement()).localeChanged(locale, localizer);
        }
    }

    @Override
    public void registerStateObserver(FormElementStateListener qsl) {
        if (!observers.contains(qsl)) {
            observers.addElement(qsl);
        }
    }

    @Override
    public void unregisterStateObserver(FormElementStateListener qsl) {
        observers.removeElement(qsl);
    }

    @Override
    public void readExternal(DataInputStream in, ExternalizationContext ec) throws IOException, DeserializationException {
        id = in.readInt();
        binding = in.readBoolean() ? (IDataReference) ExtUtil.read(in, new TaggedWrapper(), ec) : null;
        countReference = in.readBoolean() ? (IDataReference) ExtUtil.read(in, new TaggedWrapper(), ec) : null;
        repeat = in.readBoolean();
        appearanceAttr = ExtUtil.nullIfEmpty(in.readUTF());
        textID = ExtUtil.nullIfEmpty(in.readUTF());
        labelInnerText = ExtUtil.nullIfEmpty(in.readUTF());
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            String key = in.readUTF();
            controlAttributes.put(key, in.readUTF());
        }
        setChildren((Vector) ExtUtil.read(in, new PolyListWrapper(), ec));
    }

    @Override
    public void writeExternal(DataOutputStream out) throws IOException {
        out.writeInt(id);
        ExtUtil.write(out, new NullableWrapper(binding == null ? null : new TaggedWrapper(binding)));
        ExtUtil.write(out, new NullableWrapper(countReference == null ? null : new TaggedWrapper(countReference)));
        out.writeBoolean(repeat);
        out.writeUTF(ExtUtil.emptyIfNull(appearanceAttr));
        out.writeUTF(ExtUtil.emptyIfNull(textID));
        out.writeUTF(ExtUtil.emptyIfNull(labelInnerText));
        out.writeInt(controlAttributes.size());
        for (Enumeration<String> e = controlAttributes.keys(); e.hasMoreElements(); ) {
            String key = e.nextElement();
            out.writeUTF(key);
            out.writeUTF(controlAttributes.get(key));
        }
        ExtUtil.write(out, new PolyListWrapper(children));
    }

    @Override
    public String toString() {
        return "GroupDef " + (binding == null ? "" : binding.getReference());
    }
}
