package com.obrovik.usdk.io.bean;

import android.content.Context;

import com.obrovik.usdk.io.listener.CallbackListener;
import com.obrovik.usdk.io.utils.ConnMethod;

/** How to reach the grip (serial port or BLE) and whom to tell; made with {@link Build}. */
public class PrinterDevices {
    /** BLE packet size (bytes) used when none is set. */
    private static final int DEF_BLE_PACKET = 20;

    private ConnMethod connMethod;
    private String serialPortPath;
    private int baudRate;
    private boolean autoConnect;
    private CallbackListener callbackListener;
    private Context context;
    private String macAddress;
    private String blueName;
    private int ble = DEF_BLE_PACKET;

    public ConnMethod getConnMethod() {
        return connMethod;
    }

    public String getSerialPortPath() {
        return serialPortPath;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public CallbackListener getCallbackListener() {
        return callbackListener;
    }

    public Context getContext() {
        return context;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getBlueName() {
        return blueName;
    }

    public void setBlueName(String blueName) {
        this.blueName = blueName;
    }

    public int getBle() {
        return ble;
    }

    public static class Build {
        private final PrinterDevices devices = new PrinterDevices();

        public Build setConnMethod(ConnMethod connMethod) {
            devices.connMethod = connMethod;
            return this;
        }

        public Build setSerialPort(String path) {
            devices.serialPortPath = path;
            return this;
        }

        public Build setBaudrate(int baudRate) {
            devices.baudRate = baudRate;
            return this;
        }

        public Build setAutoConnect(boolean autoConnect) {
            devices.autoConnect = autoConnect;
            return this;
        }

        public Build setCallbackListener(CallbackListener listener) {
            devices.callbackListener = listener;
            return this;
        }

        public Build setContext(Context context) {
            devices.context = context;
            return this;
        }

        public Build setMacAddress(String macAddress) {
            devices.macAddress = macAddress;
            return this;
        }

        public PrinterDevices build() {
            return devices;
        }
    }
}
