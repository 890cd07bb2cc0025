/* Stand-in for the receipt printer service's PSAM card callback (vendor AIDL, not served): the card's answer. */
package recieptservice.com.recieptservice;

import android.os.IInterface;

public interface PsamCallback extends IInterface {
    void onResult(int code, byte[] data);
}
