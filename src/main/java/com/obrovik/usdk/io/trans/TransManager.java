/*
 * Keeps one static PortManager, chosen by the device's connection method. connect and
 * connectThread close any previous port, pick the SerialPort or BleBlueToothPort singleton, attach
 * the stored data listener, initialise the port with the device parameters and open it. The other
 * methods pass calls on to the current port. When no port is set, they return false or null, or
 * just log.
 */
package com.obrovik.usdk.io.trans;

import android.util.Log;

import com.obrovik.usdk.io.bean.PrinterDevices;
import com.obrovik.usdk.io.listener.ConnectState;
import com.obrovik.usdk.io.listener.DataResListener;
import com.obrovik.usdk.io.utils.ConnMethod;
import com.obrovik.usdk.io.utils.LogHelper;
import com.obrovik.usdk.io.utils.ThreadPoolManager;
import com.obrovik.usdk.util.LogUtils;

/**
 * 串口通讯管理类
 */
public class TransManager {
    private final String TAG = "TransManager";

    /**
     * 数据结果监听器
     */
    private DataResListener mCmdResListener;
    /**
     * 串口管理顶层接口
     */
    public static PortManager portManager;

    public static TransManager transManager;

    /**
     * 获取实例方法
     */
    public static TransManager getInstance() {
        if (transManager == null)
            transManager = new TransManager();
        return transManager;
    }

    /**
     * 连接状态
     */
    public boolean isConnect() {
        if (portManager == null) {
            LogUtils.e(TAG, "isConnect()  TransManager  portManager == null");
            return false;
        }
        return portManager.getConnectStatus();
    }

    public boolean getConnectState() {
        if (portManager == null) {
            LogHelper.info("getConnectState()  TransManager  portManager == null");
            return false;
        }
        return portManager.getConnectStatus();
    }

    public PortManager getPortManager() {
        return portManager;
    }

    /**
     * 数据监听器
     */
    public void setDataListener(DataResListener cmdResListener) {
        this.mCmdResListener = cmdResListener;
        if (portManager != null) {
            portManager.setDataListener(mCmdResListener);
        } else {
            Log.v(TAG, "setDataListener()   portManager == null");
        }
    }

    /**
     * 连接设备
     *
     * @param printerDevice 连接参数
     */
    public boolean connect(PrinterDevices printerDevice) {
        //断开上次连接
        if (portManager != null) {
            portManager.closePort();
            try {
                if (printerDevice != null && printerDevice.getConnMethod() == ConnMethod.BLE_BLUETOOTH) {
                    Thread.sleep(2000);
                }
            } catch (InterruptedException e) {
            }
        }
        //连接方式
        if (printerDevice != null) {
            switch (printerDevice.getConnMethod()) {
                case SERIALPORT:
                    portManager = SerialPort.getInstance();
                    // The listener is attached before openPort, so a reader thread started by
                    // openPort already has it.
                    addDataListener();
                    SerialPort.getInstance().initDevice(printerDevice);
                    return portManager.openPort();
                case BLE_BLUETOOTH:
                    portManager = BleBlueToothPort.getInstance();
                    addDataListener();
                    BleBlueToothPort.getInstance().initDevice(printerDevice);
                    return portManager.openPort();
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Runs on a pool thread. It always waits 2 s after closing an existing port and discards the
     * result of openPort, so the outcome is reported only through the port's own callbacks.
     */
    public void connectThread(final PrinterDevices printerDevice) {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                //断开上次连接
                if (portManager != null) {
                    portManager.closePort();
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }
                }
                //连接方式
                if (printerDevice != null) {
                    switch (printerDevice.getConnMethod()) {
                        case SERIALPORT:

                            portManager = SerialPort.getInstance();
                            addDataListener();
                            SerialPort.getInstance().initDevice(printerDevice);
                            portManager.openPort();
                            break;
                        case BLE_BLUETOOTH:
                            portManager = BleBlueToothPort.getInstance();
                            addDataListener();
                            BleBlueToothPort.getInstance().initDevice(printerDevice);
                            portManager.openPort();
                            break;
                        default:
                            break;
                    }
                }
            }
        });

    }

    /**
     * 直接发送
     *
     * @param buffer 发送数据
     * @return 发送结果
     */
    public boolean writeDataImmediately(byte[] buffer) {
        if (portManager == null) {
            LogHelper.info("writeDataImmediately()  TransManager  portManager == null");
            return false;
        }
        return portManager.writeDataImmediately(buffer);
    }

    /**
     * 连接
     *
     * @return 成功 | 失败 （true | false）
     */
    public boolean reConnectToDevice() {
        if (portManager == null) {
            LogHelper.info("reConnectToDevice()  TransManager  portManager == null");
            return false;
        }
        return portManager.reConnectToDevice();
    }

    /**
     * 关闭链接
     */
    public void close() {
        if (portManager != null) {
            portManager.closePort();
            portManager = null;
        }
    }

    /**
     * 添加数据监听
     */
    private void addDataListener() {
        if (portManager != null && mCmdResListener != null) {
            portManager.setDataListener(mCmdResListener);
        } else {
            LogUtils.e(TAG, "addDataListener()  " + portManager + "   " + mCmdResListener);
        }
    }

    public PrinterDevices getPrinterDevices() {
        if (portManager != null) {
            return portManager.getPrinterDevices();
        } else {
            LogHelper.info("getPrinterDevices()  TransManager  portManager == null");
        }
        return null;
    }

    /**
     * Unlike the data listener, the state listener is not stored, so it is lost when no port is
     * set.
     */
    public void setConnectState(ConnectState connectState) {
        if (portManager != null) {
            portManager.setConnectState(connectState);
        } else {
            LogHelper.info("setConnectState()  TransManager  portManager == null");
        }
    }


}
