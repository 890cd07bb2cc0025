/* Stand-in for pdfbox-android's JPEGFactory (not served); hands on to Apache PDFBox's. */
package com.tom_roush.pdfbox.pdmodel.graphics.image;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import java.io.IOException;
import java.io.InputStream;

public final class JPEGFactory {
    private JPEGFactory() {
    }

    public static PDImageXObject createFromStream(PDDocument document, InputStream stream) throws IOException {
        return new PDImageXObject(
                org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory.createFromStream(document.getApacheObject(), stream));
    }
}
