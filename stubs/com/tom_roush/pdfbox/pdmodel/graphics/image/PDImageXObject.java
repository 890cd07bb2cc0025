/* Stand-in for pdfbox-android's PDImageXObject (not served); hands on to Apache PDFBox's. */
package com.tom_roush.pdfbox.pdmodel.graphics.image;

public class PDImageXObject {
    private final org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject image;

    PDImageXObject(org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject image) {
        this.image = image;
    }

    public org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject getApacheObject() {
        return image;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }
}
