package org.raltalor.collect.android.widgets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Fetches small images (choice icons) over HTTP or HTTPS.
 */
public final class IOHelper {
    private IOHelper() {
    }

    /**
     * The image at url, or null when it cannot be fetched or decoded. secure requires an HTTPS
     * connection; timeout is in milliseconds, 0 for 60 seconds.
     */
    public static Bitmap downloadFileBitmap(String url, boolean secure, int timeout) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (secure && !(connection instanceof HttpsURLConnection)) {
                Log.e("IOHelper", "downloadFileBitmap not a secure url: " + url);
                return null;
            }
            int millis = timeout > 0 ? timeout : 60 * 1000;
            connection.setConnectTimeout(millis);
            connection.setReadTimeout(millis);
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e("IOHelper", "downloadFileBitmap " + url + ": " + e);
            return null;
        }
    }
}
