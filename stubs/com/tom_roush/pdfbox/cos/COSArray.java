/* Stand-in for pdfbox-android's COSArray (not served); hands on to Apache PDFBox's COSArray. */
package com.tom_roush.pdfbox.cos;

public class COSArray extends COSBase {
    public COSArray(org.apache.pdfbox.cos.COSArray array) {
        super(array);
    }

    public COSBase get(int index) {
        return COSBase.of(((org.apache.pdfbox.cos.COSArray) base).get(index));
    }
}
