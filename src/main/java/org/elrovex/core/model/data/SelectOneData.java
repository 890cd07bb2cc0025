package org.elrovex.core.model.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.elrovex.core.model.data.helper.Selection;

import externalizable.DeserializationException;
import externalizable.ExternalizationContext;

/**
 * The answer of a select-one question: the chosen Selection.
 */
public class SelectOneData implements IAnswerData {
    Selection s;

    /**
     * Create an "unset" answer.
     */
    public SelectOneData() {

    }

    public SelectOneData(Selection s) {
        setValue(s);
    }

    public IAnswerData clone() {
        return new SelectOneData(s.clone());
    }

    public String getDisplayText() {
        return s.getValue();
    }

    public Object getValue() {
        return s;
    }

    public void setValue(Object o) {
        if (o == null) {
            throw new NullPointerException("Attempt to set an IAnswerData class to null.");
        }
        s = (Selection) o;
    }

    public void readExternal(DataInputStream in, ExternalizationContext context) throws IOException, DeserializationException {
        s = new Selection();
        s.readExternal(in, context);
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        s.writeExternal(out);
    }
}
