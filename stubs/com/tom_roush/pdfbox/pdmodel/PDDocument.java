/* Stand-in for pdfbox-android's PDDocument (not served); hands on to Apache PDFBox's PDDocument. */
package com.tom_roush.pdfbox.pdmodel;

import java.io.Closeable;
import java.io.IOException;

public class PDDocument implements Closeable {
    final org.apache.pdfbox.pdmodel.PDDocument doc = new org.apache.pdfbox.pdmodel.PDDocument();

    public void addPage(PDPage page) {
        doc.addPage(page.page);
    }

    public void save(String fileName) throws IOException {
        doc.save(fileName);
    }

    public org.apache.pdfbox.pdmodel.PDDocument getApacheObject() {
        return doc;
    }

    @Override
    public void close() throws IOException {
        doc.close();
    }
}
