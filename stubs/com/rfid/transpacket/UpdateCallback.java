package com.rfid.transpacket;

/** Stand-in for the royalRay UHF library's firmware update callback (vendor library). */
public interface UpdateCallback {
    void updateBackProcess(String process);

    void updateBackResult(int result);

    /** The library asks for the module's power to be switched on or off during the update. */
    void PowerControll(boolean open);
}
