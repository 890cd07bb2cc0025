/* Stand-in for pdfbox-android's COSObjectable (not served): a PDF model object backed by a COS object. */
package com.tom_roush.pdfbox.pdmodel.common;

import com.tom_roush.pdfbox.cos.COSBase;

public interface COSObjectable {
    COSBase getCOSObject();
}
