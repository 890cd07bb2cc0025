/*
 * Routes firmware-update requests for the reader, the Ex10 chip and the device to one of two
 * update engines, connecting first where needed. For reader and chip updates, a gripState of 1
 * sends the bytes straight to FWRoyalRay. In every other state, and for device and Bluetooth
 * updates, RFIDSDKManager is initialised if its manager is missing or disconnected, and
 * FWUProtocol runs 100 ms after init reports success. The ByFile variants read the whole file into
 * memory and hand the bytes to the matching ByByte method. gripState and mComPort are shared with
 * a uevent listener that is registered at construction on one project only.
 */
package com.obrovik.usdk.rfid;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.obrovik.uevent.observer.UEventListener;
import com.obrovik.uevent.observer.UEventManager;
import com.obrovik.usdk.RFIDSDKManager;
import com.obrovik.usdk.listener.FWUpdateCallback;
import com.obrovik.usdk.listener.InitListener;
import com.obrovik.usdk.rfid.update.FWRoyalRay;
import com.obrovik.usdk.rfid.update.FWUProtocol;
import com.obrovik.usdk.util.DeviceManagerCustom;
import com.obrovik.usdk.util.LogUtils;
import com.obrovik.usdk.util.OtgUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

/**
 * * RFID模块固件升级业务层
 */
public class FirmwareManager {

    private final String TAG = "FirmwareManager";

    /**
     * Single shared instance; release() clears it, so the next getInstance call builds a new one
     * and repeats the project check in the constructor.
     */
    private static volatile FirmwareManager mInstance = null;

    /**
     * Creating the instance runs getProjectName, so the uevent listener is registered on first use
     * rather than at class load.
     */
    public static FirmwareManager getInstance() {
        if (mInstance == null) {
            synchronized (FirmwareManager.class) {
                mInstance = new FirmwareManager();
            }
        }
        return mInstance;
    }

    /**
     * Kept in step with gripState by the uevent listener: an event of 0 selects ttyHS2 and any
     * other event value selects ttyHSL0.
     */
    private String mComPort = "/dev/ttyHSL0";  //手柄分离和设备不支持手柄时默认RRU为ttyHSL0，合上默认为ttyHS2
    private int mBaudRate = 115200;

    private boolean mIsNewDevice = false;
    /**
     * Starts at 1, so until a uevent arrives, and on every project without the listener, reader
     * and chip updates take the FWRoyalRay path.
     */
    private int gripState = 1; //1  分离，0 合上

    /**
     * Registers a listener on a new UEventManager that copies every event value into gripState and
     * switches mComPort. An event of -1 also lands in gripState, and because it is not 1 the
     * update methods then take the FWUProtocol path.
     */
    private void event610() {
        UEventManager mUeventManager = new UEventManager();
        mUeventManager.addModuleListener(new UEventListener() {
            @Override
            public void listener(int event) {
                gripState = event;

                LogUtils.v("UHF", "listener()   event == " + event + "  " + (event == -1 ? "设备不支持" : event == 0 ? "手柄合上" : event == 1 ? "手柄分离" : ""));

                if (event == 0) {
                    mComPort = "/dev/ttyHS2";
                } else {
                    mComPort = "/dev/ttyHSL0";
                }
            }
        });
    }

    private FirmwareManager() {
        getProjectName();
    }

    /**
     * Reads the project name from DeviceManagerCustom. Only for one exact name does it set
     * mIsNewDevice and register the uevent listener. Any Throwable is swallowed, so the instance
     * is still built with the defaults, and the return value may be null.
     */
    private String getProjectName() {
        String ModuleName = null;
        try {
            ModuleName = DeviceManagerCustom.getInstance().getProjectName();
            if (ModuleName != null && ModuleName.equals("SQ610")) {
                mIsNewDevice = true;
                this.event610();
            }
        } catch (Throwable e) {
        }
        return ModuleName;
    }

    /**
     * Releases the SDK and switches off both POGO pin outputs through OtgUtils before dropping the
     * singleton reference.
     */
    public void release() {
        RFIDSDKManager.getInstance().release();
        OtgUtils.setPOGOPINEnable(false);
        OtgUtils.setPOGOPINGripEnable(false);

        if (mInstance != null) {
            mInstance = null;
        }
    }

    /*
     * update reader firmware from byte[] data
     *   myCallback
     *   binName
     *   fileBuff:
     * */
    public void updateReaderFirmwareByByte(Context mContext, final FWUpdateCallback myCallback, final String binName, final byte[] fileBuff) {
        LogUtils.v(TAG, "updateReaderFirmwareByByte:  gripState == " + gripState);
        // Only the exact value 1 selects FWRoyalRay; 0, -1 or any other value written by the
        // listener falls through to the connection path.
        if (gripState == 1) { // 手柄分离
            FWRoyalRay.getInstance().updateReaderFirmwareByByte(myCallback, binName, fileBuff);
        } else {
            ///手柄合上
            if (RFIDSDKManager.getInstance().getRfidManager() == null || !RFIDSDKManager.getInstance().getRfidManager().isConnected()) {
                // The update is started only from inside onStatus, so it never runs before init
                // has reported its outcome.
                RFIDSDKManager.getInstance().init(mContext, new InitListener() {
                    @Override
                    public void onStatus(boolean status) {
                        // On success it waits 100 ms before starting the protocol update. On
                        // failure the caller's callback gets result 13 and no update runs.
                        if (status) {
                            SystemClock.sleep(100);
                            FWUProtocol.getInstance().updateReaderFirmwareByByte(myCallback, binName, fileBuff);
                        } else {
                            myCallback.updateResult(13);
                        }
                    }
                });
            } else {
                // Already connected: the update starts at once on the calling thread, with no
                // pause.
                FWUProtocol.getInstance().updateReaderFirmwareByByte(myCallback, binName, fileBuff);
            }
        }
    }

    /*
     * update reader firmware from file
     *   filePath: 固件路径
     * */
    public void updateReaderFirmwareByFile(Context mContext, final FWUpdateCallback callback, final String binName, final String filePath) {
        LogUtils.i(TAG, "updateReaderFirmwareByFile()");
        byte[] FileData = null;
        // Reads the file in 1024-byte chunks into a growing buffer, so the whole image sits in
        // memory before the update. If opening or reading throws, the exception is printed and
        // FileData stays null. An existing but empty file yields a zero-length array, which is not
        // null and so is still passed on.
        try {
            FileInputStream fileInputStream = new FileInputStream(filePath);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = fileInputStream.read(buf)) != -1) {
                byteArrayOutputStream.write(buf, 0, bytesRead);
            }
            FileData = byteArrayOutputStream.toByteArray();
            fileInputStream.close();
            byteArrayOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed read reports 20 to the callback, if one is given, and returns before any
        // connection or update is attempted.
        if (FileData == null) {
            if (callback != null)
                callback.updateResult(20);
            Log.e(TAG, "updateReaderFirmwareByFile:  Error in reading the file");
            return;
        }

        // Routing by gripState happens inside this call, so it uses the grip state at the moment
        // the file has finished loading.
        updateReaderFirmwareByByte(mContext, callback, binName, FileData);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /*
     * update Ex10Chip firmware from byte[] data
     *   myCallback
     *   fileBuff:
     * */
    public void updateEx10ChipFirmwareByByte(Context mContext, final FWUpdateCallback myCallback, final byte[] fileBuff) {
        // Same routing as the reader update, but with no bin name; the 1 / other split on
        // gripState and the 13 on failed init are identical.
        LogUtils.i(TAG, "updateEx10ChipFirmwareByByte:  gripState == " + gripState);
        if (gripState == 1) { // 手柄分离
            FWRoyalRay.getInstance().updateEx10ChipFirmwareByByte(myCallback, fileBuff);
        } else {
            ///手柄合上
            if (RFIDSDKManager.getInstance().getRfidManager() == null || !RFIDSDKManager.getInstance().getRfidManager().isConnected()) {
                RFIDSDKManager.getInstance().init(mContext, new InitListener() {
                    @Override
                    public void onStatus(boolean status) {
                        if (status) {
                            SystemClock.sleep(100);
                            FWUProtocol.getInstance().updateEx10ChipFirmwareByByte(myCallback, fileBuff);
                        } else {
                            myCallback.updateResult(13);
                        }
                    }
                });
            } else {
                FWUProtocol.getInstance().updateEx10ChipFirmwareByByte(myCallback, fileBuff);
            }
        }
    }

    /*
     * update Ex10Chip firmware from file
     *   filePath: 固件路径
     * */
    public void updateEx10ChipFirmwareByFile(Context mContext, final FWUpdateCallback callback, final String filePath) {
        LogUtils.i(TAG, "updateEx10ChipFirmwareByFile() ");
        byte[] FileData = null;
        try {
            FileInputStream fileInputStream = new FileInputStream(filePath);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = fileInputStream.read(buf)) != -1) {
                byteArrayOutputStream.write(buf, 0, bytesRead);
            }
            FileData = byteArrayOutputStream.toByteArray();
            fileInputStream.close();
            byteArrayOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // As with the reader file, an unreadable file reports 20 and stops; an empty file still
        // goes on to the update.
        if (FileData == null) {
            if (callback != null)
                callback.updateResult(20);
            Log.i(TAG, "updateEx10ChipFirmwareByFile:  Error in reading the file");
            return;
        }

        updateEx10ChipFirmwareByByte(mContext, callback, FileData);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /*
     * update device firmware from byte[] data
     *   myCallback
     *   fileBuff:
     * */
    public void updateDeviceFirmwareByByte(Context mContext, final FWUpdateCallback myCallback, final byte[] fileBuff) {
        // Device firmware has no gripState branch: it always goes through FWUProtocol, connecting
        // first if needed, whatever the grip state.
        LogUtils.i(TAG, "updateDeviceFirmwareByByte()    ");

        if (RFIDSDKManager.getInstance().getRfidManager() == null || !RFIDSDKManager.getInstance().getRfidManager().isConnected()) {
            RFIDSDKManager.getInstance().init(mContext, new InitListener() {
                @Override
                public void onStatus(boolean status) {
                    if (status) {
                        SystemClock.sleep(100);
                        FWUProtocol.getInstance().updateDeviceFirmwareByByte(myCallback, fileBuff);
                    } else {
                        // Init failure is reported as 13, the same code the reader and chip paths
                        // use.
                        myCallback.updateResult(13);
                    }
                }
            });
        } else {
            FWUProtocol.getInstance().updateDeviceFirmwareByByte(myCallback, fileBuff);
        }
    }

    /*
     * update device firmware from file
     *   filePath: 固件路径
     * */
    public void updateDeviceFirmwareByFile(Context mContext, final FWUpdateCallback callback, final String filePath) {
        LogUtils.i(TAG, "updateDeviceFirmwareByFile()");
        byte[] FileData = null;
        try {
            FileInputStream fileInputStream = new FileInputStream(filePath);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = fileInputStream.read(buf)) != -1) {
                byteArrayOutputStream.write(buf, 0, bytesRead);
            }
            FileData = byteArrayOutputStream.toByteArray();
            fileInputStream.close();
            byteArrayOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed read reports 20 when a callback exists and returns without touching the
        // connection.
        if (FileData == null) {
            if (callback != null)
                callback.updateResult(20);
            Log.i(TAG, "updateDeviceFirmwareByFile:  Error in reading the file");
            return;
        }

        updateDeviceFirmwareByByte(mContext, callback, FileData);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /*
     * update bluetooth reader firmware from byte[] data
     *   MAC
     *   myCallback
     *   binName
     *   fileBuff:
     * */
    public void updateBLEReaderFirmwareByByte(Context mContext, String MAC, final FWUpdateCallback myCallback, final String binName, final byte[] fileBuff) {
        // When no connected manager exists, it connects over Bluetooth to the given MAC through
        // initBTtoMac instead of init. If some manager is already connected, the MAC is only
        // logged and the update runs on that existing connection.
        LogUtils.i(TAG, "updateBLEReaderFirmwareByByte()    " + MAC);
        if (RFIDSDKManager.getInstance().getRfidManager() == null || !RFIDSDKManager.getInstance().getRfidManager().isConnected()) {
            RFIDSDKManager.getInstance().initBTtoMac(mContext, MAC, new InitListener() {
                @Override
                public void onStatus(boolean status) {
                    if (status) {
                        SystemClock.sleep(100);
                        FWUProtocol.getInstance().updateReaderFirmwareByByte(myCallback, binName, fileBuff);
                    } else {
                        myCallback.updateResult(13);
                    }
                }
            });
        } else {
            // Uses the same FWUProtocol reader update as the serial path; only how the connection
            // was opened differs.
            FWUProtocol.getInstance().updateReaderFirmwareByByte(myCallback, binName, fileBuff);
        }
    }

    /*
     * update bluetooth reader firmware from file
     *   filePath: 固件路径
     * */
    public void updateBLEReaderFirmwareByFile(Context mContext, final String MAC, final FWUpdateCallback callback, final String binName, final String filePath) {
        LogUtils.i(TAG, "updateBLEReaderFirmwareByFile()");
        byte[] FileData = null;
        try {
            FileInputStream fileInputStream = new FileInputStream(filePath);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = fileInputStream.read(buf)) != -1) {
                byteArrayOutputStream.write(buf, 0, bytesRead);
            }
            FileData = byteArrayOutputStream.toByteArray();
            fileInputStream.close();
            byteArrayOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Same read-failure handling as the serial variants: code 20 when a callback exists, then
        // an early return.
        if (FileData == null) {
            if (callback != null)
                callback.updateResult(20);
            Log.i(TAG, "updateReaderFirmwareByFile:  Error in reading the file");
            return;
        }

        updateBLEReaderFirmwareByByte(mContext, MAC, callback, binName, FileData);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /*
     * update bluetooth Ex10Chip firmware from byte[] data
     *   MAC
     *   myCallback
     *   fileBuff:
     * */
    public void updateBLEEx10ChipFirmwareByByte(Context mContext, String MAC, final FWUpdateCallback myCallback, final byte[] fileBuff) {
        // Bluetooth counterpart of the chip update. The MAC is used only when a new connection has
        // to be made; failed init reports 13.
        LogUtils.i(TAG, "updateBLEEx10ChipFirmwareByByte() " + MAC);
        if (RFIDSDKManager.getInstance().getRfidManager() == null || !RFIDSDKManager.getInstance().getRfidManager().isConnected()) {
            RFIDSDKManager.getInstance().initBTtoMac(mContext, MAC, new InitListener() {
                @Override
                public void onStatus(boolean status) {
                    if (status) {
                        SystemClock.sleep(100);
                        FWUProtocol.getInstance().updateEx10ChipFirmwareByByte(myCallback, fileBuff);
                    } else {
                        myCallback.updateResult(13);
                    }
                }
            });
        } else {
            FWUProtocol.getInstance().updateEx10ChipFirmwareByByte(myCallback, fileBuff);
        }
    }

    /*
     * update bluetooth Ex10Chip firmware from file
     *   filePath: 固件路径
     * */
    public void updateBLEEx10ChipFirmwareByFile(Context mContext, String MAC, final FWUpdateCallback callback, final String filePath) {
        LogUtils.i(TAG, "updateBLEEx10ChipFirmwareByFile() " + MAC);
        byte[] FileData = null;
        try {
            FileInputStream fileInputStream = new FileInputStream(filePath);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = fileInputStream.read(buf)) != -1) {
                byteArrayOutputStream.write(buf, 0, bytesRead);
            }
            FileData = byteArrayOutputStream.toByteArray();
            fileInputStream.close();
            byteArrayOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An unreadable file reports 20 and returns before any Bluetooth connection is attempted.
        if (FileData == null) {
            if (callback != null)
                callback.updateResult(20);
            Log.i(TAG, "updateBLEEx10ChipFirmwareByFile:  Error in reading the file");
            return;
        }

        updateBLEEx10ChipFirmwareByByte(mContext, MAC, callback, FileData);
    }
}
