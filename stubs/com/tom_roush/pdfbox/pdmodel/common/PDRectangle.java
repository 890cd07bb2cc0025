/* Stand-in for pdfbox-android's PDRectangle (not served); hands on to Apache PDFBox's PDRectangle. */
package com.tom_roush.pdfbox.pdmodel.common;

import com.tom_roush.pdfbox.cos.COSArray;

public class PDRectangle {
    final org.apache.pdfbox.pdmodel.common.PDRectangle rect;

    public PDRectangle(float width, float height) {
        this(new org.apache.pdfbox.pdmodel.common.PDRectangle(width, height));
    }

    public PDRectangle(org.apache.pdfbox.pdmodel.common.PDRectangle rect) {
        this.rect = rect;
    }

    public org.apache.pdfbox.pdmodel.common.PDRectangle getApacheObject() {
        return rect;
    }

    public COSArray getCOSArray() {
        return new COSArray(rect.getCOSArray());
    }

    public float getWidth() {
        return rect.getWidth();
    }

    public float getHeight() {
        return rect.getHeight();
    }
}
