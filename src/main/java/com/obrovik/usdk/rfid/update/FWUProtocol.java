/*
 * Uploads a firmware image to one of three targets (device MCU, RFID MCU or EX10 chip) through
 * ProtocolReaderManager upgrade commands, on a worker thread, and reports back through
 * FWUpdateCallback. Each public entry point checks the shared isUpdateReader flag, stores the
 * callback, picks the packet size from the connection method and calls startUpgrade with a target
 * type. The worker first sends a "0C" command carrying a target header and the image length, then
 * sends "06" packets that each carry an offset, a length and a slice of the image. Progress and
 * results go as message codes 10 to 14 to a main-looper Handler, which calls the callback and
 * clears the flag on success or failure.
 */
package com.obrovik.usdk.rfid.update;

import android.content.Context;
import android.device.StringHelpers;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.obrovik.usdk.io.packet.ByteUtils;
import com.obrovik.usdk.io.packet.CommandProt;
import com.obrovik.usdk.io.rfid.ByteUtil;
import com.obrovik.usdk.io.rfid.ProtocolReaderManager;
import com.obrovik.usdk.io.trans.TransManager;
import com.obrovik.usdk.io.utils.ConnMethod;
import com.obrovik.usdk.listener.FWUpdateCallback;
import com.obrovik.usdk.listener.InitListener;
import com.obrovik.usdk.rfid.FirmwareManager;
import com.obrovik.usdk.util.LogUtils;
import com.obrovik.usdk.util.OtgUtils;

public class FWUProtocol {
    private final String TAG = FWUProtocol.class.getSimpleName();
    private static volatile FWUProtocol mInstance = null;

    private FWUProtocol() {
    }

    /**
     * Creates the instance lazily. The busy flag, the offset and the counter are fields of this
     * one object, so every caller shares them.
     */
    public static FWUProtocol getInstance() {
        if (mInstance == null) {
            synchronized (FirmwareManager.class) {
                mInstance = new FWUProtocol();
            }
        }
        return mInstance;
    }

    /**
     * Switches off the POGO pin and its grip line through OtgUtils and drops the cached instance,
     * so the next getInstance call builds an object with default field values.
     */
    public void release() {
        OtgUtils.setPOGOPINEnable(false);
        OtgUtils.setPOGOPINGripEnable(false);
        if (mInstance != null) {
            mInstance = null;
        }
    }

    private FWUpdateCallback mFWUpdateCallback;

    private String mComPort = "/dev/ttyHS2";
    private int mBaudRate = 115200;
    private int gripState = 1;
    private boolean isBLEDevice = true;
    private int mOnceByteSize = 128; // 每包的长度，蓝牙为128，其他为256
    private boolean isUpdateReader = false;
    /**
     * Bound to the main looper, so FWUpdateCallback methods run on the UI thread even though
     * startUpgrade posts from a worker thread.
     */
    private Handler myHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10:
                    // The flag is cleared here, not in the worker, so a new upgrade is accepted
                    // only after the result has reached the main thread.
                    isUpdateReader = false;
                    // 升级成功回调
                    if (mFWUpdateCallback != null) {
                        mFWUpdateCallback.updateResult(0);
                    }
                    break;
                case 11:
                    isUpdateReader = false;
                    // 升级失败通知
                    if (mFWUpdateCallback != null) {
                        mFWUpdateCallback.updateResult(11);
                    }
                    break;
                case 12:
                    //升级进度通知
                    if (mFWUpdateCallback != null) {
                        mFWUpdateCallback.updateProcess(msg.arg1);
                    }
                    break;
                case 13:
                    isUpdateReader = false;
                    // 升级失败通知 -- // 进入bootloader失败
                    if (mFWUpdateCallback != null) {
                        mFWUpdateCallback.updateResult(13);
                    }
                    break;
                case 14:
                    //进入bootloader成功通知
                    if (mFWUpdateCallback != null) {
                        // Code 14 leaves isUpdateReader set because the data packets are still to
                        // be sent after entering the bootloader.
                        mFWUpdateCallback.updateResult(14);
                    }
                    break;
            }
            super.handleMessage(msg);
        };
    };
    private void log(String msg) {
        if (isShowLog) {
            Log.v(TAG, ""+ msg);
        }

    }

    /**
     * Picks the packet size from the printer connection: 128 bytes for BLE, 256 for any other
     * method. If the lookup throws, both fields keep their earlier values, which start as true and
     * 128.
     */
    private void checkDeviceType() {
        try {
            isBLEDevice = TransManager.getInstance().getPrinterDevices().getConnMethod() == ConnMethod.BLE_BLUETOOTH;
            if (isBLEDevice) {
                mOnceByteSize = 128;
            } else {
                mOnceByteSize = 256;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a progress message only when rev parses as an int. Any other text is dropped silently
     * and no message is sent.
     */
    private void noticeProgress(String rev) {
        int mProgress;
        try {
            mProgress = Integer.parseInt(rev);
            myHandler.removeMessages(12);
            Message msg = myHandler.obtainMessage(12);
            msg.arg1 = mProgress;
            myHandler.sendMessage(msg);
        } catch (Exception e) {
        }
    }


    /**
     * @param pathFile String
     * @param l        int
     * @return String
     */
    public String startLenHex8bit(String pathFile, int l) {
        // Passes the 16-hex-digit header through littleEnd8, parses it as a hex long and adds the
        // offset l. It then formats the sum back to 16 digits and passes it through littleEnd8
        // again. A converted value whose first hex digit is 8 or more exceeds Long.MAX_VALUE and
        // makes parseLong throw.
        String lenHex = ByteUtils.littleEnd8(pathFile);

        long bufflen = Long.parseLong(lenHex, 16) + l;
        // The %016x format zero-pads to 16 digits, so a sum of 256 becomes "0000000000000100".
        String lenStr = String.format("%016x", bufflen);
        lenStr = ByteUtils.littleEnd8(lenStr);
        return lenStr;
    }

    private void initBTtoMac(Context context, String FilePath, InitListener response) {
    }
    private void handleFilePath(final String filePath) {
    }


    public void updateReaderFirmwareByByte(FWUpdateCallback responseCallback, String binName, byte[] buffer) {
        LogUtils.i(TAG, "updateReaderFirmwareByByte: "+isUpdateReader);
        // Only one upgrade runs at a time. A call made while isUpdateReader is set only logs, and
        // its callback is never invoked.
        if (!isUpdateReader)  {
            checkDeviceType();
            isUpdateReader = true;
            mFWUpdateCallback = responseCallback;
            startUpgradeRfid_Mode(buffer);
        } else {
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("updateReaderFirmwareByByte()    "), isUpdateReader, TAG);
        }
    }

    /*Devices*/

    /**
     * 固件升级
     * @param callback FWUpdateCallback
     * @param buffer   byte[]
     */
    public void updateDeviceFirmwareByByte(FWUpdateCallback callback, byte[] buffer) {
        if (!isUpdateReader) {
            isUpdateReader = true;
            this.mFWUpdateCallback = callback;
            checkDeviceType();
            startUpgradeDevice(buffer);
        } else {
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("updateDeviceFirmwareByByte()    "), isUpdateReader, TAG);
        }
    }

    /*Devices  end*/

    public void updateEx10ChipFirmwareByByte(FWUpdateCallback callback, byte[] buffer) {
        if (!isUpdateReader) {
            isUpdateReader = true;
            this.mFWUpdateCallback = callback;
            checkDeviceType();
            startUpgradeRfid_Ex10(buffer);
        } else {
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("updateEx10ChipFirmwareByByte()    "), isUpdateReader, TAG);
        }
    }


    /*Rfid startRfid_ModeUpdate*/
    private int upgType = 0;// 0 设备MCU；1 RFID MCU；2 EX10
    private final int TYPE_CMD_DEVICE_MCU = 0;
    private final int TYPE_CMD_RFID_MCU = 1;
    private final int TYPE_CMD_RFID_EX10 = 2;
    /**
     * Returns the 16-hex-digit header that tells the device which target to flash. A type other
     * than the three constants yields an empty string.
     */
    private String getCMDtoType(int upgType) {
        String mcuSingle = "";
        if (upgType == TYPE_CMD_DEVICE_MCU) {
            mcuSingle = "0070000800000000";
        } else if (upgType == TYPE_CMD_RFID_MCU) {
            mcuSingle = "0000000700000000";
        } else if (upgType == TYPE_CMD_RFID_EX10) {
            mcuSingle = "0000000600000000";
        }
        return mcuSingle;
    }

    private int mProgress = 0;
    private int mcuLenStart = 0;// 当前发送数据的起始偏移

    private int count = 0;
    private boolean isShowLog = true;

    /**
     * Post-increment, so it returns the count before it was raised.
     */
    private int incrementCount() {
        return count++;
    }

    /**
     * Unlike incrementCount, this returns the offset after it has been advanced.
     */
    private int incrementStartLen(int l) {
        return mcuLenStart += l;
    }

    private void startUpgradeRfid_Ex10(byte[] buffer) {
        startUpgrade(TYPE_CMD_RFID_EX10, buffer);
    }
    private void startUpgradeRfid_Mode(byte[] buffer) {
        startUpgrade(TYPE_CMD_RFID_MCU, buffer);
    }
    private void startUpgradeDevice(byte[] buffer) {
        startUpgrade(TYPE_CMD_DEVICE_MCU, buffer);
    }
    /**
     * 分包发送固件数据进行升级
     */
    private void startUpgrade(int type, byte[] buffer) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Posts progress only when the percentage changes, so mProgress starts at 0 for
                // each run.
                boolean isContinue = true;
                final String mcuSingle = getCMDtoType(type);
                mProgress = 0;
                // A null image reports failure code 11, which clears the busy flag, before any
                // command is sent.
                if (buffer == null) {
                    Log.e(TAG, "Failed to read the file.");
                    myHandler.removeMessages(11);
                    myHandler.sendEmptyMessage(11);
                    return;
                }
                int dataLen = buffer.length;
                log(".bin   length: " + dataLen);

                // The image length is written as 8 hex digits before the byte-order call; for
                // example, 1000 bytes gives "000003e8".
                String lenCmd = ByteUtils.littleEnd4(String.format("%08x", dataLen));
                String lenCmd1 = StringHelpers.wrapped("000000000000000000", mcuSingle, lenCmd);
                log("lenCmd : " + lenCmd);
                // Only the device MCU target gets the "0B" command before the bootloader request,
                // and its reply is not checked.
                if (type == TYPE_CMD_DEVICE_MCU) {
                    //1  串口开启
                     ProtocolReaderManager.getInstance().getCmdResultDataUpgrades("0B", "", CommandProt.UPGRADES_MCU);
                }
                // The bootloader request is tried at most twice. Because of the short-circuit, the
                // second "0C" is sent only when the first reply is empty.
                if (!TextUtils.isEmpty(ProtocolReaderManager.getInstance().getCmdResultDataUpgrades("0C",  lenCmd1,   CommandProt.UPGRADES_MCU))
                        || !TextUtils.isEmpty(ProtocolReaderManager.getInstance().getCmdResultDataUpgrades("0C", lenCmd1, CommandProt.UPGRADES_MCU))) {
                    // Waits two seconds after the bootloader accepts the request, before any data
                    // packet is sent.
                    SystemClock.sleep(2000);
                    myHandler.removeMessages(14);
                    myHandler.sendEmptyMessage(14);
                } else {
                    // Resets the shared offset and counter so the next run starts from byte 0.
                    mcuLenStart=0;
                    count=0;
                    //    // 进入bootloader失败
                     myHandler.removeMessages(13);
                     myHandler.sendEmptyMessage(13);
                     return;
                }
                if (buffer == null) {
                    mcuLenStart=0;
                    count=0;
                    Log.e(TAG, "Failed to read the file.");
                    return;
                }

                while (isContinue) {
                    incrementCount();

                    // The header is computed before the offset is advanced below, so each packet
                    // carries the offset of its own first byte.
                    String startL = startLenHex8bit(mcuSingle, mcuLenStart);
                    int endLen;
                    // With 300 bytes and a 256-byte packet size, the first pass sends 256 bytes
                    // and the second sends the remaining 44, with isContinue false.
                    if ((dataLen - mcuLenStart) > mOnceByteSize) {
                        endLen = mOnceByteSize;
                        isContinue = true;
                    } else {
                        endLen = (dataLen - mcuLenStart);
                        isContinue = false;
                    }

                    String lengthHex = ByteUtils.littleEnd4(String.format("%08x", endLen));
                    byte[] byteHeigth = new byte[endLen];
                    System.arraycopy(buffer, mcuLenStart, byteHeigth, 0, endLen);
                    StringBuilder sbResult = StringHelpers.newBuilder("000000000000", startL, lengthHex);
                    String resultDate = sbResult.append(ByteUtil.bytes2HexString(byteHeigth)).toString();
                    log("count : " + count + "     length  : " + dataLen + "     mcuLenStart : " + mcuLenStart + "   endLen:  " + endLen);
                    // The offset is not advanced after the last packet, so the reset after the
                    // final acknowledgement starts from a consistent state.
                    if (isContinue) {
                        incrementStartLen(mOnceByteSize);

                    }

                    // Progress counts bytes up to the end of the packet about to be sent, before
                    // it is acknowledged. In the 300-byte example it is 256*100/300 = 85 on the
                    // first pass and stays 85 on the last, so message 12 never reports 100.
                    int mPro = mcuLenStart * 100 / dataLen;
                    if (mPro != mProgress) {
                        mProgress = mPro;
                        // Removing a pending progress message first keeps only the newest
                        // percentage queued when the main thread falls behind.
                        myHandler.removeMessages(12);
                        Message msg = myHandler.obtainMessage(12);
                        msg.arg1 = mProgress;
                        myHandler.sendMessage(msg);
                    }
                    // An empty reply to a packet counts as not acknowledged. Each packet is sent
                    // again once before the upgrade is treated as failed.
                    if (!TextUtils.isEmpty(ProtocolReaderManager.getInstance().getCmdResultDataUpgrades("06", resultDate, CommandProt.UPGRADES_MCU))) {
                        log("  isContinue  : " + isContinue);
                        if (!isContinue) {
                            mcuLenStart=0;
                            count=0;
                            // 升级成功回调
                            myHandler.removeMessages(10);
                            myHandler.sendEmptyMessage(10);
                            // Only the device MCU target sends "0A" after the last packet has been
                            // acknowledged, and its reply is ignored.
                            if (type == TYPE_CMD_DEVICE_MCU) {
                                ProtocolReaderManager.getInstance().getCmdResultDataUpgrades("0A", "", CommandProt.UPGRADES_MCU);
                            }
                        }
                    } else {
                        String res = ProtocolReaderManager.getInstance().getCmdResultDataUpgrades("06", resultDate, CommandProt.UPGRADES_MCU);
                        if (!TextUtils.isEmpty(res)) {
                            log("  res  : " + res);
                            if (!isContinue) {
                                mcuLenStart=0;
                                count=0;
                                // 升级成功回调
                                myHandler.removeMessages(10);
                                myHandler.sendEmptyMessage(10);
                                if (type == TYPE_CMD_DEVICE_MCU) {
                                    ProtocolReaderManager.getInstance().getCmdResultDataUpgrades("0A", "", CommandProt.UPGRADES_MCU);
                                }
                            }
                        } else {
                            log("  res  : " + res);
                            // A second empty reply resets the offset and counter, reports failure
                            // code 11 and ends the loop without sending further packets.
                            mcuLenStart=0;
                            count=0;
                            // 升级失败回调
                            myHandler.removeMessages(11);
                            myHandler.sendEmptyMessage(11);
                            isContinue = false;
                        }
                    }
                }
            }
        }).start();
    }
}
