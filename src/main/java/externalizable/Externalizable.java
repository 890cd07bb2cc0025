package externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An engine object that writes itself to a stream and reads itself back. readExternal must read the
 * fields in the order writeExternal writes them; implementations need a public no-arg constructor.
 */
public interface Externalizable {
    void readExternal(DataInputStream in, ExternalizationContext context) throws IOException, DeserializationException;

    void writeExternal(DataOutputStream out) throws IOException;
}
