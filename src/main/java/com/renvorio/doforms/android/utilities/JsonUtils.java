package com.renvorio.doforms.android.utilities;

import org.json.JSONObject;

import java.util.Map;

/** JSON text of simple maps (Bluetooth parsing destinations). */
public final class JsonUtils {

    private JsonUtils() {
    }

    /** {"key":"value",...} with each value as text; an empty or null map gives "{}". */
    public static String hashtableToJsonString(Map<?, ?> map) {
        JSONObject json = new JSONObject();
        if (map != null) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                try {
                    json.put(String.valueOf(entry.getKey()), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return json.toString();
    }
}
