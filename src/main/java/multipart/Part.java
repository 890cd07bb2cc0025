package multipart;

/**
 * One part of a multipart/form-data body (MultipartRequest.addPart); contentType is its
 * Content-Type.
 */
public abstract class Part {

    public final String contentType;

    protected Part(String contentType) {
        this.contentType = contentType;
    }
}
