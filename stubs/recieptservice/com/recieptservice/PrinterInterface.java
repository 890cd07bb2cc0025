/*
 * Stand-in for the built-in receipt printer service's AIDL interface (vendor app
 * recieptservice.com.recieptservice, not served). Stub.asInterface hands out the service's local
 * binder; there is no remote proxy here.
 */
package recieptservice.com.recieptservice;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface PrinterInterface extends IInterface {
    String DESCRIPTOR = "recieptservice.com.recieptservice.PrinterInterface";

    void setTextSize(float size) throws RemoteException;

    void printTableText(String[] text, int[] colsWidth, int[] colsAlign) throws RemoteException;

    void setLineHeight(float lineHeight) throws RemoteException;

    void setTextBold(boolean bold) throws RemoteException;

    void setTextDoubleWidth(boolean doubleWidth) throws RemoteException;

    void setTextDoubleHeight(boolean doubleHeight) throws RemoteException;

    void setAlignment(int alignment) throws RemoteException;

    void setCode(String code) throws RemoteException;

    void setDark(int darkness) throws RemoteException;

    void printText(String text) throws RemoteException;

    void activatePSAMCard(int cardNo, PsamCallback callback) throws RemoteException;

    void checkPSAMCard(int cardNo, PsamCallback callback) throws RemoteException;

    void deactivatePSAMCard(int cardNo, PsamCallback callback) throws RemoteException;

    void transmitPSAMCard(int cardNo, byte[] data, PsamCallback callback) throws RemoteException;

    void printQRCode(String data, int moduleSize, int errorLevel) throws RemoteException;

    void print128BarCode(String data, int type, int height, int width) throws RemoteException;

    void printBarCode(String data, int codeType, int moduleSize, int symbology) throws RemoteException;

    void printPDF417Code(String data, int moduleSize, int errorLevel) throws RemoteException;

    void printBitmap(Bitmap bitmap) throws RemoteException;

    void nextLine(int lines) throws RemoteException;

    void printEpson(byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements PrinterInterface {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static PrinterInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof PrinterInterface ? (PrinterInterface) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
