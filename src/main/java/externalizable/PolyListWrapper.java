package externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A Vector of objects of mixed classes: the count, then each item with its type tag.
 */
public class PolyListWrapper extends ExtWrapBase {
    public PolyListWrapper(Vector val) {
        this.val = val;
    }

    public PolyListWrapper() {
    }

    @Override
    public Object read(DataInputStream in, ExternalizationContext context) throws IOException, DeserializationFailedException {
        long size = ExtUtil.readNumeric(in);
        Vector v = new Vector();
        for (long i = 0; i < size; i++) {
            v.addElement(new TaggedWrapper().read(in, context));
        }
        val = v;
        return v;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        Vector v = (Vector) val;
        ExtUtil.writeNumeric(out, v.size());
        for (int i = 0; i < v.size(); i++) {
            new TaggedWrapper(v.elementAt(i)).write(out);
        }
    }
}
