/*
 * Drives a device over a serial port. initDevice sets the path, baud rate and callbacks. openPort
 * then opens a SerialPortUtils, takes its streams, starts an IoReader thread that passes each
 * chunk read to the DataResListener, and probes the device by asking ProtocolReaderManager for a
 * version string. writeDataImmediately sends bytes, first sending two wake-up bytes when the
 * reader manager reports sleep mode. isConn is the shared connection flag, and all connection
 * callbacks are posted to the UI thread through UIThreadManager.
 */
package com.obrovik.usdk.io.trans;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.obrovik.serial.utils.SerialPortUtils;
import com.obrovik.usdk.io.bean.PrinterDevices;
import com.obrovik.usdk.io.listener.CallbackListener;
import com.obrovik.usdk.io.listener.ConnectState;
import com.obrovik.usdk.io.listener.DataResListener;
import com.obrovik.usdk.io.packet.ByteUtils;
import com.obrovik.usdk.io.rfid.ProtocolReaderManager;
import com.obrovik.usdk.io.utils.UIThreadManager;
import com.obrovik.usdk.util.DeviceManagerCustom;
import com.obrovik.usdk.util.LogUtils;
import com.obrovik.utils.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort extends PortManager {

    private static final String TAG = "SerialPort";
    /**
     * Default settings, used until initDevice replaces them with the device's own.
     */
    private int baudrate = 115200;
    private String serialPortPath = "/dev/ttyHSL0";
    private ConnectState mConnectState;
    /**
     * Written by the reader thread on every read; it holds the byte count of the last chunk.
     */
    private int len = 0;
    private int SINGLE_SIZE = 64;
    private boolean isConn = false;
    /**
     * Read buffer of the reader thread, so a single read delivers at most 128 bytes.
     */
    private byte[] buffer = new byte[128];
    private IoReader reader = null;
    private SerialPortUtils serialPortUtils;
    private final Object lock = new Object();
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    private DataResListener dataResListener;
    private CallbackListener callbackListener;

    private PrinterDevices mPrinterDevices = null;

    /**
     * Set to true by getProjectName when the project name is exactly "SQ610", and never cleared
     * here.
     */
    private boolean mIsRFG91 = false;

    /**
     * Shared instance, filled by getInstance or replaced by initDevice.
     */
    public static SerialPort mSerialPort = null;


    public SerialPort() {
        LogHelper.DEBUG = false;
        //设置日志开关状态
    }

    // 获取MCU固件版本号
    private boolean getMCUVersion() {
        // A null or empty version string counts as no answer from the device.
        return !TextUtils.isEmpty(ProtocolReaderManager.getInstance().getVersionSystemCheckConnect());
    }

    /**
     * Asks for the version up to twice and sleeps 300 ms after each failed try, so a silent device
     * costs about 600 ms. The result overwrites isConn in both cases.
     */
    private boolean checkDeviceConnect() {
        boolean b = false;

        for (int i = 0; i < 2; i++) {
            b = getMCUVersion();
            if (b) {
                break;
            } else {
                SystemClock.sleep(300);
            }
        }
        if (b) {
            isConn = true;
        } else {
            isConn = false;
        }
        return isConn;
    }

    /**
     * Any Throwable from DeviceManagerCustom is caught, and the method then returns null.
     */
    private String getProjectName() {
        String ProjectName = null;
        try {
            ProjectName = DeviceManagerCustom.getInstance().getProjectName();
            Log.v("UHF", "projectName :" + ProjectName);
            if (ProjectName != null && ProjectName.equals("SQ610")) {
                mIsRFG91 = true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return ProjectName;
    }

    /**
     * Creates the instance on first use; initDevice also stores itself here.
     */
    public static SerialPort getInstance() {
        if (mSerialPort == null) {
            mSerialPort = new SerialPort();
        }
        return mSerialPort;
    }

    /**
     * 独立线程异步读取串口数据
     */
    public class IoReader extends Thread {
        /**
         * Checked only between reads, so after cancel the loop ends only once the current blocking
         * read returns.
         */
        private boolean isRun = true;

        public void cancel() {
            isRun = false;
        }

        @Override
        public void run() {

            try {
                //检测设备是否断开连接
                while (isRun) {
                    // Reads into the shared buffer. A read of 10 bytes gives a fresh 10-byte copy,
                    // so the listener's array is not overwritten by the next read.
                    len = inputStream.read(buffer);
                    // A -1 return means end of stream; throwing sends it to the catch block, which
                    // reports a disconnect.
                    if (len < 0) {
                        throw new IOException("end of stream");
                    }
                    if (len > 0) {
                        byte[] tem = ByteUtils.subBytes(buffer, 0, len);
                        if (dataResListener != null) {
                            dataResListener.onReceive(tem);
                        } else {
                            LogUtils.e(TAG, "while()  dataResListener == null");
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, including one thrown by the listener, ends the thread and posts
                // onDisconnect. isConn is left unchanged here.
                if (callbackListener != null) {
                    UIThreadManager.onUIThread(new Runnable() {
                        @Override
                        public void run() {
                            callbackListener.onDisconnect();
                        }
                    });
                }
            }
        }
    }

    @Override
    public synchronized int readData(byte[] buffer) throws IOException {
        if (inputStream == null)
            throw new IOException();
        try {
            int ret = inputStream.read(buffer);
            return ret;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "connection device is lost");
            throw e;
        }
    }

    @Override
    public synchronized boolean closePort() {
        try {
            mPrinterDevices = null;
            if (reader != null) {
                reader.cancel();
                reader.interrupt();
                reader = null;
            }

            if (byteArrayOutputStream != null) {
                byteArrayOutputStream.close();
            }

            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
            if (serialPortUtils != null) {
                serialPortUtils.close();
                serialPortUtils = null;
            }
            isConn = false;

            return true;
        } catch (IOException e) {
            Log.e(TAG, "Close the steam or serial port error!", e);
            return false;
        }
    }

    @Override
    public synchronized boolean openPort() {
        try {
            if (callbackListener != null) {
                UIThreadManager.onUIThread(new Runnable() {
                    @Override
                    public void run() {
                        callbackListener.onConnecting();
                    }
                });
            }
            File serialPortfile = new File(serialPortPath);
            if (serialPortfile.exists()) {
                LogUtils.v(TAG, "openPort()     " + serialPortPath + "  " + baudrate);
                serialPortUtils = new SerialPortUtils(serialPortPath, baudrate);
                serialPortUtils.open();
                inputStream = serialPortUtils.getInputStream();
                outputStream = serialPortUtils.getOutputStream();
                if (inputStream != null && outputStream != null) {
                    if (callbackListener != null) {
                        setSuccessListen();
                    }
                    // Set before the probe because writeDataImmediately refuses to send while
                    // isConn is false.
                    isConn = true;
                    reader = new IoReader();
                    reader.start();
                    checkDeviceConnect();

                    return isConn;
                } else {
                    Log.e(TAG, "openPort()  inputStream : " + inputStream + "    outputStream : " + outputStream);
                }

            } else {
                Log.e(TAG, "openPort()   serialPort   not  exists.");
            }

        } catch (Exception e) {
            e.printStackTrace();
            setFailureListen();
            Log.e(TAG, "OS File error" + e.getMessage());
        }
        return false;
    }

    @Override
    public boolean getConnectStatus() {
        return isConn;
    }

    //直接发送
    @Override
    public synchronized boolean writeDataImmediately(byte[] buffer) {
        if (!isConn) {
            Log.e(TAG, "Interrupt transmission");
            return false;
        }

        try {

            // In sleep mode it clears the flag first, sends two zero bytes, then waits 50 ms
            // before sending the real data.
            if (ProtocolReaderManager.getInstance().isSleepON()) {
                Log.v(TAG, "sle  0x00 ");
                ProtocolReaderManager.getInstance().setSleepON(false);
                //唤醒
                byte[] sleepbyte = new byte[]{0x00, 0x00};
                outputStream.write(sleepbyte);
                outputStream.flush();

                SystemClock.sleep(50);
            }

            outputStream.write(buffer, 0, buffer.length);
            outputStream.flush();

            Thread.sleep(1);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "write()     Exception : " + e.getMessage());
            return false;
        }
    }

    @Override
    public void setDataListener(DataResListener dataListener) {
        this.dataResListener = dataListener;
    }

    @Override
    public void setConnectState(ConnectState connectState) {
        this.mConnectState = connectState;
    }

    @Override
    public PrinterDevices getPrinterDevices() {
        return mPrinterDevices;
    }

    /**
     * A null argument keeps the previous path, baud rate and callback listener. The project name
     * is still read, and this object becomes the shared instance.
     */
    public void initDevice(PrinterDevices printerDevices) {
        if (printerDevices != null) {
            this.mPrinterDevices = printerDevices;
            serialPortPath = printerDevices.getSerialPortPath();
            baudrate = printerDevices.getBaudRate();
            callbackListener = printerDevices.getCallbackListener();
        }
        getProjectName();
        mSerialPort = this;
    }


    /**
     * Posts onSuccess with the current device parameters to the UI thread.
     */
    private void setSuccessListen() {
        if (callbackListener != null) {
            UIThreadManager.onUIThread(new Runnable() {
                @Override
                public void run() {
                    callbackListener.onSuccess(mPrinterDevices);
                }
            });
        }
    }

    /**
     * Posts onFailure to the UI thread; openPort calls it only when an exception is thrown.
     */
    private void setFailureListen() {
        if (callbackListener != null) {
            UIThreadManager.onUIThread(new Runnable() {
                @Override
                public void run() {
                    callbackListener.onFailure();
                }
            });
        }
    }
}
