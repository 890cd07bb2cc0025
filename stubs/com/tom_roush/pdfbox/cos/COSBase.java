/* Stand-in for pdfbox-android's COSBase (com.tom_roush:pdfbox-android is not served); wraps Apache PDFBox's COS object. */
package com.tom_roush.pdfbox.cos;

public class COSBase {
    final org.apache.pdfbox.cos.COSBase base;

    COSBase(org.apache.pdfbox.cos.COSBase base) {
        this.base = base;
    }

    static COSBase of(org.apache.pdfbox.cos.COSBase base) {
        if (base instanceof org.apache.pdfbox.cos.COSNumber) {
            return new COSNumber((org.apache.pdfbox.cos.COSNumber) base);
        }
        return base == null ? null : new COSBase(base);
    }

    public org.apache.pdfbox.cos.COSBase getApacheObject() {
        return base;
    }

    @Override
    public String toString() {
        return String.valueOf(base);
    }
}
