/* Part of the Shippo model stand-in (see com.shippo.Shippo): a POST of JSON to Shippo's REST API, answered as a model object. */
package com.shippo.model;

import com.google.gson.Gson;
import com.shippo.Shippo;
import com.shippo.exception.ShippoException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class ShippoRequest {
    static final Gson GSON = new Gson();

    private ShippoRequest() {
    }

    static <T> T post(String path, Map<String, Object> params, Class<T> type) throws ShippoException {
        String key = Shippo.apiKey;
        if (key == null || key.trim().isEmpty()) {
            throw new ShippoException("No API key provided. Set it with Shippo.setApiKey(...).");
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(Shippo.apiBase() + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(30000);
            c.setReadTimeout(80000);
            c.setRequestProperty("Authorization", (key.startsWith("oauth.") ? "Bearer " : "ShippoToken ") + key);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(GSON.toJson(params).getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            String body = read(code < 400 ? c.getInputStream() : c.getErrorStream());
            if (code >= 400) {
                throw new ShippoException("Shippo API error " + code + ": " + body);
            }
            return GSON.fromJson(body, type);
        } catch (IOException e) {
            throw new ShippoException("Could not reach Shippo: " + e.getMessage(), e);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = s.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
