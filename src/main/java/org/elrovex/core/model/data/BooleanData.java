package org.elrovex.core.model.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import externalizable.ExternalizationContext;

public class BooleanData implements IAnswerData {
    boolean b;

    /**
     * Create an "unset" answer.
     */
    public BooleanData() {

    }

    public BooleanData(boolean b) {
        setValue(b);
    }

    public IAnswerData clone() {
        return new BooleanData(b);
    }

    public String getDisplayText() {
        return b ? "True" : "False";
    }

    public Object getValue() {
        return b;
    }

    public void setValue(Object o) {
        if (o == null) {
            throw new NullPointerException("Attempt to set an IAnswerData class to null.");
        }
        b = (Boolean) o;
    }

    public void readExternal(DataInputStream in, ExternalizationContext context) throws IOException {
        b = in.readBoolean();
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        out.writeBoolean(b);
    }
}
