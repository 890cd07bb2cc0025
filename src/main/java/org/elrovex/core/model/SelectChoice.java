package org.elrovex.core.model;

import android.graphics.Color;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.services.locale.Localizer;

import externalizable.ExtUtil;
import externalizable.Externalizable;
import externalizable.ExternalizationContext;

/**
 * One choice of a select question: the value stored when it is chosen and its label, either plain
 * text or a text id of the form's itext (then also its "image", "score", "iconColor" and
 * "showAnswerText" forms).
 */
public class SelectChoice implements Externalizable {
    private String labelInnerText;
    private String textID;
    private boolean isLocalizable;
    private String value;
    private int index = -1;
    private String caption;
    private String bitmapLink;
    private String score;
    private String iconColor;
    private String showAnswerText;
    /** for itemsets in copy mode: the node copied into the answer when chosen */
    public TreeElement copyNode;

    public SelectChoice() {
    }

    public SelectChoice(String labelOrID, String value, boolean isLocalizable) {
        this.isLocalizable = isLocalizable;
        if (isLocalizable) {
            this.textID = labelOrID;
        } else {
            this.labelInnerText = labelOrID;
            this.caption = labelOrID;
        }
        this.value = value == null ? "" : value.trim();
    }

    public String getValue() {
        return value;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getLabelInnerText() {
        return labelInnerText;
    }

    public String getTextID() {
        return textID;
    }

    public boolean isLocalizable() {
        return isLocalizable;
    }

    /** The label in the current locale (the plain label when it is not localized). */
    public String getCaption() {
        return caption != null ? caption : (labelInnerText != null ? labelInnerText : value);
    }

    public String getBitmapLink() {
        return bitmapLink;
    }

    public String getScore() {
        return score;
    }

    /** Whether the choice's image is tinted (its "iconColor" form gives the colour). */
    public boolean hasIconColor() {
        return iconColor != null && iconColor.length() > 0;
    }

    public int getIconColor() {
        return hasIconColor() ? Color.parseColor(iconColor) : 0;
    }

    /** Whether the label is shown beside the choice's image ("showAnswerText" form; shown unless "false"). */
    public boolean isShowAnsweText() {
        return !"false".equalsIgnoreCase(showAnswerText);
    }

    public Selection selection() {
        return new Selection(this);
    }

    /** Takes the label, image and score of the choice's text id in the new locale. */
    public void localeChanged(String locale, Localizer localizer) {
        if (isLocalizable && textID != null && localizer != null && localizer.hasLocale(locale)) {
            caption = localizer.getText(textID, locale);
            bitmapLink = localizer.getText(textID + ";image", locale);
            score = localizer.getText(textID + ";score", locale);
            iconColor = localizer.getText(textID + ";iconColor", locale);
            showAnswerText = localizer.getText(textID + ";showAnswerText", locale);
        }
    }

    @Override
    public void readExternal(DataInputStream in, ExternalizationContext context) throws IOException {
        isLocalizable = in.readBoolean();
        labelInnerText = ExtUtil.nullIfEmpty(in.readUTF());
        textID = ExtUtil.nullIfEmpty(in.readUTF());
        value = in.readUTF();
        index = in.readInt();
        caption = labelInnerText;
    }

    @Override
    public void writeExternal(DataOutputStream out) throws IOException {
        out.writeBoolean(isLocalizable);
        out.writeUTF(ExtUtil.emptyIfNull(labelInnerText));
        out.writeUTF(ExtUtil.emptyIfNull(textID));
        out.writeUTF(value);
        out.writeInt(index);
    }

    @Override
    public String toString() {
        return value;
    }
}
