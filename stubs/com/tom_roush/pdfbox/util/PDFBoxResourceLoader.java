/*
 * Stand-in for pdfbox-android's PDFBoxResourceLoader (com.tom_roush:pdfbox-android is not served):
 * pdfbox-android reads its fonts and tables from the app's assets once init ran. The stand-in hands
 * on to Apache PDFBox, which reads them from its own jar; init keeps the assets for callers that
 * open a resource through it.
 */
package com.tom_roush.pdfbox.util;

import android.content.Context;
import android.content.res.AssetManager;
import java.io.IOException;
import java.io.InputStream;

public final class PDFBoxResourceLoader {
    private static AssetManager assetManager;

    private PDFBoxResourceLoader() {
    }

    public static void init(Context context) {
        if (assetManager == null) {
            assetManager = context.getApplicationContext() != null
                    ? context.getApplicationContext().getAssets() : context.getAssets();
        }
    }

    public static boolean isReady() {
        return assetManager != null;
    }

    public static InputStream getStream(String path) throws IOException {
        if (assetManager == null) {
            throw new IllegalStateException("PDFBoxResourceLoader.init(Context) was not called");
        }
        return assetManager.open(path);
    }
}
