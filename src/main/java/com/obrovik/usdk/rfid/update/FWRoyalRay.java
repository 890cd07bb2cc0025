/*
 * Drives firmware updates of an RFID reader over a serial port through ReaderHelp. Each update
 * runs on a background thread, and progress and results go to a FWUpdateCallback on the main
 * looper. The isUpdateReader flag marks an update in progress; a second request while it is set is
 * only logged. updateEx10ChipFirmwareByByte powers the pogo pin, connects its own ReaderHelp and
 * pushes a chip image. updateReaderFirmwareByByte passes the port, file name and bytes to the
 * shared reader and switches power when it calls PowerControll. Worker callbacks post handler
 * messages 10 to 14; release disconnects, powers both pins off and drops the singleton.
 */
package com.obrovik.usdk.rfid.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.obvovan.ptouch.sdk.printdemo.SharedHelpers;
import com.rfid.transpacket.ReaderHelp;
import com.rfid.transpacket.UpdateCallback;
import com.obrovik.usdk.listener.FWUpdateCallback;
import com.obrovik.usdk.listener.InitListener;
import com.obrovik.usdk.rfid.FirmwareManager;
import com.obrovik.usdk.util.DeviceManagerCustom;
import com.obrovik.usdk.util.LogUtils;
import com.obrovik.usdk.util.OtgUtils;

public class FWRoyalRay {
    private final String TAG = "FWRoyalRay";
    /**
     * Serial device path and baud rate used by both update flows.
     */
    private String mComPort = "/dev/ttyHSL0";
    private int mBaudRate = 115200;
    private ReaderHelp reader;
    private FWUpdateCallback mFWUpdateCallback;

    private static volatile FWRoyalRay mInstance;

    /**
     * 0 makes PowerControll switch the grip pogo pin; any other value switches the plain pogo pin.
     */
    private int gripState = 1;
    private boolean mIsNewDevice = false;

    /**
     * Maps worker codes back to the client. Message 10 (from result code 0) reports
     * updateResult(0), messages 11, 13 and 14 report their own number, and message 12 carries
     * progress in arg1.
     */
    private Handler myHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10:
                    if (mFWUpdateCallback != null) {
                        mFWUpdateCallback.updateResult(0);
                    }
                    break;
                case 11:
                    if (mFWUpdateCallback != null) {
                        mFWUpdateCallback.updateResult(11);
                    }
                    break;
                case 12:
                    if (mFWUpdateCallback != null) {
                        mFWUpdateCallback.updateProcess(msg.arg1);
                    }
                    break;
                case 13:
                    if (mFWUpdateCallback != null) {
                        mFWUpdateCallback.updateResult(13);
                    }
                    break;
                case 14:
                    if (mFWUpdateCallback != null) {
                        mFWUpdateCallback.updateResult(14);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };


    /**
     * Creates the shared reader used by updateReaderFirmwareByByte and disconnected by release.
     */
    private FWRoyalRay() {
        reader = new ReaderHelp();
    }

    /**
     * Returns the shared instance, building a new one with a fresh reader on first use or after
     * release has cleared it.
     */
    public static FWRoyalRay getInstance() {

        if (mInstance == null) {
            synchronized (FirmwareManager.class) {
                mInstance = new FWRoyalRay();
            }
        }
        return mInstance;
    }


    /**
     * Powers off both pogo pins whichever flow ran, so the next update must power up again.
     */
    public void release() {
        if (reader != null) {
            reader.DisConnect();
        }
        OtgUtils.setPOGOPINEnable(false);
        OtgUtils.setPOGOPINGripEnable(false);
        if (mInstance != null) {
            mInstance = null;
        }
    }


    private String getProjectName() {
        String pn = null;
        try {
            pn = DeviceManagerCustom.getInstance().getProjectName();
            if(pn != null){
                if(pn.equals("SQ610")){
                    mIsNewDevice = true;
                }
            }

        } catch (Throwable t) {

        }
        return pn;
    }


    private void initBTtoMac(Context context, String mac, InitListener listener) {

    }

    /**
     * Progress arrives as text. For example, "42" posts message 12 with arg1 = 42, and unparsable
     * text is dropped. Removing any queued 12 first leaves only the newest progress pending.
     */
    private void noticeProgress(String curPos) {
        try {
            int temp = Integer.parseInt(curPos);
            myHandler.removeMessages(12);
            Message msg = myHandler.obtainMessage(12);
            msg.arg1 = temp;
            myHandler.sendMessage(msg);
        } catch (Exception e) {

        }
    }

    /**
     * Busy flag shared by both flows. It is set on the calling thread and cleared by the worker
     * thread or its result callback when a run ends.
     */
    private boolean isUpdateReader = false;

    /**
     * Returns at once; the outcome reaches updatecb only through myHandler.
     */
    public void updateEx10ChipFirmwareByByte(final FWUpdateCallback updatecb,final byte[] szbuff) {
        if (!isUpdateReader) {
            isUpdateReader = true;
            this.mFWUpdateCallback = updatecb;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // A separate ReaderHelp, not the shared reader, so release does not
                        // disconnect this connection.
                        ReaderHelp help=new ReaderHelp();
                        OtgUtils.setPOGOPINEnable(true);
                        // Waits 1.5 seconds after powering the pogo pin before opening the port.
                        SystemClock.sleep(1500);
                        int result = help.Connect(mComPort,mBaudRate, 1);
                        // A nonzero connect result ends the run with updateResult(11) and clears
                        // the flag, without trying the update.
                        if(result != 0){
                            myHandler.removeMessages(11);
                            myHandler.sendEmptyMessage(11);
                            LogUtils.i(TAG,"UpdateEx10ChipFirmwareByByte()  Connect   result : " + result);
                            isUpdateReader = false;
                            return;
                        }
                        
                        int ret = help.UpdateEx10ChipFirmware(new UpdateCallback() {

                            @Override
                            public void updateBackProcess(String curPos) {
                                noticeProgress(curPos);
                            }

                            @Override
                            public void updateBackResult(int code) {
                                // Result codes 1, 3 and 0 post messages 13, 11 and 10 and clear
                                // the flag. Code 2 posts message 14 but leaves the flag unchanged.
                                if (code == 1) {
                                    myHandler.removeMessages(13);
                                    myHandler.sendEmptyMessage(13);
                                    isUpdateReader = false;
                                }
                                if (code == 2) {
                                    myHandler.removeMessages(14);
                                    myHandler.sendEmptyMessage(14);

                                }
                                if (code == 3) {
                                    myHandler.removeMessages(11);
                                    myHandler.sendEmptyMessage(11);
                                    isUpdateReader = false;
                                }
                                if (code == 0) {
                                    myHandler.removeMessages(10);
                                    myHandler.sendEmptyMessage(10);
                                    isUpdateReader = false;
                                }

                            }
                            @Override
                            public void PowerControll(boolean open) {

                            }
                        }, szbuff);
                        // A nonzero return from the update call is reported as result 11 and
                        // clears the flag.
                        if (ret != 0) {
                            myHandler.removeMessages(11);
                            myHandler.sendEmptyMessage(11);
                            isUpdateReader = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        isUpdateReader = false;
                    }
                }
            }).start();

        } else {
            SharedHelpers.logDebugAppended(new StringBuilder("UpdateReaderFirmware()   "), isUpdateReader, TAG);
        }
    }

    /**
     * Hands the port and baud rate to the shared reader, which asks for power through
     * PowerControll, while the chip flow powers and connects by itself.
     */
    public void updateReaderFirmwareByByte(final FWUpdateCallback updatecb,final String binName,final byte[] fileBuff) {
        LogUtils.i(TAG, "UpdateReaderFirmware: " + isUpdateReader);

        if (!isUpdateReader) {
            isUpdateReader = true;
            this.mFWUpdateCallback = updatecb;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        LogUtils.i(TAG, "UpdateReaderFirmware: " + mComPort + "   " + mBaudRate);
                        int result = reader.UpdateReaderFirmware(mComPort, mBaudRate, new UpdateCallback() {
                            @Override
                            public void updateBackProcess(String curPos) {
                                noticeProgress(curPos);
                            }

                            @Override
                            public void updateBackResult(int code) {
                                LogUtils.i(TAG, "updateBackResult:  " + code);
                                // Same code-to-message mapping and flag handling as in the chip
                                // update.
                                if (code == 1) {
                                    myHandler.removeMessages(13);
                                    myHandler.sendEmptyMessage(13);
                                    isUpdateReader = false;
                                }
                                if (code == 2) {
                                    myHandler.removeMessages(14);
                                    myHandler.sendEmptyMessage(14);
                                }
                                if (code == 3) {
                                    myHandler.removeMessages(11);
                                    myHandler.sendEmptyMessage(11);
                                    isUpdateReader = false;
                                }
                                if (code == 0) {
                                    myHandler.removeMessages(10);
                                    myHandler.sendEmptyMessage(10);
                                    isUpdateReader = false;
                                }
                            }

                            @Override
                            public void PowerControll(boolean open) {
                                LogUtils.v(TAG, "PowerControll() " + open);
                                if (gripState == 0) {
                                    OtgUtils.setPOGOPINGripEnable(open);
                                } else {
                                    OtgUtils.setPOGOPINEnable(open);
                                }
                            }
                        }, binName,fileBuff, 1);
                        // A nonzero return is logged and reported as result 11, and it clears the
                        // busy flag so a new update can start.
                        if (result != 0) {
                            LogUtils.e(TAG, "UpdateReaderFirmware() result : " + result);
                            myHandler.removeMessages(11);
                            myHandler.sendEmptyMessage(11);
                            isUpdateReader = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        isUpdateReader = false;
                    }
                }
            }).start();

        } else {
            SharedHelpers.logDebugAppended(new StringBuilder("UpdateReaderFirmware()      "), isUpdateReader, TAG);
        }
    }
}
