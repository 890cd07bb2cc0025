package com.obrovik.rfid;

import java.util.Map;

/** Stand-in for the 53R grip service's status callback (device service; not available). */
public interface RfidReaderMangeModuleInfoCallBack {
    void onModuleStatus(String status);

    void onReadBatteryInfo(Map<String, Object> info);
}
