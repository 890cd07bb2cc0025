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
import externalizable.ListWrapper;
import externalizable.NullableWrapper;
import externalizable.TaggedWrapper;

/**
 * A question of a form: its control type, the instance node it is bound to, its label and hint
 * (plain text or a text id of the form's itext), its choices (fixed, or dynamic from an itemset),
 * and the form-design settings given as attributes of its control. A setting whose value is
 * jr:itext('id') is localized: getXxxID() gives the id, getXxx() the plain value otherwise.
 */
public class QuestionDef implements IFormElement {
    /** the change flag observers get when the texts change with the locale */
    public static final int CHANGE_LOCALE = 8;

    private int id;
    private IDataReference binding;
    private int controlType = Constants.CONTROL_UNTYPED;
    private String appearanceAttr;
    private String textID;
    private String labelInnerText;
    private String helpText;
    private String helpTextID;
    private final Hashtable<String, String> controlAttributes = new Hashtable<String, String>();
    private Vector<SelectChoice> choices;
    private ItemsetBinding dynamicChoices;
    private Vector<FormElementStateListener> observers = new Vector<FormElementStateListener>();

    public QuestionDef() {
        this(-1, Constants.CONTROL_UNTYPED);
    }

    public QuestionDef(int id, int controlType) {
        this.id = id;
        this.controlType = controlType;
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

    public int getControlType() {
        return controlType;
    }

    public void setControlType(int controlType) {
        this.controlType = controlType;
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

    /** The hint; "" when the question has none. */
    public String getHelpText() {
        return helpText == null ? "" : helpText;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    public String getHelpTextID() {
        return helpTextID;
    }

    public void setHelpTextID(String helpTextID) {
        this.helpTextID = helpTextID;
    }

    /** Records a form-design setting given as an attribute of the question's control. */
    public void setControlAttribute(String name, String value) {
        if (value == null) {
            controlAttributes.remove(name);
        } else {
            controlAttributes.put(name, value);
        }
    }

    /** The plain value of a setting; null when it is absent or localized. */
    private String text(String name) {
        String v = controlAttributes.get(name);
        return v == null || itextId(v) != null ? null : v;
    }

    /** The text id of a localized setting (jr:itext('id')); null otherwise. */
    private String textId(String name) {
        return itextId(controlAttributes.get(name));
    }

    private static String itextId(String v) {
        if (v == null) {
            return null;
        }
        String r = v.trim();
        if (!r.startsWith("jr:itext(") || !r.endsWith(")")) {
            return null;
        }
        r = r.substring("jr:itext(".length(), r.length() - 1).trim();
        if (r.length() >= 2 && (r.charAt(0) == '\'' || r.charAt(0) == '"')) {
            r = r.substring(1, r.length() - 1);
        }
        return r;
    }

    public String getActionBtnText() {
        return text("actionBtnText");
    }

    public String getActionBtnTextID() {
        return textId("actionBtnText");
    }

    public String getActionImgText() {
        return text("actionImgText");
    }

    public String getActionImgTextID() {
        return textId("actionImgText");
    }

    public String getActionMessage() {
        return text("actionMessage");
    }

    public String getActionMessageID() {
        return textId("actionMessage");
    }

    public String getActionParamProjectText() {
        return text("actionParamProjectText");
    }

    public String getActionParamProjectTextID() {
        return textId("actionParamProjectText");
    }

    public String getActionParamQuestion() {
        return text("actionParamQuestion");
    }

    public String getActionParamQuestionID() {
        return textId("actionParamQuestion");
    }

    public String getActionParamReturnValues() {
        return text("actionParamReturnValues");
    }

    public String getActionParamReturnValuesID() {
        return textId("actionParamReturnValues");
    }

    public String getActionParamSendValues() {
        return text("actionParamSendValues");
    }

    public String getActionParamSendValuesID() {
        return textId("actionParamSendValues");
    }

    public String getActionParamText() {
        return text("actionParamText");
    }

    public String getActionParamTextID() {
        return textId("actionParamText");
    }

    public String getActionParamValue() {
        return text("actionParamValue");
    }

    public String getActionParamValueID() {
        return textId("actionParamValue");
    }

    public String getActionStatusText() {
        return text("actionStatusText");
    }

    public String getActionStatusTextID() {
        return textId("actionStatusText");
    }

    public String getAdvancedFormat() {
        return text("advancedFormat");
    }

    public String getAdvancedFormatID() {
        return textId("advancedFormat");
    }

    public String getAndroidApp() {
        return text("androidApp");
    }

    public String getAndroidAppID() {
        return textId("androidApp");
    }

    public String getAttachFormInfo() {
        return text("attachFormInfo");
    }

    public String getAttachFormInfoID() {
        return textId("attachFormInfo");
    }

    public String getCameraApp() {
        return text("cameraApp");
    }

    public String getCameraAppID() {
        return textId("cameraApp");
    }

    public String getCustomErrorMessage() {
        return text("customErrorMessage");
    }

    public String getCustomErrorMessageID() {
        return textId("customErrorMessage");
    }

    public String getFilterCondVal() {
        return text("filterCondVal");
    }

    public String getFilterCondValID() {
        return textId("filterCondVal");
    }

    public String getParsingInfo() {
        return text("parsingInfo");
    }

    public String getParsingInfoID() {
        return textId("parsingInfo");
    }

    public String getPurchaseBtnText() {
        return text("purchaseBtnText");
    }

    public String getPurchaseBtnTextID() {
        return textId("purchaseBtnText");
    }

    public String getPTouchSettingFileID() {
        return textId("pTouchSettingFile");
    }

    public String getPTouchSettingFileValues() {
        return text("pTouchSettingFile");
    }

    public String getPrinterSettingFileID() {
        return textId("printerSettingFile");
    }

    public String getPrinterSettingFileValues() {
        return text("printerSettingFile");
    }

    public String getSetDestinationFieldsID() {
        return textId("setDestinationFields");
    }

    public String getSetDestinationFieldsValues() {
        return text("setDestinationFields");
    }

    public Vector<SelectChoice> getChoices() {
        return choices;
    }

    public void addSelectChoice(SelectChoice choice) {
        if (choices == null) {
            choices = new Vector<SelectChoice>();
        }
        choice.setIndex(choices.size());
        choices.addElement(choice);
    }

    public int getNumChoices() {
        return choices == null ? 0 : choices.size();
    }

    /** The fixed choice with this value, or null. */
    public SelectChoice getChoiceForValue(String value) {
        for (int i = 0; i < getNumChoices(); i++) {
            if (choices.elementAt(i).getValue().equals(value)) {
                return choices.elementAt(i);
            }
        }
        return null;
    }

    public ItemsetBinding getDynamicChoices() {
        return dynamicChoices;
    }

    public void setDynamicChoices(ItemsetBinding ib) {
        this.dynamicChoices = ib;
    }

    @Override
    public Vector getChildren() {
        return null;
    }

    @Override
    public void setChildren(Vector v) {
        throw new IllegalStateException("Can't add children to question def");
    }

    @Override
    public void addChild(IFormElement fe) {
        throw new IllegalStateException("Can't add children to question def");
    }

    @Override
    public IFormElement getChild(int i) {
        return null;
    }

    @Override
    public int getDeepChildCount() {
        return 1;
    }

    @Override
    public void localeChanged(String locale, Localizer localizer) {
        for (int i = 0; i < getNumChoices(); i++) {
            choices.elementAt(i).localeChanged(locale, localizer);
        }
        alertStateObservers(CHANGE_LOCALE);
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

    private void alertStateObservers(int changeFlags) {
        for (Enumeration e = observers.elements(); e.hasMoreElements(); ) {
            ((FormElementStateListener) e.nextElement()).formElementStateChanged(this, changeFlags);
        }
    }

    @Override
    public void readExternal(DataInputStream in, ExternalizationContext ec) throws IOException, DeserializationException {
        id = in.readInt();
        binding = in.readBoolean() ? (IDataReference) ExtUtil.read(in, new TaggedWrapper(), ec) : null;
        controlType = in.readInt();
        appearanceAttr = ExtUtil.nullIfEmpty(in.readUTF());
        textID = ExtUtil.nullIfEmpty(in.readUTF());
        labelInnerText = ExtUtil.nullIfEmpty(in.readUTF());
        helpText = ExtUtil.nullIfEmpty(in.readUTF());
        helpTextID = ExtUtil.nullIfEmpty(in.readUTF());
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            String key = in.readUTF();
            controlAttributes.put(key, in.readUTF());
        }
        Vector v = (Vector) ExtUtil.read(in, new ListWrapper(SelectChoice.class), ec);
        choices = v.isEmpty() ? null : v;
        dynamicChoices = in.readBoolean() ? (ItemsetBinding) ExtUtil.read(in, ItemsetBinding.class, ec) : null;
    }

    @Override
    public void writeExternal(DataOutputStream out) throws IOException {
        out.writeInt(id);
        ExtUtil.write(out, new NullableWrapper(binding == null ? null : new TaggedWrapper(binding)));
        out.writeInt(controlType);
        out.writeUTF(ExtUtil.emptyIfNull(appearanceAttr));
        out.writeUTF(ExtUtil.emptyIfNull(textID));
        out.writeUTF(ExtUtil.emptyIfNull(labelInnerText));
        out.writeUTF(ExtUtil.emptyIfNull(helpText));
        out.writeUTF(ExtUtil.emptyIfNull(helpTextID));
        out.writeInt(controlAttributes.size());
        for (Enumeration<String> e = controlAttributes.keys(); e.hasMoreElements(); ) {
            String key = e.nextElement();
            out.writeUTF(key);
            out.writeUTF(controlAttributes.get(key));
        }
        ExtUtil.write(out, new ListWrapper(choices == null ? new Vector() : choices, SelectChoice.class));
        ExtUtil.write(out, new NullableWrapper(dynamicChoices));
    }

    @Override
    public String toString() {
        return "QuestionDef " + (binding == null ? "" : binding.getReference());
    }
}
