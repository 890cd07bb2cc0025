package org.elrovex.core.model.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import externalizable.ExternalizationContext;

/**
 * A location answer: latitude, longitude, altitude and accuracy.
 */
public class GeoPointData implements IAnswerData {
    private double[] gp = new double[4];

    /**
     * Create an "unset" answer.
     */
    public GeoPointData() {

    }

    public GeoPointData(double[] gp) {
        setValue(gp);
    }

    public IAnswerData clone() {
        return new GeoPointData(gp);
    }

    /** The four numbers separated by spaces, as the instance stores them. */
    public String getDisplayText() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < gp.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(gp[i]);
        }
        return sb.toString();
    }

    public Object getValue() {
        return gp.clone();
    }

    public void setValue(Object o) {
        if (o == null) {
            throw new NullPointerException("Attempt to set an IAnswerData class to null.");
        }
        double[] value = (double[]) o;
        gp = new double[4];
        System.arraycopy(value, 0, gp, 0, Math.min(4, value.length));
    }

    public void readExternal(DataInputStream in, ExternalizationContext context) throws IOException {
        for (int i = 0; i < 4; i++) {
            gp[i] = in.readDouble();
        }
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        for (int i = 0; i < 4; i++) {
            out.writeDouble(gp[i]);
        }
    }
}
