package com.renvorio.doforms.android.utilities;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain GET requests. openGetConnection returns the body of a 200 answer; otherwise it returns
 * null and tells the listener (when there is one) of the failure or the exception.
 */
public final class REST {

    private static final String TAG = "REST";

    private REST() {
    }

    /**
     * Receives either a thrown exception or a failure with its status code and error body.
     */
    public interface ConnectionListener {
        void onException(Exception e);

        void onFail(String str, int code, String errResponse);
    }

    public static String openGetConnection(String url, ConnectionListener listener) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                return read(connection.getInputStream());
            }
            String error = connection.getErrorStream() == null ? "" : read(connection.getErrorStream());
            Log.i(TAG, "openGetConnection " + url + " failed: " + code);
            if (listener != null) {
                listener.onFail(url, code, error);
            }
        } catch (Exception e) {
            Log.e(TAG, "openGetConnection " + url + ": " + e);
            if (listener != null) {
                listener.onException(e);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    private static String read(InputStream in) throws java.io.IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
