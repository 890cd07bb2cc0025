package payload;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A serialized form instance (its XML bytes) with its content type.
 */
public class SerializedPayload {
    public final byte[] data;
    public final String contentType;

    public SerializedPayload(byte[] data, String contentType) {
        this.data = data;
        this.contentType = contentType;
    }

    public InputStream getPayloadStream() {
        return new ByteArrayInputStream(data);
    }

    public long getLength() {
        return data.length;
    }
}
