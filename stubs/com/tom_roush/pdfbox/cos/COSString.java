/* Stand-in for pdfbox-android's COSString (not served); hands on to Apache PDFBox's COSString. */
package com.tom_roush.pdfbox.cos;

public class COSString extends COSBase {
    public COSString(String text) {
        super(new org.apache.pdfbox.cos.COSString(text));
    }
}
