package com.obrovik.usdk.rfid.aidl;

/**
 * Receives the tags an inventory finds (EPC, the memory bank data read with it, RSSI) and the end
 * of the inventory. Registered with RfidManager.registerCallback.
 */
public interface IRfidCallback {
    void onInventoryTag(String epc, String data, int rssi);

    void onInventoryTagEnd();
}
