package org.elrovex.core.model.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import org.elrovex.core.model.utils.DateUtils;

import externalizable.ExternalizationContext;

public class TimeData implements IAnswerData {
    Date d;

    /**
     * Create an "unset" answer.
     */
    public TimeData() {

    }

    public TimeData(Date d) {
        setValue(d);
    }

    public IAnswerData clone() {
        return new TimeData(d);
    }

    public String getDisplayText() {
        return DateUtils.formatTime(d, DateUtils.FORMAT_ISO8601);
    }

    public Object getValue() {
        return d;
    }

    public void setValue(Object o) {
        if (o == null) {
            throw new NullPointerException("Attempt to set an IAnswerData class to null.");
        }
        d = new Date(((Date) o).getTime());
    }

    public void readExternal(DataInputStream in, ExternalizationContext context) throws IOException {
        d = new Date(in.readLong());
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        out.writeLong(d.getTime());
    }
}
