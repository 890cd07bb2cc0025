package multipart;

import java.nio.charset.StandardCharsets;

/** A plain form field, sent as UTF-8 text. */
public class StringPart extends Part {

    public final byte[] content;

    public StringPart(String text) {
        super("text/plain; charset=UTF-8");
        this.content = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
    }
}
