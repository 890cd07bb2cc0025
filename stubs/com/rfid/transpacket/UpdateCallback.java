package com.rfid.transpacket;

/** Stand-in for the royalRay UHF library's firmware update callback (vendor library). */
public interface UpdateCallback {
    void updateBackProcess(String process);

    void updateBackResult(int result);
}
