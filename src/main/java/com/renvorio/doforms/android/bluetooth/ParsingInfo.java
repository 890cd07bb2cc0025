package com.renvorio.doforms.android.bluetooth;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * How BluetoothWidget reads a BLE advertisement's service data: the question's parsingInfo, a
 * JSON object. Its keys are the getter names below ("serviceIdentifier", "transmissionOrder",
 * "byteOrder", "parseBluetoothData", "parseFields"); no form in the tree carries a parsingInfo, so
 * the key names are inferred from those getters. A missing key reads as its default.
 */
public final class ParsingInfo {
    private final String serviceIdentifier;
    private final String transmissionOrder;
    private final String byteOrder;
    private final String parseBluetoothData;
    private final List<ParseField> parseFields = new ArrayList<ParseField>();

    public ParsingInfo(String json) throws JSONException {
        JSONObject o = new JSONObject(json == null || json.trim().length() == 0 ? "{}" : json);
        serviceIdentifier = o.optString("serviceIdentifier", "");
        transmissionOrder = o.optString("transmissionOrder", "big endian");
        byteOrder = o.optString("byteOrder", "big endian");
        parseBluetoothData = o.optString("parseBluetoothData", "bytes");
        JSONArray fields = o.optJSONArray("parseFields");
        if (fields != null) {
            for (int i = 0; i < fields.length(); i++) {
                parseFields.add(new ParseField(fields.getJSONObject(i)));
            }
        }
    }

    /** A fragment of the service-data UUID the device advertises (matched ignoring case). */
    public String getServiceIdentifier() {
        return serviceIdentifier;
    }

    /** "little endian" when the whole payload arrives reversed. */
    public String getTransmissionOrder() {
        return transmissionOrder;
    }

    /** Order of the bytes inside one multi-byte field: "little endian" or "big endian". */
    public String getByteOrder() {
        return byteOrder;
    }

    /** "bytes" when the fields are given in bytes, "bits" when in bits. */
    public String getParseBluetoothData() {
        return parseBluetoothData;
    }

    /** The fields in payload order; the widget stores field i as __bluetooth_field_i. */
    public List<ParseField> getParseFields() {
        return parseFields;
    }
}
