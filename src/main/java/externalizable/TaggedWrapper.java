package externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One object written with its type tag (the class name), so that it can be read back without
 * knowing its class in advance.
 */
public class TaggedWrapper extends ExtWrapBase {
    public TaggedWrapper() {
    }

    public TaggedWrapper(Object val) {
        this.val = val;
    }

    @Override
    public Object read(DataInputStream in, ExternalizationContext context) throws IOException, DeserializationFailedException {
        Class type = (context == null ? ExtUtil.defaultContext() : context).lookup(in.readUTF());
        val = ExtUtil.read(in, type, context);
        return val;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeUTF(val.getClass().getName());
        ExtUtil.write(out, val);
    }
}
