package org.elrovex.core.model.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import externalizable.ExternalizationContext;

public class LongData implements IAnswerData {
    long n;

    /**
     * Create an "unset" answer.
     */
    public LongData() {

    }

    public LongData(long n) {
        setValue(n);
    }

    public IAnswerData clone() {
        return new LongData(n);
    }

    public String getDisplayText() {
        return String.valueOf(n);
    }

    public Object getValue() {
        return n;
    }

    public void setValue(Object o) {
        if (o == null) {
            throw new NullPointerException("Attempt to set an IAnswerData class to null.");
        }
        n = ((Number) o).longValue();
    }

    public void readExternal(DataInputStream in, ExternalizationContext context) throws IOException {
        n = in.readLong();
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        out.writeLong(n);
    }
}
