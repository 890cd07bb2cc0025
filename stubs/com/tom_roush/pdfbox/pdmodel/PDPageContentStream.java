/* Stand-in for pdfbox-android's PDPageContentStream (not served); hands on to Apache PDFBox's. */
package com.tom_roush.pdfbox.pdmodel;

import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import java.io.Closeable;
import java.io.IOException;

public class PDPageContentStream implements Closeable {
    private final org.apache.pdfbox.pdmodel.PDPageContentStream stream;

    public PDPageContentStream(PDDocument document, PDPage page) throws IOException {
        stream = new org.apache.pdfbox.pdmodel.PDPageContentStream(document.doc, page.page);
    }

    public void drawImage(PDImageXObject image, float x, float y, float width, float height) throws IOException {
        stream.drawImage(image.getApacheObject(), x, y, width, height);
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
