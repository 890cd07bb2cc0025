package org.elrovex.core.model.data.helper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.SelectChoice;

import externalizable.ExtUtil;
import externalizable.Externalizable;
import externalizable.ExternalizationContext;

/**
 * One chosen item of a select question: its value as stored in the instance, and, once attached,
 * the choice it stands for.
 */
public class Selection implements Externalizable {
    public String xmlValue = null;
    public int index = -1;
    /** the choice, once attached to its question; not serialized */
    public SelectChoice choice;

    /** For deserialization only. */
    public Selection() {
    }

    public Selection(String xmlValue) {
        this.xmlValue = xmlValue;
    }

    public Selection(SelectChoice choice) {
        attachChoice(choice);
    }

    public Selection clone() {
        Selection s = new Selection(xmlValue);
        s.index = index;
        s.choice = choice;
        return s;
    }

    public String getValue() {
        return xmlValue;
    }

    public int getIndex() {
        return choice != null ? choice.getIndex() : index;
    }

    public void attachChoice(SelectChoice choice) {
        this.choice = choice;
        this.xmlValue = choice.getValue();
        this.index = choice.getIndex();
    }

    /** Finds the question's choice with this value (from its fixed or its dynamic choices). */
    public void attachChoice(QuestionDef q) {
        Vector choices = q.getDynamicChoices() != null ? q.getDynamicChoices().getChoices() : q.getChoices();
        if (choices == null) {
            return;
        }
        for (int i = 0; i < choices.size(); i++) {
            SelectChoice c = (SelectChoice) choices.elementAt(i);
            if (c.getValue().equals(xmlValue)) {
                attachChoice(c);
                return;
            }
        }
    }

    @Override
    public void readExternal(DataInputStream in, ExternalizationContext context) throws IOException {
        xmlValue = ExtUtil.nullIfEmpty(in.readUTF());
        index = in.readInt();
    }

    @Override
    public void writeExternal(DataOutputStream out) throws IOException {
        out.writeUTF(ExtUtil.emptyIfNull(xmlValue));
        out.writeInt(getIndex());
    }
}
