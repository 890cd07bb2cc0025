package externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base of the serialization wrappers: a wrapper knows how to write the value it holds, and how to
 * read one value of its kind back.
 */
public abstract class ExtWrapBase {
    public Object val;

    public abstract Object read(DataInputStream in, ExternalizationContext context) throws IOException, DeserializationFailedException;

    public abstract void write(DataOutputStream out) throws IOException;
}
