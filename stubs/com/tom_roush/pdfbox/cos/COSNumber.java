/* Stand-in for pdfbox-android's COSNumber (not served); hands on to Apache PDFBox's COSNumber. */
package com.tom_roush.pdfbox.cos;

public class COSNumber extends COSBase {
    COSNumber(org.apache.pdfbox.cos.COSNumber number) {
        super(number);
    }

    public float floatValue() {
        return ((org.apache.pdfbox.cos.COSNumber) base).floatValue();
    }
}
