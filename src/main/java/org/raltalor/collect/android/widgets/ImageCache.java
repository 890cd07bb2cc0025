package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.raltalor.collect.android.utilities.FileUtils;

import paths.StoragePaths;

/**
 * Downloads the images image-viewer questions show into the image viewer folder, one file per
 * key, and reports the file (or the failure) to the caller.
 */
public final class ImageCache {
    private static final String TAG = "ImageCache";

    /** Told when a download ended: the file written, or hasError with no file. */
    public interface LoadingEndListener {
        void onLoadingEnd(boolean hasError, String imageFilePath);
    }

    private ImageCache() {
    }

    /** Fetches url into imageViewerDir/key (keeping the url's extension); runs on the caller's thread. */
    public static void download(Context context, String url, String key, LoadingEndListener listener) {
        String extension = "";
        int dot = url.lastIndexOf('.');
        if (dot > url.lastIndexOf('/') && url.length() - dot <= 5) {
            extension = url.substring(dot);
        }
        FileUtils.ensureDirectory(StoragePaths.imageViewerDir);
        File target = new File(StoragePaths.imageViewerDir + key + extension);
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(60 * 1000);
            connection.setReadTimeout(60 * 1000);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "download " + url + ": " + e);
            target.delete();
            listener.onLoadingEnd(true, null);
            return;
        }
        listener.onLoadingEnd(false, target.getAbsolutePath());
    }
}
