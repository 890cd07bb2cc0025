package externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Reads or writes one object of a known class: a base type (String, numbers, Boolean, Date) or an
 * Externalizable.
 */
public class ClassWrapper extends ExtWrapBase {
    public Class type;

    public ClassWrapper(Class type) {
        if (ExtWrapBase.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException("ExtWrapBase can only contain base types");
        }
        this.type = type;
    }

    public ClassWrapper(Object val) {
        this(val.getClass());
        this.val = val;
    }

    @Override
    public Object read(DataInputStream in, ExternalizationContext context) throws IOException, DeserializationFailedException {
        val = ExtUtil.read(in, type, context);
        return val;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        ExtUtil.write(out, val);
    }
}
