package com.obrovik.rfid;

/** Stand-in for the 53R grip service's version callback (device service; not available). */
public interface RfidModuleVersionInfoCallBack {
    void onVersionInfo(String version);
}
