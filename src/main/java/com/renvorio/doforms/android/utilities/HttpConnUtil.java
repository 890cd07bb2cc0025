package com.renvorio.doforms.android.utilities;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One HTTP request. With parts added it posts them as multipart/form-data; without, it sends a GET
 * (or an empty POST when METHOD.POST is given). excecute() then holds the status code and the
 * body text (the error body when the status is not the expected one); the code is -1 when the
 * request failed.
 */
public class HttpConnUtil {

    public enum METHOD { GET, POST }

    private static final String TAG = "HttpConnUtil";
    private static final String LINE_FEED = "\r\n";
    private static final int TIMEOUT_MS = 60000;

    private final String url;
    private final METHOD method;
    private final List<Object[]> parts = new ArrayList<>();
    private int responseCode = -1;
    private String outputStr = "";

    public HttpConnUtil(String url) {
        this(url, null);
    }

    public HttpConnUtil(String url, METHOD method) {
        this.url = url;
        this.method = method;
    }

    public void addPart(String name, String value) {
        parts.add(new Object[]{name, value == null ? "" : value, null});
    }

    public void addPart(String name, File file, String contentType) {
        parts.add(new Object[]{name, file, contentType});
    }

    public void excecute() throws java.io.IOException {
        excecute(HttpURLConnection.HTTP_OK);
    }

    /**
     * Sends the request; expectedStatus is the code whose body is read from the input stream. A
     * failed connection (time-out, unknown host, refused) reaches the caller as its IOException.
     */
    public void excecute(int expectedStatus) throws java.io.IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            boolean post = method == METHOD.POST || (method == null && !parts.isEmpty());
            connection.setRequestMethod(post ? "POST" : "GET");
            if (post) {
                connection.setDoOutput(true);
                String boundary = "===" + System.currentTimeMillis() + "===";
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                OutputStream os = connection.getOutputStream();
                writeParts(os, boundary);
                os.close();
            }
            responseCode = connection.getResponseCode();
            InputStream in = responseCode == expectedStatus || responseCode < 400
                    ? connection.getInputStream() : connection.getErrorStream();
            outputStr = in == null ? "" : readAll(in);
            Log.i(TAG, "excecute " + url + " response: " + responseCode);
        } catch (java.io.IOException e) {
            Log.e(TAG, "excecute " + url + ": " + e);
            if (responseCode == 0) {
                responseCode = -1;
            }
            throw e;
        } catch (Exception e) {
            Log.e(TAG, "excecute " + url + ": " + e);
            if (responseCode == 0) {
                responseCode = -1;
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void writeParts(OutputStream os, String boundary) throws java.io.IOException {
        for (Object[] part : parts) {
            StringBuilder head = new StringBuilder("--").append(boundary).append(LINE_FEED);
            if (part[1] instanceof File) {
                File file = (File) part[1];
                head.append("Content-Disposition: form-data; name=\"").append(part[0])
                        .append("\"; filename=\"").append(file.getName()).append('"').append(LINE_FEED)
                        .append("Content-Type: ").append(part[2] == null ? "application/octet-stream" : part[2])
                        .append(LINE_FEED).append(LINE_FEED);
                os.write(head.toString().getBytes(StandardCharsets.UTF_8));
                try (InputStream in = new FileInputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        os.write(buffer, 0, n);
                    }
                }
            } else {
                head.append("Content-Disposition: form-data; name=\"").append(part[0]).append('"')
                        .append(LINE_FEED).append(LINE_FEED).append(part[1]);
                os.write(head.toString().getBytes(StandardCharsets.UTF_8));
            }
            os.write(LINE_FEED.getBytes(StandardCharsets.UTF_8));
        }
        os.write(("--" + boundary + "--" + LINE_FEED).getBytes(StandardCharsets.UTF_8));
    }

    private static String readAll(InputStream in) throws java.io.IOException {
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

    public String getOuputStr() {
        return outputStr;
    }

    public int getReponseCode() {
        return responseCode;
    }
}
