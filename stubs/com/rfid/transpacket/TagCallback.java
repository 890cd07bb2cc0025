package com.rfid.transpacket;

/** Stand-in for the royalRay UHF library's callback (vendor library, not available). */
public interface TagCallback {
    void tagCallback(ReadTag tag);

    void StopReadCallBack();
}
