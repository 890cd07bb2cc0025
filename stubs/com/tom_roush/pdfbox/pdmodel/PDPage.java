/* Stand-in for pdfbox-android's PDPage (not served); hands on to Apache PDFBox's PDPage. */
package com.tom_roush.pdfbox.pdmodel;

import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

public class PDPage {
    final org.apache.pdfbox.pdmodel.PDPage page;

    public PDPage() {
        page = new org.apache.pdfbox.pdmodel.PDPage();
    }

    public PDPage(PDRectangle mediaBox) {
        page = new org.apache.pdfbox.pdmodel.PDPage(mediaBox.getApacheObject());
    }

    public PDRectangle getMediaBox() {
        return new PDRectangle(page.getMediaBox());
    }

    public void setMediaBox(PDRectangle mediaBox) {
        page.setMediaBox(mediaBox.getApacheObject());
    }
}
