/*
 * Wraps the RfidReaderMange singleton for an RFID grip module. monitorRFDT50Status stores the
 * context and the status callback, then initializes the reader and starts its module-info monitor.
 * The monitor's status and battery callbacks become Handler messages, which are handled on the
 * main looper. There the last battery level and charge state are kept, so the client callback
 * fires only on a change, and modelStatus is recorded. Enable, disable, reboot, model and version
 * calls act only while the reader reference is set, so monitorRFDT50Status must run first;
 * closeModelStatus clears that reference. moduleState53R separately listens for module UEvents.
 */
package com.obrovik.usdk.rfid;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.obrovik.rfid.RfidModuleVersionInfoCallBack;
import com.obrovik.rfid.RfidReaderMange;
import com.obrovik.rfid.RfidReaderMangeModuleInfoCallBack;
import com.obrovik.uevent.observer.UEventListener;
import com.obrovik.uevent.observer.UEventManager;
import com.obrovik.usdk.grip.RFID53RStatusCallBack;
import com.obrovik.usdk.grip.RFID53RVersionInfoCallBack;
import com.obrovik.usdk.listener.GripStateListener;
import com.obrovik.usdk.util.LogUtils;

import java.util.Map;

public class RFIDGripManager {

    private static String TAG = RFIDGripManager.class.getSimpleName();


    private static volatile RFIDGripManager mInstance;
    private RfidReaderMange rfidReaderMange;
    private RFID53RStatusCallBack mRFID53RStatusCallBack;
    private RFID53RVersionInfoCallBack mRFID53RVersionInfoCallBack;
    /**
     * Static and set only by the first monitorRFDT50Status call; later calls keep the earlier
     * context.
     */
    private static Context mContext;
    private int initSleepMS = 1500;

    private static final int BATTERY_INFO = 1;
    private static final int BASE_STATUS = 2;
    /**
     * Last module state seen from UEventManager; it starts at -1, so the first event is forwarded
     * unless it is itself -1.
     */
    private int state = -1;
    private final int STOP_FINISH = 3;
    /**
     * Last status from BASE_STATUS messages: 0, 1, 2 or STOP_FINISH (3). It is public, so callers
     * can poll it instead of waiting for the callback.
     */
    public int modelStatus = 1;
    /**
     * Level and charge status last passed to onReadBatteryInfo; -1 means nothing has been reported
     * yet, so the next real reading counts as a change.
     */
    private int mlevel = -1;
    private int mBatteryChangeState = -1;
    /**
     * Bound to the main looper, so client callbacks run on the UI thread and the cached battery
     * and status fields are only touched from that thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case BATTERY_INFO:
                    Bundle bundle = msg.getData();
                    int level = bundle.getInt("level");
                    int status = bundle.getInt("status");
                    // A reading is forwarded when either level or status differs from the cached
                    // pair. For example, after 80/1, another 80/1 is dropped, while 80/0 or 79/1
                    // is sent. The boolean passed is status == 0.
                    if (mlevel != level) {
                        mlevel = level;
                        mBatteryChangeState = status;
                        if (mRFID53RStatusCallBack != null) {
                            mRFID53RStatusCallBack.onReadBatteryInfo(level, status == 0);
                        }
                    } else {
                        if (mBatteryChangeState != status) {
                            mlevel = level;
                            mBatteryChangeState = status;
                            if (mRFID53RStatusCallBack != null) {
                                mRFID53RStatusCallBack.onReadBatteryInfo(level, status == 0);
                            }
                        }
                    }
                    break;
                case BASE_STATUS:
                    String statusText = (String) msg.obj;
                    // Any other status string leaves modelStatus unchanged and notifies nobody.
                    switch (statusText) {
                        case "1":
                            modelStatus = 1;
                            if (mRFID53RStatusCallBack != null) {
                                mRFID53RStatusCallBack.onModuleStatus(modelStatus);
                            }
                            break;
                        case "0":
                            modelStatus = 0;
                            if (mRFID53RStatusCallBack != null) {
                                mRFID53RStatusCallBack.onModuleStatus(modelStatus);
                            }
                            break;
                        case "2":
                            modelStatus = 2;
                            // Status 2 resets the cached battery pair, so the first reading after
                            // it is reported even if it matches the old one.
                            clearState();
                            if (mRFID53RStatusCallBack != null) {
                                mRFID53RStatusCallBack.onModuleStatus(modelStatus);
                            }
                            break;
                        case "3":
                            modelStatus = STOP_FINISH;
                            if (mRFID53RStatusCallBack != null) {
                                mRFID53RStatusCallBack.onModuleStatus(modelStatus);
                            }
                            break;
                    }
                    break;
            }
        }
    };

    private void clearState() {
        mlevel = -1;
        mBatteryChangeState = -1;
    }


    /**
     * Double-checked locking; the volatile field makes other threads see a fully constructed
     * instance.
     */
    public static RFIDGripManager getInstance() {
        if (mInstance == null) {
            synchronized (RFIDGripManager.class) {
                if (mInstance == null) {
                    mInstance = new RFIDGripManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Reuses an existing reader reference. initialize needs mContext, which is why this runs only
     * from monitorRFDT50Status.
     */
    private void initModelStatus() {
        if (rfidReaderMange == null) {
            rfidReaderMange = RfidReaderMange.getInstance();
        }
        rfidReaderMange.initialize(mContext);
        try {
            rfidReaderMange.startMonitorModuleInfo(new RfidReaderMangeModuleInfoCallBack() {
                @Override
                public void onModuleStatus(String status) {
                    // Reader callbacks post to mHandler rather than touching the cached fields or
                    // the client callback on the reader's own thread.
                    Message msg = mHandler.obtainMessage();
                    msg.what = BASE_STATUS;
                    msg.obj = status;
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onReadBatteryInfo(Map<String, Object> map) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = BATTERY_INFO;
                    Bundle bundle = new Bundle();
                    // The casts unbox Integer values; a missing key or a value of another type
                    // throws inside this callback.
                    bundle.putInt("level", (int) map.get("BatteryLevel"));
                    bundle.putInt("status", (int) map.get("BatteryStatus"));
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                }
            });
            if (rfidReaderMange != null) {
                // Turns reader logging off each time monitoring starts, overriding an earlier
                // setEnableLog(true).
                rfidReaderMange.setEnableLog(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After this, enable, disable, reboot and version calls do nothing, and getRfidModel returns
     * an empty string until monitoring is started again.
     */
    public void closeModelStatus() {
        if (rfidReaderMange != null) {
            rfidReaderMange.release();
            rfidReaderMange = null;
        }
    }

    public void disableRFIDModule() {
        if (rfidReaderMange != null) {
            rfidReaderMange.disableRFIDModule();
        }
    }

    public void enableRFIDModule() {
        if (rfidReaderMange != null) {
            rfidReaderMange.enableRFIDModule();
        }
    }

    /**
     * The anonymous callback reads the field when the reply arrives, so a second call redirects
     * the reply to an earlier pending request. Without a reader, no callback is ever made.
     */
    public void getModuleVersion(RFID53RVersionInfoCallBack mVersionCallBack) {
        this.mRFID53RVersionInfoCallBack = mVersionCallBack;
        if (rfidReaderMange != null) {
            rfidReaderMange.getModuleVersion(new RfidModuleVersionInfoCallBack() {
                @Override
                public void onVersionInfo(String s) {
                    if (mRFID53RVersionInfoCallBack != null) {
                        mRFID53RVersionInfoCallBack.onVersionInfo(s);
                    }
                }
            });
        }
    }

    public String getRfidModel() {
        if (rfidReaderMange != null) {
            return rfidReaderMange.getRfidModel();
        } else {
            return "";
        }
    }

    /**
     * Each call creates a new UEventManager and listener. They all share the state field, so a
     * value is forwarded only when it differs from the last one seen by any of them.
     */
    public void moduleState53R(GripStateListener listener) {

        UEventManager manager = new UEventManager();
        manager.addModuleListener(new UEventListener() {
            @Override
            public void listener(int state1) {
                LogUtils.v(TAG, "moduleState ==>  " + state + "  " + state1);
                if (state != state1) {
                    state = state1;
                    if (listener != null) {
                        listener.listener(state);
                    }
                }
            }
        });
    }

    /**
     * Each call re-initializes the reader and replaces the status callback.
     */
    public void monitorRFDT50Status(Context context, RFID53RStatusCallBack mRFID53RStatusCallBack) {
        Log.v("USDKManager", "monitorRFDT50Status()");
        if (mContext == null) {
            RFIDGripManager.mContext = context;
        }
        this.mRFID53RStatusCallBack = mRFID53RStatusCallBack;
        initModelStatus();
    }


    public void rebootModule() {
        if (rfidReaderMange != null) {
            rfidReaderMange.rebootModule();
        }
    }

    /**
     * Goes straight to the reader singleton, so it works before monitoring starts and after
     * closeModelStatus.
     */
    public void setEnableLog(boolean isDebug) {
        RfidReaderMange mgr = RfidReaderMange.getInstance();
        mgr.setEnableLog(isDebug);
    }
}
