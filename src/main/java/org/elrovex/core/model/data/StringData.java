package org.elrovex.core.model.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import externalizable.ExternalizationContext;

public class StringData implements IAnswerData {
    String s;

    /**
     * Create an "unset" answer.
     */
    public StringData() {

    }

    public StringData(String s) {
        setValue(s);
    }

    public IAnswerData clone() {
        return new StringData(s);
    }

    public String getDisplayText() {
        return s;
    }

    public Object getValue() {
        return s;
    }

    /** The text itself, as answers are read where they are compared as text. */
    public String toString() {
        return s;
    }

    public void setValue(Object o) {
        if (o == null) {
            throw new NullPointerException("Attempt to set an IAnswerData class to null.");
        }
        s = (String) o;
    }

    public void readExternal(DataInputStream in, ExternalizationContext context) throws IOException {
        s = in.readUTF();
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        out.writeUTF(s);
    }
}
