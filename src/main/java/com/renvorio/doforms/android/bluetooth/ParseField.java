package com.renvorio.doforms.android.bluetooth;

import org.json.JSONObject;

/**
 * One value in a BLE payload (an entry of ParsingInfo's "parseFields"): where it starts and how
 * long it is (bytes or bits, as ParsingInfo says), how to read it ("type": "unsigned" (default),
 * "signed", "float", "text" or "hex") and whether it is the device key the readings are grouped
 * by ("bluetoothKey"). Key names are inferred from the callers, as ParsingInfo says.
 */
public final class ParseField {
    public final int start;
    public final int length;
    public final String type;
    public final boolean bluetoothKey;

    public ParseField(JSONObject o) {
        start = o.optInt("start", 0);
        length = o.optInt("length", 1);
        type = o.optString("type", "unsigned");
        bluetoothKey = o.optBoolean("bluetoothKey", false);
    }

    public boolean isBluetoothKey() {
        return bluetoothKey;
    }
}
