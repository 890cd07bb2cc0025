package multipart;

import java.io.File;

/** A file field: the file is sent under its own name with the given content type. */
public class FilePart extends Part {

    public final File file;

    public FilePart(File file, String contentType) {
        super(contentType == null ? "application/octet-stream" : contentType);
        this.file = file;
    }

    public long getLength() {
        return file.length();
    }
}
