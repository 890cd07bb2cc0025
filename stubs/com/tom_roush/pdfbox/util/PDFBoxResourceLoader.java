/*
 * Stand-in for pdfbox-android's PDFBoxResourceLoader (com.tom_roush:pdfbox-android is not served):
 * pdfbox-android reads its fonts and tables from the app's assets once init ran. The stand-in hands
 * on to Apache PDFBox, which reads them from its own jar, so init has nothing to set up.
 */
package com.tom_roush.pdfbox.util;

import android.content.Context;

public final class PDFBoxResourceLoader {
    private PDFBoxResourceLoader() {
    }

    public static void init(Context context) {
    }
}
