package multipart;

import java.io.InputStream;

/** A file field whose bytes come from a stream, sent under fileName; length is -1 when unknown. */
public class StreamFilePart extends Part {

    public final InputStream stream;
    public final String fileName;
    public final long length;

    public StreamFilePart(InputStream stream, String fileName, long length) {
        super("application/octet-stream");
        this.stream = stream;
        this.fileName = fileName;
        this.length = length;
    }
}
