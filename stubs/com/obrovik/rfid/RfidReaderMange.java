package com.obrovik.rfid;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the 53R grip's RFID service client (a device service; not available). It reports
 * only what the user gives in system properties: {@code rfid.53r.status} (module status),
 * {@code rfid.53r.battery.level} and {@code rfid.53r.battery.status} (battery),
 * {@code rfid.53r.version} and {@code rfid.53r.model}. With none set, there is no grip and
 * nothing is reported.
 */
public class RfidReaderMange {
    private static final RfidReaderMange INSTANCE = new RfidReaderMange();

    public static RfidReaderMange getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
    }

    public void startMonitorModuleInfo(RfidReaderMangeModuleInfoCallBack callBack) {
        String status = System.getProperty("rfid.53r.status");
        if (status != null) {
            callBack.onModuleStatus(status);
        }
        String level = System.getProperty("rfid.53r.battery.level");
        if (level != null) {
            Map<String, Object> info = new HashMap<>();
            info.put("BatteryLevel", Integer.valueOf(level));
            info.put("BatteryStatus", Integer.getInteger("rfid.53r.battery.status", 0));
            callBack.onReadBatteryInfo(info);
        }
    }

    public void getModuleVersion(RfidModuleVersionInfoCallBack callBack) {
        String version = System.getProperty("rfid.53r.version");
        if (version != null) {
            callBack.onVersionInfo(version);
        }
    }

    public String getRfidModel() {
        return System.getProperty("rfid.53r.model", "");
    }

    public void enableRFIDModule() {
    }

    public void disableRFIDModule() {
    }

    public void rebootModule() {
    }

    public void setEnableLog(boolean enable) {
    }

    public void release() {
    }
}
