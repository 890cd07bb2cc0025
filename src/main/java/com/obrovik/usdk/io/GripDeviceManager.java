/*
 * A facade over ProtocolReaderManager for the grip's settings, versions, scanning and offline-data
 * commands. Each query or command first asks TransManager whether the link is up. When it is not,
 * the call returns a fallback (-1, an empty string, null, or {-1, -1}) without touching the
 * reader. Listener and callback registrations are passed straight through with no connection
 * check, so they can be set before connecting.
 */
package com.obrovik.usdk.io;

import com.obrovik.usdk.io.listener.BatteryGripListener;
import com.obrovik.usdk.io.listener.KeyEventListener;
import com.obrovik.usdk.io.rfid.ProtocolReaderManager;
import com.obrovik.usdk.io.scan.BarcodeCallback;
import com.obrovik.usdk.io.trans.TransManager;
import com.obrovik.usdk.util.LogUtils;

public class GripDeviceManager {

    private final String TAG = "GripDeviceManager";
    /**
     * Volatile so a thread sees a fully built instance once another thread has published it.
     */
    private static volatile GripDeviceManager mInstance;
    private boolean isDebug = true;

    public GripDeviceManager() {
    }

    public static GripDeviceManager getInstance() {
        if (mInstance == null) {
            synchronized (GripDeviceManager.class) {
                mInstance = new GripDeviceManager();
            }
        }
        return mInstance;
    }

    /**
     * isDebug is always true in this class, so every call logs.
     */
    private void log(String msg) {
        if (isDebug)
            LogUtils.v(TAG, msg);
    }

    /**
     * Every other connection check in this class goes through here, so the state comes only from
     * TransManager.
     */
    public boolean isConnect() {
        boolean isConnect = TransManager.getInstance().isConnect();
        log("isConnect() isConnect : " + isConnect);
        return isConnect;
    }

    //注册扫码数据监听广播
    public void registerBarcodeCallback(BarcodeCallback barcodeCallback) {
        // No connection check, so the callback can be set up before the link exists.
        ProtocolReaderManager.getInstance().registerBarcodeCallback(barcodeCallback);
    }

    // ===================== 全局 ⬇️ ====================

    // 全局-版本-system
    public String getVersionSystem() {
        if (isConnect()) {
            return ProtocolReaderManager.getInstance().getVersionSystem();
        } else {
            // Logs -1 to mark the disconnected case, while the caller gets an empty string.
            log("getVersionSystem:  ret:" + -1);
            return "";
        }
    }

    // 全局-版本-BLE
    public String getVersionBLE() {
        if (isConnect()) {
            return ProtocolReaderManager.getInstance().getVersionBLE();
        } else {
            log("getVersionSystem:  ret:" + -1);
            return "";
        }
    }


    // 全局-版本-扫码
    public String getVersionScan() {
        if (isConnect()) {
            return ProtocolReaderManager.getInstance().getVersionScan();
        } else {
            return "";
        }
    }

    // 全局-电量
    public int getElectricQuantity() {
        if (isConnect()) {
            return ProtocolReaderManager.getInstance().getElectricQuantity();
        } else {
            log("getElectricQuantity:  ret:" + -1);
            return -1;
        }
    }

    // 全局-恢复出厂
    public int modeResetFactory() {
        // Stays -1 when disconnected, otherwise it holds the reader's result. It is logged in both
        // cases.
        int ret = -1;
        if (isConnect()) {
            ret = ProtocolReaderManager.getInstance().modeResetFactory();
        }
        log("getVersionSystem:  ret:" + ret);
        return ret;
    }

    // 全局-自动关机时间
    public int setPowerOffTime(int time) {
        if (isConnect()) {
            // time is passed through unchanged. Its unit and range are decided by
            // ProtocolReaderManager.
            return ProtocolReaderManager.getInstance().setPowerOffTime(time);
        } else {
            return -1;
        }
    }

    // 查询自动关机时间
    public int getPowerOffTime() {
        if (isConnect()) {
            return ProtocolReaderManager.getInstance().getPowerOffTime();
        } else {
            return -1;
        }
    }

    // 全局-自动休眠时间
    public int setSleepTime(int time) {
        if (isConnect()) {
            // time is passed through unchanged, like setPowerOffTime.
            return ProtocolReaderManager.getInstance().setSleepTime(time);
        } else {
            return -1;
        }
    }

    // 查询自动休眠时间
    public int getSleepTime() {
        if (isConnect()) {
            return ProtocolReaderManager.getInstance().getSleepTime();
        } else {
            return -1;
        }
    }

    // 全局-键值监听
    public void setKeyEventListener(KeyEventListener keyEventListener) {
        // Registered with no connection check.
        ProtocolReaderManager.getInstance().setKeyEventListener(keyEventListener);
    }

    // 查询蓝牙模块的蓝牙MAC地址
    public String getBLEMac() {
        // Stays an empty string when disconnected.
        String mac = "";
        if (isConnect()) {
            mac = ProtocolReaderManager.getInstance().getBleAddress();
        }
        log("getBLEMac()  mac:" + mac);
        return mac;
    }

    // 全局-开启扫描
    public int startScanBarcode(boolean isStart) {
        // isStart is passed through, and both it and the result are logged. -1 means the grip was
        // not connected, or whatever the reader returned.
        int ret = -1;
        if (isConnect()) {
            ret = ProtocolReaderManager.getInstance().startScanBarcode(isStart);
        }
        log("startScanBarcode:  ret:" + ret + "    " + isStart);
        return ret;
    }

    // 设置 beep 值
    public int setBeepRange(int second) {
        if (isConnect()) {
            // The value is passed through unchanged.
            return ProtocolReaderManager.getInstance().setBeepRange(second);
        } else {
            return -1;
        }
    }

    // 获取 beep 值
    public int getBeepRange() {
        if (isConnect()) {
            return ProtocolReaderManager.getInstance().getBeepRange();
        } else {
            return -1;
        }
    }

    // 获取 手柄 是否插拔
    public int getIsChange() {
        // -1 when disconnected. Otherwise it is the reader's result, logged either way.
        int ret = -1;
        if (isConnect()) {
            ret = ProtocolReaderManager.getInstance().getIsChange();
        }
        log("getIsChange:  ret:" + ret);
        return ret;
    }

    // 监听固件电量信息
    public void setBatteryGripListener(BatteryGripListener batteryGripListener) {
        // Registered with no connection check, like the key listener.
        ProtocolReaderManager.getInstance().setBatteryGripListener(batteryGripListener);
    }

    // 获取固件的SN
    public String getScanSN() {
        // An empty string when disconnected, otherwise the reader's value.
        if (isConnect()) {
            return ProtocolReaderManager.getInstance().getScanSN();
        } else {
            return "";
        }
    }

    // 获取BLE的SN
    public String getDeviceSN() {
        if (isConnect()) {
            return ProtocolReaderManager.getInstance().getDeviceSN();
        } else {
            return "";
        }
    }

    // 开启/关闭离线模式
    public int setOfflineModeOpen(int isOpen) {
        // isOpen is passed through as an int flag, unchanged.
        if (isConnect()) {
            return ProtocolReaderManager.getInstance().setOfflineModeOpen(isOpen);
        } else {
            return -1;
        }
    }

    // 查询离线模式是否开启
    public int getOfflineModeOpen() {
        if (isConnect()) {
            return ProtocolReaderManager.getInstance().getOfflineModeOpen();
        } else {
            return -1;
        }
    }

    // 查询离线模式数据的总量和已存储量
    public double[] getOfflineQueryMem() {
        // Returns null when disconnected, so callers must check for null before reading the array.
        if (isConnect()) {
            return ProtocolReaderManager.getInstance().getOfflineQueryMem();
        } else {
            return null;
        }
    }

    // 查询离线模式数据的总条数
    public int[] getOfflineQueryNum() {
        if (isConnect()) {
            return ProtocolReaderManager.getInstance().getOfflineQueryNum();
        } else {
            // Unlike getOfflineQueryMem, the disconnected case returns a two-element array of -1
            // rather than null.
            return new int[]{-1, -1};
        }
    }

    // 离线传输完毕后是否清除数据
    public int setOfflineTransferClearData(int isClear) {
        // isClear is passed through unchanged.
        if (isConnect()) {
            return ProtocolReaderManager.getInstance().setOfflineTransferClearData(isClear);
        } else {
            return -1;
        }
    }

    // 查询离线传输完毕后是否清除数据
    public int getOfflineTransferClearData() {
        if (isConnect()) {
            return ProtocolReaderManager.getInstance().getOfflineTransferClearData();
        } else {
            return -1;
        }
    }

    // 离线传输时，设置上传延时间隔
    public int setOfflineTransferDelay(int time) {
        // time is passed through unchanged.
        if (isConnect()) {
            return ProtocolReaderManager.getInstance().setOfflineTransferDelay(time);
        } else {
            return -1;
        }
    }

    // 查询离线传输上传延时间隔
    public int getOfflineTransferDelay() {
        if (isConnect()) {
            return ProtocolReaderManager.getInstance().getOfflineTransferDelay();
        } else {
            return -1;
        }
    }

    // 开始传输离线模式记录的RFID信息
    public int offlineStartTransferRFID() {
        if (isConnect()) {
            // -1 when disconnected. Otherwise it returns the reader's result from starting the
            // RFID transfer.
            return ProtocolReaderManager.getInstance().offlineStartTransferRFID();
        } else {
            return -1;
        }
    }

    // 开始传输离线模式记录的扫码信息
    public int offlineStartTransferScan() {
        // -1 when disconnected. Otherwise it returns the reader's result from starting the
        // scan-data transfer.
        if (isConnect()) {
            return ProtocolReaderManager.getInstance().offlineStartTransferScan();
        } else {
            return -1;
        }
    }

    // 手动清除离线模式RFID数据
    public int offlineManaulClearRFIDData() {
        // Stays -1 when disconnected, and the result is logged either way.
        int ret = -1;
        if (isConnect()) {
            ret = ProtocolReaderManager.getInstance().offlineManaulClearRFIDData();
        }
        log("offlineManaulClearRFIDData:  ret:" + ret);
        return ret;
    }

    // 手动清除离线模式扫码数据
    public int offlineManaulClearScanData() {
        // Works the same way as the RFID clear, for the scan data.
        int ret = -1;
        if (isConnect()) {
            ret = ProtocolReaderManager.getInstance().offlineManaulClearScanData();
        }
        log("offlineManaulClearScanData:  ret:" + ret);
        return ret;
    }

}
