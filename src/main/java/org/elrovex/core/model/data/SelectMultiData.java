package org.elrovex.core.model.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.elrovex.core.model.data.helper.Selection;

import externalizable.DeserializationException;
import externalizable.ExtUtil;
import externalizable.ExternalizationContext;
import externalizable.ListWrapper;

/**
 * The answer of a select-multiple question: a Vector of Selections.
 */
public class SelectMultiData implements IAnswerData {
    Vector vs;

    /**
     * Create an "unset" answer.
     */
    public SelectMultiData() {

    }

    public SelectMultiData(Vector vs) {
        setValue(vs);
    }

    public IAnswerData clone() {
        Vector v = new Vector();
        for (int i = 0; i < vs.size(); i++) {
            v.addElement(((Selection) vs.elementAt(i)).clone());
        }
        return new SelectMultiData(v);
    }

    /** The chosen values separated by spaces, as the instance stores them. */
    public String getDisplayText() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < vs.size(); i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(((Selection) vs.elementAt(i)).getValue());
        }
        return sb.toString();
    }

    public Object getValue() {
        return new Vector(vs);
    }

    public void setValue(Object o) {
        if (o == null) {
            throw new NullPointerException("Attempt to set an IAnswerData class to null.");
        }
        Vector v = (Vector) o;
        for (int i = 0; i < v.size(); i++) {
            if (!(v.elementAt(i) instanceof Selection)) {
                throw new IllegalArgumentException("Attempt to set an IAnswerData class to an invalid value.");
            }
        }
        vs = new Vector(v);
    }

    public void readExternal(DataInputStream in, ExternalizationContext context) throws IOException, DeserializationException {
        vs = (Vector) ExtUtil.read(in, new ListWrapper(Selection.class), context);
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.write(out, new ListWrapper(vs, Selection.class));
    }
}
