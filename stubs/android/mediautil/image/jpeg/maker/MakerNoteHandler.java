/* Stand-in for the MediaUtil library's MakerNoteHandler (not on Maven Central): loads and saves a camera maker note. */
package android.mediautil.image.jpeg.maker;

import android.mediautil.image.jpeg.Exif;
import android.mediautil.image.jpeg.IFD;
import android.mediautil.image.jpeg.IFDParsingException;
import java.io.IOException;
import java.io.OutputStream;

public interface MakerNoteHandler {
    void load(Exif exif, IFD mainIFD, int tag, int type, int offset, int count, int length) throws IFDParsingException;

    void save(OutputStream os, Exif exif, IFD makerNoteIFD) throws IOException;
}
