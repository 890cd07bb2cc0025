package externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A Vector of objects of one class: the count, then each item.
 */
public class ListWrapper extends ExtWrapBase {
    private Class type;

    public ListWrapper(Vector val, Class type) {
        this.val = val;
        this.type = type;
    }

    public ListWrapper(Class type) {
        this.type = type;
    }

    @Override
    public Object read(DataInputStream in, ExternalizationContext context) throws IOException, DeserializationFailedException {
        long size = ExtUtil.readNumeric(in);
        Vector v = new Vector();
        for (long i = 0; i < size; i++) {
            v.addElement(ExtUtil.read(in, type, context));
        }
        val = v;
        return v;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        Vector v = (Vector) val;
        ExtUtil.writeNumeric(out, v.size());
        for (int i = 0; i < v.size(); i++) {
            ExtUtil.write(out, v.elementAt(i));
        }
    }
}
