package externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes a flag, then the value when it is not null. Readers read the flag and then the value with a
 * ClassWrapper.
 */
public class NullableWrapper extends ExtWrapBase {
    private ExtWrapBase inner;

    public NullableWrapper(Object val) {
        this.val = val;
    }

    /** For reading with inner; for writing, a wrapper to write when it is not null. */
    public NullableWrapper(ExtWrapBase inner) {
        this.inner = inner;
    }

    @Override
    public Object read(DataInputStream in, ExternalizationContext context) throws IOException, DeserializationFailedException {
        val = in.readBoolean() ? inner.read(in, context) : null;
        return val;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        Object v = val != null ? val : (inner != null && inner.val != null ? inner : null);
        out.writeBoolean(v != null);
        if (v != null) {
            ExtUtil.write(out, v);
        }
    }
}
