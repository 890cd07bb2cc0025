/*
 * Adapts the RFIDFactory interface onto two shared singletons: TransManager owns the physical link
 * and ProtocolReaderManager performs reader operations. Most operations first call isReaderInit,
 * which asks TransManager whether the link is up; when it is not, they skip the reader call and
 * return a fallback such as -1, null, false or a fixed string. Connect outcomes arrive on
 * transport callbacks, become Messages on a main-looper Handler, and reach the InitListener stored
 * by connectBLE as onStatus(true) or onStatus(false). After a successful connect, a background
 * thread waits half a second and then asks the reader for its firmware version and
 * shared-preference parameters. The IRfidCallback is kept in a static field, so every instance
 * shares the same registered callback.
 */
package com.obrovik.usdk.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.obrovik.usdk.bean.AuthRes;
import com.obrovik.usdk.bean.CustomRegionBean;
import com.obrovik.usdk.bean.ParterInfo;
import com.obrovik.usdk.bean.RfidParameter;
import com.obrovik.usdk.bean.Tag6B;
import com.obrovik.usdk.bean.Tag6C;
import com.obrovik.usdk.bean.TagResult;
import com.obrovik.usdk.bean.WorkRegion;
import com.obrovik.usdk.bean.enums.InventorySceneMode;
import com.obrovik.usdk.bean.enums.QueryMemBank;
import com.obrovik.usdk.io.bean.ExVersionInfo;
import com.obrovik.usdk.io.bean.PrinterDevices;
import com.obrovik.usdk.io.listener.CallbackListener;
import com.obrovik.usdk.io.rfid.ProtocolReaderManager;
import com.obrovik.usdk.io.trans.TransManager;
import com.obrovik.usdk.io.utils.ConnMethod;
import com.obrovik.usdk.listener.DataCallback;
import com.obrovik.usdk.listener.InitListener;
import com.obrovik.usdk.rfid.aidl.IRfidCallback;
import com.obrovik.usdk.rfid.aidl.RfidDate;
import com.obrovik.usdk.rfid.util.DataTransform;
import com.obrovik.usdk.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance holds only its context, handler and status listener. The transport and protocol
 * state live in the TransManager and ProtocolReaderManager singletons, so two instances of this
 * class drive the same reader and see the same connection state.
 */
public class RFIDUProtocolImpl implements RFIDFactory {
    private static final String TAG = "UProtImpl";
    /**
     * Gates only the private log helper. The LogUtils calls made directly inside the connect
     * methods ignore this flag and always log.
     */
    private boolean isDebug = true;
    private Context mContext;
    TransManager transManager = null;
    private InitListener mStatusListener;
    /**
     * The Handler's only message code. arg1 carries the outcome: 0 for a successful connect and -1
     * for a failure.
     */
    private final int MSG_INIT_STATUS = 0;
    private Handler mHandler;
    /**
     * Nothing here changes this flag from its initial true, so supportSettingInvParamter answers
     * from the current inventory mode alone.
     */
    private boolean isSupportLimit = true;
    /**
     * Static, so the callback is shared across all instances in the process. Registering through
     * one instance replaces the callback that another instance registered.
     */
    private static IRfidCallback mIRfidCallback;

    public RFIDUProtocolImpl(Context mContext) {
        // The Handler is bound to the main looper, so onStatus runs on the main thread even when
        // the transport reports success or failure from its own thread.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Messages arriving while no listener is stored are dropped without effect. Only
                // arg1 is read; the MAC address or text placed in msg.obj is never used.
                if (msg.what == MSG_INIT_STATUS && mStatusListener != null) {
                    int code = msg.arg1;
                    // Maps the transport code to a boolean: arg1 0 becomes onStatus(true), and the
                    // -1 sent by onFailure becomes onStatus(false).
                    mStatusListener.onStatus(code == 0);
                }
            }
        };

        // The Handler exists before anything else is set up, so connect callbacks can always post
        // to it. The same context is then handed to ProtocolReaderManager through initContext.
        this.mContext = mContext;
        transManager = TransManager.getInstance();
        ProtocolReaderManager.getInstance().initContext(mContext);
    }

    /**
     * Every verbose log in this class that goes through here is tagged with TAG and suppressed
     * when isDebug is false.
     */
    private void log(String msg) {
        if (isDebug) {
            LogUtils.v(TAG, msg);
        }
    }

    @Override
    public boolean isLive() {
        // Fixed answer that does not depend on the link or the reader.
        return true;
    }

    @Override
    public boolean isProt() {
        // Fixed answer marking this implementation as the protocol-based one.
        return true;
    }

    @Override
    public void registerCallback(IRfidCallback callback, int tryCnt) {
        // A null callback is ignored, and whatever callback was stored earlier stays registered.
        // tryCnt is not used on this path.
        if (callback != null) {
            mIRfidCallback = callback;
            // The same object is kept in the static field and registered with the manager, so a
            // later unregisterCallback can match it by reference.
            ProtocolReaderManager.getInstance().registerCallback(mIRfidCallback);
        }
    }

    @Override
    public void unregisterCallback(IRfidCallback callback, int tryCnt) {
        try {
            // Matching is by reference, so passing a different callback object leaves the current
            // registration in place. The static field is cleared before the manager is called.
            if (callback != null && mIRfidCallback == callback) {
                mIRfidCallback = null;
                ProtocolReaderManager.getInstance().unregisterCallback(callback, tryCnt);
            }
        } catch (Exception e) {
            // Any exception from the manager is printed and swallowed. By that point the static
            // field is already null, so the local registration is gone even when the manager call
            // fails.
            e.printStackTrace();
        }
    }

    @Override
    public boolean connectSerialPort() {
        LogUtils.v(TAG, "connectSerialPort()     ");
        PrinterDevices printerDevices = new PrinterDevices.Build()
                .setConnMethod(ConnMethod.SERIALPORT)
                .setSerialPort("/dev/ttyHS2")
                .setBaudrate(115200)
                .setAutoConnect(true)
                .setCallbackListener(new CallbackListener() {
                    @Override
                    public void onConnecting() {
                    }

                    @Override
                    public void onDisconnect() {
                    }

                    @Override
                    public void onSuccess(PrinterDevices printerDevices) {
                        if (mHandler != null) {
                            Message msg = mHandler.obtainMessage(MSG_INIT_STATUS);
                            msg.arg1 = 0;
                            msg.obj = printerDevices.getMacAddress();
                            mHandler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onFailure() {
                        // Posts status -1, which becomes onStatus(false) for the listener stored
                        // by connectBLE.
                        if (mHandler != null) {
                            Message msg = mHandler.obtainMessage(MSG_INIT_STATUS);
                            msg.arg1 = -1;
                            msg.obj = "ble disconnnect";
                            mHandler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onReceive(byte[] bytes) {
                        LogUtils.v(TAG, " onReceive() XXXXXXXXXXXXXXXXXXXX    ");
                    }
                })
                .build();

        LogUtils.v(TAG, "transManager.connect()     ");
        // Blocks until TransManager reports whether the serial link opened. The boolean is used
        // both to start the firmware fetch and as this method's result.
        boolean isConn = transManager.connect(printerDevices);

        // The firmware fetch runs only when connect returned true. Here it is driven by the return
        // value, whereas the BLE path starts it from onSuccess.
        if (isConn) {
            toGetFW();
        }
        return isConn;
    }

    @Override
    public void connectBLE(Context context, String mac, InitListener listener) {
        // Saved before the connect begins so that callbacks arriving later find it. The serial
        // path reuses this field, so it also receives the serial connect outcome.
        mStatusListener = listener;
        PrinterDevices printerDevices = new PrinterDevices.Build()
                .setContext(context)
                .setConnMethod(ConnMethod.BLE_BLUETOOTH)
                .setMacAddress(mac)
                .setAutoConnect(true)
                .setCallbackListener(new CallbackListener() {
                    @Override
                    public void onConnecting() {
                    }

                    @Override
                    public void onDisconnect() {
                    }

                    @Override
                    public void onSuccess(PrinterDevices printerDevices) {
                        if (mHandler != null) {
                            // A null device in onSuccess produces no status message and no
                            // firmware fetch. In that case the listener gets no callback at all.
                            if (printerDevices != null) {
                                Message msg = mHandler.obtainMessage(MSG_INIT_STATUS);
                                msg.arg1 = 0;
                                msg.obj = printerDevices.getMacAddress();
                                mHandler.sendMessage(msg);
                            }
                        }
                        // The firmware fetch is started after the success message has been posted,
                        // so onStatus(true) can run before or during the delayed firmware query.
                        if (printerDevices != null) {
                            toGetFW();
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (mHandler != null) {
                            Message msg = mHandler.obtainMessage(MSG_INIT_STATUS);
                            msg.arg1 = -1;
                            msg.obj = "ble disconnnect";
                            mHandler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onReceive(byte[] bytes) {
                        LogUtils.v(TAG, " onReceive() -");
                    }
                })
                .build();

        // Starts the BLE connect and returns at once without a result. The outcome is only
        // reported through the CallbackListener above and then through mStatusListener.
        transManager.connectThread(printerDevices);
    }

    /**
     * Queries firmware and parameters on a new thread so that neither the connect caller nor the
     * transport callback thread is blocked.
     */
    private void toGetFW() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Waits 500 ms after the connect before sending the first query. The firmware
                // version is requested before setSharePreParameter, and the returned version
                // string is discarded.
                SystemClock.sleep(500);
                ProtocolReaderManager.getInstance().getFirmwareVersion();
                ProtocolReaderManager.getInstance().setSharePreParameter();
            }
        }).start();
    }

    @Override
    public boolean isConnected() {
        // Reports the same TransManager state that isReaderInit uses, but without logging.
        return TransManager.getInstance().isConnect();
    }

    @Override
    public boolean disConnect() {
        log("disConnect() ");
        // Closes the shared TransManager link. Because the transport is a singleton, this
        // disconnects every instance of this class.
        TransManager.getInstance().close();
        return false;
    }

    @Override
    public boolean isReaderInit() {
        // This is the guard behind nearly every reader call below. It logs on every call, so each
        // guarded operation also produces a log line while isDebug is true.
        boolean reflag = TransManager.getInstance().isConnect();
        log("isReaderInit() isBleConnect : " + reflag);
        return reflag;
    }

    @Override
    public ParterInfo getParterInfo() {
        ParterInfo pInfo = null;
        // Returns null while the link is down, and otherwise returns the manager's ParterInfo as
        // is.
        if (isReaderInit()) {
            pInfo = ProtocolReaderManager.getInstance().getParterInfo();
        }
        return pInfo;
    }

    @Override
    public int scanRfid() {
        // Shows the pattern most int operations below follow: -1 while the link is down, and
        // otherwise the manager's return code passed through unchanged. A manager that also
        // returns -1 cannot be told apart from a disconnected link.
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().scanRfid();
        }
        return ret;
    }

    @Override
    public int setRange(int range) {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().setRange(range);
        }
        return ret;
    }

    @Override
    public RfidDate getFrequencyRegion() {
        // Returns null while disconnected. Callers must null-check before reading the region.
        RfidDate re = null;
        if (isReaderInit()) {
            re = ProtocolReaderManager.getInstance().getFrequencyRegion();
        }
        return re;
    }

    @Override
    public int setFrequencyRegion(int startFre, int endFre, int space) {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().setFrequencyRegion(startFre, endFre, space);
        }
        return ret;
    }

    @Override
    public int getRange() {
        int range = -1;
        if (isReaderInit()) {
            range = ProtocolReaderManager.getInstance().getRange();
        }
        return range;
    }

    @Override
    public String getReaderTemperature() {
        // Returns null while disconnected, and otherwise the manager's temperature string.
        String dataTemperature = null;
        if (isReaderInit()) {
            dataTemperature = ProtocolReaderManager.getInstance().getReaderTemperature();
        }
        return dataTemperature;
    }

    @Override
    public int GetReaderType() {
        int err = -1;
        if (isReaderInit()) {
            err = ProtocolReaderManager.getInstance().GetReaderType();
        }
        return err;
    }

    @Override
    public int getModuleType() {
        int err = -1;
        if (isReaderInit()) {
            err = ProtocolReaderManager.getInstance().getModuleType();
        }
        return err;
    }

    @Override
    public int sendCommand(byte[] bytesCmd) {
        int type = -1;
        if (isReaderInit()) {
            type = 0;
        }
        return type;
    }

    @Override
    public String getFirmwareVersion() {
        // Returns an empty string while disconnected. This differs from the null that the other
        // string getters in this class return.
        String type = "";
        if (isReaderInit()) {
            log("getFirmwareVersion");
            type = ProtocolReaderManager.getInstance().getFirmwareVersion();
        }
        return type;
    }

    @Override
    public int setBaudRate(int baud) {
        int ret = -1;
        if (isReaderInit()) {
        }
        return ret;
    }

    @Override
    public int enableRF(boolean mState) {
        int ret = -1;
        if (isReaderInit()) {
        }
        return ret;
    }

    @Override
    public TagResult readTag(String pwd, int memBank, int address, int len, String accessEPC) {
        // Returns null while disconnected. The password, bank, address, length and access EPC are
        // forwarded without checks.
        TagResult tag = null;
        if (isReaderInit()) {
            tag = ProtocolReaderManager.getInstance().readTag(pwd, memBank, address, len, accessEPC);
        }
        return tag;
    }

    @Override
    public TagResult readTagExt(String pwd, int memBank, int address, int len, String accessEPC) {
        TagResult tag = null;
        if (isReaderInit()) {
            tag = ProtocolReaderManager.getInstance().readTagExt(pwd, memBank, address, len, accessEPC);
        }
        return tag;
    }

    @Override
    public int writeTagExt(String pwd, String data, int memBank, int address, String aEPC) {
        int result = -1;
        if (isReaderInit()) {
            result = ProtocolReaderManager.getInstance().writeTagExt(pwd, data, memBank, address, aEPC);
        }
        return result;
    }

    @Override
    public int inventoryOnce(int anttenae, int qValue, int session, int quertTarget, int scanTime, int timeOut) {
        int result = -1;
        if (isReaderInit()) {
            result = ProtocolReaderManager.getInstance().inventoryOnce(anttenae, qValue, session, quertTarget, scanTime, timeOut);
        }
        return result;
    }

    @Override
    public int writeTag(String pwd, String wdata, int membank, int address, String aEPC) {
        int result = -1;
        if (isReaderInit()) {
            result = ProtocolReaderManager.getInstance().writeTag(pwd, wdata, membank, address, aEPC);
        }
        return result;
    }

    @Override
    public int eraseTag(String pwd, String wdata, int membank, int address, int wordCnt) {
        int result = -1;
        if (isReaderInit()) {
            result = ProtocolReaderManager.getInstance().eraseTag(pwd, wdata, membank, address, wordCnt);
        }
        return result;
    }

    @Override
    public int startInventory(int Session) {
        // Logs the requested session even when the link is down.
        log("startInventory()    Session:" + Session);
        int err = -1;
        if (isReaderInit()) {
            // The session is applied first and inventory starts only if setSession returns 0. For
            // example, if setSession returns 1, startInventory is never called and the method
            // returns -1. The session set here is what getInventoryWithSession later reads.
            if (ProtocolReaderManager.getInstance().setSession(Session) == 0) {
                err = ProtocolReaderManager.getInstance().startInventory();
            } else {
                // This branch is reached only while connected, so a -1 returned from here means
                // that the session was refused.
                log("startInventory()    paramter   ");
            }
        }
        return err;
    }

    @Override
    public int stopInventory() {
        log("stopInventory() ");
        int err = -1;
        if (isReaderInit()) {
            // Stops inventory through the manager only while connected. While disconnected it
            // returns -1 without sending anything.
            err = ProtocolReaderManager.getInstance().stopInventory();
        }
        return err;
    }

    @Override
    public int killTag(String EPC, String killPwd) {
        int err = -1;
        if (isReaderInit()) {
            err = ProtocolReaderManager.getInstance().killTag(EPC, killPwd);
        }
        return err;
    }

    @Override
    public int setPowerBoost(int open) {
        // Unlike most setters, this one has no isReaderInit guard. The manager is called even
        // while disconnected, and its code is returned as is.
        int err = ProtocolReaderManager.getInstance().setPowerBoost(open);
        return err;
    }

    @Override
    public int getPowerBoost() {
        // Also unguarded; the read goes to the manager whatever the link state.
        int err = ProtocolReaderManager.getInstance().getPowerBoost();
        return err;
    }

    @Override
    public int lockTag(String aEPC, String pwd, int lockObj, int lockType) {
        int err = -1;
        if (isReaderInit()) {
            err = ProtocolReaderManager.getInstance().lockTag(aEPC, pwd, lockObj, lockType);
        }
        return err;
    }

    @Override
    public int lockbyTID(String TID, int lockObj, int lockType, String password) {
        int err = -1;
        if (isReaderInit()) {
            err = ProtocolReaderManager.getInstance().lockbyTID(TID, lockObj, lockType, password);
        }
        return err;
    }

    @Override
    public int setExtProfile(int profile) {
        // setExtProfile and getExtProfile skip the connection guard, while setProfile and
        // getProfile below use it.
        int err = ProtocolReaderManager.getInstance().setExtProfile(profile);
        return err;
    }

    @Override
    public int getExtProfile() {
        int err = ProtocolReaderManager.getInstance().getExtProfile();
        return err;
    }

    @Override
    public boolean getDYNProfEspecEnable() {
        // Returns false while disconnected, which a caller cannot tell apart from the feature
        // being reported as off.
        boolean err = false;
        if (isReaderInit()) {
            err = ProtocolReaderManager.getInstance().getDYNProfEspecEnable();
        }
        return err;
    }

    @Override
    public int setDYNProfEspecEnable(boolean isOpen) {
        int err = -1;
        if (isReaderInit()) {
            err = ProtocolReaderManager.getInstance().setDYNProfEspecEnable(isOpen);
        }
        return err;
    }

    @Override
    public int getDYNProfEspecVaule() {
        int err = -1;
        if (isReaderInit()) {
            err = ProtocolReaderManager.getInstance().getDYNProfEspecVaule();
        }
        return err;
    }

    @Override
    public int setDYNProfEspecVaule(int vaule) {
        int err = -1;
        if (isReaderInit()) {
            err = ProtocolReaderManager.getInstance().setDYNProfEspecVaule(vaule);
        }
        return err;
    }

    @Override
    public int setOutputPower(int power) {
        int err = -1;
        if (isReaderInit()) {
            err = ProtocolReaderManager.getInstance().setOutputPower(power);
        }
        return err;
    }

    @Override
    public int getOutputPower() {
        int err = -1;
        if (isReaderInit()) {
            err = ProtocolReaderManager.getInstance().getOutputPower();
        }
        return err;
    }

    @Override
    public int getSupportMaxOutputPower() {
        // Unguarded, so the value comes from the manager even while the link is down.
        int err = ProtocolReaderManager.getInstance().getSupportMaxOutputPower();
        return err;
    }

    @Override
    public boolean supportSettingInvParamter() {
        // With isSupportLimit true, the answer is true only when the manager's current mode is
        // CUSTOM_MODE. In any other scene mode it returns false.
        boolean isSupports = true;
        if (isSupportLimit) {
            if (ProtocolReaderManager.getInstance().getCurrentInvMode() == InventorySceneMode.CUSTOM_MODE) {
                isSupports = true;
            } else {
                isSupports = false;
            }
        }
        return isSupports;
    }

    @Override
    public boolean isSupportInventoryRssiLimit() {
        // Fixed answer; the getter and setter below do the actual work.
        return true;
    }

    @Override
    public int getInventoryRssiLimit() {
        // The getter is unguarded while the matching setter checks the link first.
        int err = ProtocolReaderManager.getInstance().getInventoryRssiLimit();
        return err;
    }

    @Override
    public int setInventoryRssiLimit(int limit) {
        int err = -1;
        if (isReaderInit()) {
            err = ProtocolReaderManager.getInstance().setInventoryRssiLimit(limit);
        }
        return err;
    }

    @Override
    public RfidParameter getInventoryParameter() {
        // Returns null while disconnected, and otherwise the manager's parameter object.
        RfidParameter err = null;
        if (isReaderInit()) {
            err = ProtocolReaderManager.getInstance().getInventoryParameter();
        }
        return err;
    }

    @Override
    public int setInventoryParameter(RfidParameter rfidParameter) {
        int err = -1;
        if (isReaderInit()) {
            err = ProtocolReaderManager.getInstance().setInventoryParameter(rfidParameter);
        }
        return err;
    }

    @Override
    public int getCheckAnt(byte[] ss) {
        int err = -1;
        if (isReaderInit()) {
            err = ProtocolReaderManager.getInstance().getCheckAnt(ss);
        }
        return err;
    }

    @Override
    public int setCheckAnt(int ss) {
        int err = -1;
        if (isReaderInit()) {
            err = ProtocolReaderManager.getInstance().setCheckAnt(ss);
        }
        return err;
    }

    @Override
    public int measureReturnLoss(byte[] ss) {
        int err = -1;
        if (isReaderInit()) {
            err = ProtocolReaderManager.getInstance().measureReturnLoss(ss);
        }
        return err;
    }

    @Override
    public InventorySceneMode getInventoryMode() {
        // Unguarded; the mode comes from the manager even while disconnected.
        InventorySceneMode err = ProtocolReaderManager.getInstance().getInventoryMode();
        return err;
    }

    @Override
    public int setInventorySceneMode(InventorySceneMode mode) {
        int err = -1;
        if (isReaderInit()) {
            // A null mode is rejected while connected with 0xFF & 0xFF, which is 255. While
            // disconnected the result stays -1, so the null check is never reached.
            if (mode == null) {
                err = 0xFF & 0xFF;
            } else {
                // The getter here is getInventoryMode, and the setter it pairs with is the
                // manager's setInventoryMode.
                err = ProtocolReaderManager.getInstance().setInventoryMode(mode);
            }
        }
        return err;
    }

    @Override
    public int setProfile(int profile) {
        int err = -1;
        if (isReaderInit()) {
            err = ProtocolReaderManager.getInstance().setProfile(profile);
        }
        return err;
    }

    @Override
    public int getProfile() {
        int err = -1;
        if (isReaderInit()) {
            err = ProtocolReaderManager.getInstance().getProfile();
        }
        return err;
    }

    @Override
    public int getInventoryWithSession() {
        int err = -1;
        if (isReaderInit()) {
            // Reads the same session that setInventoryWithSession and startInventory write.
            err = ProtocolReaderManager.getInstance().getSession();
        }
        return err;
    }

    @Override
    public int setInventoryWithSession(int session) {
        int err = -1;
        if (isReaderInit()) {
            err = ProtocolReaderManager.getInstance().setSession(session);
        }
        return err;
    }

    @Override
    public int getInventoryWithStartQvalue() {
        int err = -1;
        if (isReaderInit()) {
            err = ProtocolReaderManager.getInstance().getInventoryWithStartQvalue();
        }
        return err;
    }


    /**
     * 设置 开始 Q值
     */
    @Override
    public int setInventoryWithStartQvalue(int qValue) {
        int err = -1;
        if (isReaderInit()) {
            err = ProtocolReaderManager.getInstance().setInventoryWithStartQvalue(qValue);
        }
        return err;
    }

    @Override
    public int setInventoryWithStartQvalue(int qValue, int minValue, int maxValue) {
        int err = -1;
        if (isReaderInit()) {
            err = ProtocolReaderManager.getInstance().setInventoryWithStartQvalue(qValue, minValue, maxValue);
        }
        return err;
    }

    @Override
    public int getInventoryWithMaxQvalue() {
        int err = -1;
        if (isReaderInit()) {
            err = ProtocolReaderManager.getInstance().getInventoryWithMaxQvalue();
        }
        return err;
    }

    @Override
    public int getInventoryWithMinQvalue() {
        int err = -1;
        if (isReaderInit()) {
            err = ProtocolReaderManager.getInstance().getInventoryWithMinQvalue();
        }
        return err;
    }

    @Override
    public int getInventoryWithTarget() {
        int err = -1;
        if (isReaderInit()) {
            err = ProtocolReaderManager.getInstance().getInventoryWithTarget();
        }
        return err;
    }

    @Override
    public int setInventoryWithTarget(int session) {
        int err = -1;
        if (isReaderInit()) {
            err = ProtocolReaderManager.getInstance().setInventoryWithTarget(session);
        }
        return err;
    }

    @Override
    public int setInventoryWithScanTime(int scanTime) {
        int err = -1;
        if (isReaderInit()) {
            err = ProtocolReaderManager.getInstance().setInventoryWithScanTime(scanTime);
        }
        return err;
    }

    @Override
    public int getInventoryWithScanTime() {
        int err = -1;
        if (isReaderInit()) {
            err = ProtocolReaderManager.getInstance().getInventoryWithScanTime();
        }
        return err;
    }

    @Override
    public String getInventoryWithPassword() {
        // While disconnected, returns a fixed eight-character default instead of null.
        String err = "00000000";
        if (isReaderInit()) {
            err = ProtocolReaderManager.getInstance().getInventoryWithPassword();
        }
        return err;
    }

    @Override
    public int setInventoryWithPassword(String pwd) {
        int err = -1;
        if (isReaderInit()) {
            // The password must be exactly eight characters. For example, "1234" is rejected with
            // 255 while connected; null or empty is rejected the same way. A disconnected link
            // returns -1 before this check runs.
            if (TextUtils.isEmpty(pwd) || pwd.length() != 8) {
                err = 0xFF;
            } else {
                err = ProtocolReaderManager.getInstance().setInventoryWithPassword(pwd);
            }
        }
        return err;
    }

    @Override
    public int SetWorkRegion(int region) {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().SetWorkRegion(region);
        }
        return ret;
    }

    @Override
    public int SetWorkRegion(byte region, byte startFreq, byte freqIntervals, byte frequencyQuality) {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().SetWorkRegion(region);
        }
        return ret;
    }

    @Override
    public int SetWorkRegion(String region) {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().SetWorkRegion(region);
        }
        return ret;
    }

    @Override
    public WorkRegion getWorkRegion() {
        WorkRegion ret = null;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().getWorkRegion();
        }
        return ret;
    }

    @Override
    public int setCustomRegion(int countryEnum, int startFreq, int freqIntervals, int quantity, int frequencyQuality) {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().setCustomRegion(countryEnum, startFreq, freqIntervals, quantity, frequencyQuality);
        }
        return ret;
    }

    @Override
    public CustomRegionBean getCustomRegion() {
        CustomRegionBean ret = null;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().getCustomRegion();
        }
        return ret;
    }

    @Override
    public int getLBTforJPVaule() {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().getLBTforJPVaule();
        }
        return ret;
    }

    @Override
    public int setLBTforJPVaule(int vaule) {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().setLBTforJPVaule(vaule);
        }
        return ret;
    }

    @Override
    public int setCfgParameter(int ant, int gpi, String qvalue, int linkpro) {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().setCfgParameter(ant, gpi, qvalue, linkpro);
        }
        return ret;
    }

    @Override
    public int getCfgParameter(int ant, byte[] gpi, int[] qvalue) {
        int ret = 0;
        return ret;
    }

    @Override
    public int moduleReboot() {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().moduleReboot();
        }
        return ret;
    }

    @Override
    public void addDataCallback(DataCallback dataCallback) {

    }

    @Override
    public int inventoryOnceMix(int readType,
                                int antte,
                                int readPower,
                                int writePower,
                                int keyType,
                                byte[] data,
                                int timeOut,
                                String aimPinPsd) {
        int ret = -1;
        // The eight arguments, including the data byte array and the target password, go to the
        // manager in the same order.
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().inventoryOnceMix(readType, antte, readPower, writePower,
                    keyType, data, timeOut, aimPinPsd);
        }
        return ret;
    }

    @Override
    public int inventoryExtMix(int readType, int antte, int watchTime, int session, String hexIns) {

        int ret = -1;
        if (isReaderInit()) {
            DataTransform.hexStringToBytes(hexIns);
            ret = -0x06;
        }
        return ret;
    }

    @Override
    public int setInventoryMatchData(int type, List<String> tid_list) {
        int ret = ProtocolReaderManager.getInstance().setInventoryMatchData(type, tid_list);
        return ret;
    }

    @Override
    public int writeEpc(String oepc, String nepc) {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().writeEpc(oepc, nepc);
        }
        return ret;
    }

    @Override
    public int killTagByTid(String tid, String kilpwd) {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().killTagByTid(tid, kilpwd);
        }
        return ret;
    }

    @Override
    public int writeTagByTid(String rpwd, int memBank, int startaddr, String data, String tid) {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().writeTagByTid(rpwd, memBank, startaddr, data, tid);
        }
        return ret;
    }

    @Override
    public String readDataByTid(String rpwd, int memBank, int startaddr, int len, String tid) {
        String result = null;
        if (isReaderInit()) {
            result = ProtocolReaderManager.getInstance().readDataByTid(rpwd, memBank, startaddr, len, tid);
        }
        return result;
    }

    @Override
    public Tag6C FindEPC(String epc) {
        Tag6C result = null;
        if (isReaderInit()) {
            result = ProtocolReaderManager.getInstance().FindEPC(epc);
        }
        return result;
    }

    @Override
    public Tag6C FindEPC2(String epc) {
        Tag6C result = null;
        if (isReaderInit()) {
            result = ProtocolReaderManager.getInstance().FindEPC2(epc);
        }
        return result;
    }

    @Override
    public Tag6C FindEPC2ByMask(int bank, int startaddr, int len, String data) {
        Tag6C result = null;
        if (isReaderInit()) {
            result = ProtocolReaderManager.getInstance().FindEPC2ByMask(bank, startaddr, len, data);
        }
        return result;
    }

    @Override
    public Tag6C FindEPCByMask(int bank, int startaddr, int len, String data) {
        Tag6C result = null;
        if (isReaderInit()) {
            result = ProtocolReaderManager.getInstance().FindEPCByMask(bank, startaddr, len, data);
        }
        return result;
    }

    @Override
    public Tag6C FindTID(String tid) {
        Tag6C result = null;
        if (isReaderInit()) {
            result = ProtocolReaderManager.getInstance().FindTID(tid);
        }
        return result;
    }

    @Override
    public int iso180006BWriteTag(String data, int memBank, int startaddr, String pwd) {
        int ret = -1;
        if (isReaderInit()) {

        }
        return ret;
    }

    @Override
    public String iso180006BReadTag(String id, int memBank, int startaddr) {
        String ret = "";
        if (isReaderInit()) {

        }
        return ret;
    }

    @Override
    public int iso180006BLockTag(String data, int startaddr) {
        int ret = -1;
        if (isReaderInit()) {

        }
        return ret;
    }

    @Override
    public int iso180006BQueryLockTag(String data, int memBank, int startaddr) {
        int ret = -1;
        if (isReaderInit()) {

        }
        return ret;
    }

    @Override
    public Tag6B iso180006BInventorySingle() {
        return null;
    }

    @Override
    public ArrayList<Tag6B> iso180006BInventory() {
        if (isReaderInit()) {

        }
        return null;
    }

    @Override
    public int addMask(int antId, int bank, int startaddr, String data) {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().addMask(antId, bank, startaddr, data);
        }
        return ret;
    }

    @Override
    public int clearMask() {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().clearMask();
        }
        return ret;
    }

    @Override
    public int protectedMode(String cmd, int mode, String pwd) {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().protectedMode(cmd, mode, pwd);
        }
        return ret;
    }

    @Override
    public TagResult maskReadTag(int flag, int ant, int bank, String pwd, int startaddr, int len, int mcode, String mdata) {
        TagResult ret = null;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().maskReadTag(flag, ant, bank, pwd, startaddr, len, mcode, mdata);
        }
        return ret;
    }

    @Override
    public int maskWriteTag(int ant, String data, int bank, int startaddr, String pwd, int mcode, int mlen, int mstartaddr, String mdata) {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().maskWriteTag(ant, data, bank, startaddr, pwd, mcode, mlen, mstartaddr, mdata);
        }
        return ret;
    }

    @Override
    public int writeTagEpcByTid(String rpwd, String data, String tid) {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().writeTagEpcByTid(rpwd, data, tid);
        }
        return ret;
    }

    @Override
    public int writeEpcString(String oepc, String nepc) {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().writeEpcString(oepc, nepc);
        }
        return ret;
    }

    @Override
    public int writeTagEpc(String rpwd, String data, String epc) {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().writeTagEpc(rpwd, data, epc);
        }
        return ret;
    }

    @Override
    public int setCfgMask(int SessionNo , int memBank, int startAddress, String data) {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().setCfgMask(SessionNo , memBank, startAddress, data);
        }
        return ret;
    }

    @Override
    public int clearCfgMask() {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().clearCfgMask();
        }
        return ret;
    }

    @Override
    public void enableLog(boolean isLog) {
        // Unguarded, and independent of isDebug: it switches the manager's logging, not this
        // class's own log helper.
        ProtocolReaderManager.getInstance().enableLog(isLog);
    }

    @Override
    public void isDuplicateData(boolean isDuplicate) {
        // Also unguarded, so the duplicate setting can be applied before a link exists.
        ProtocolReaderManager.getInstance().isDuplicateData(isDuplicate);
    }

    @Override
    public int setScanInterval(int mininterval) {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().setScanInterval(mininterval);
        }
        return ret;
    }

    @Override
    public int getScanInterval() {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().getScanInterval();
        }
        return ret;
    }

    @Override
    public int stopInventoryLed() {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().stopInventoryLed();
        }
        return ret;
    }

    @Override
    public int startInventoryLed(int inventoryMode, List<String> pins) {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().startInventoryLed(inventoryMode, pins);
        }
        return ret;
    }

    @Override
    public int startInventoryLedMix(int inventoryMode, List<String> pins) {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().startInventoryLedMix(inventoryMode, pins);
        }
        return ret;
    }

    @Override
    public int lightUpLedTag(String rpwd, String epc, int temmode) {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().lightUpLedTag(rpwd, epc, temmode);
        }
        return ret;
    }

    @Override
    public String getDeviceId() {
        // Returns null while disconnected, and otherwise the manager's device ID string.
        String result = null;
        if (isReaderInit()) {
            result = ProtocolReaderManager.getInstance().getDeviceId();
        }
        return result;
    }

    @Override
    public AuthRes authenticate(String info, String rpwd) {

        // Returns null while disconnected, so callers must null-check the AuthRes.
        AuthRes result = null;
        if (isReaderInit()) {
            result = ProtocolReaderManager.getInstance().authenticate(info, rpwd);
        }
        return result;
    }

    @Override
    public int setTagQueting(int enable, int agreement) {
        // setTagQueting and getTagQueting call the manager without checking the link.
        int ret = ProtocolReaderManager.getInstance().setTagQueting(enable, agreement);
        return ret;
    }

    @Override
    public int getTagQueting() {
        int ret = ProtocolReaderManager.getInstance().getTagQueting();
        return ret;
    }

    @Override
    public int startSceneMode(int modeScene) {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().startSceneMode(modeScene);
        }
        return ret;
    }

    @Override
    public int stopSceneMode() {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().stopSceneMode();
        }
        return ret;
    }

    @Override
    public int resetConfigToDefaults() {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().resetConfigToDefaults();
        }
        return ret;
    }

    @Override
    public int setDwellTime(int DwellTime) {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().setDwellTime(DwellTime);
        }
        return ret;
    }

    @Override
    public int getDwellTime() {
        int ret = -1;
        if (isReaderInit()) {
            ret = ProtocolReaderManager.getInstance().getDwellTime();
        }
        return ret;
    }

    @Override
    public int getImpinjScanParam(int flg, int sensi1, int sensi2, int tabu1, int tabu2, int filter) {

        // The four ScanParam and ScanIDParam methods are unguarded and return the manager's code
        // directly.
        int res = ProtocolReaderManager.getInstance().getImpinjScanParam(flg, sensi1, sensi2, tabu1, tabu2, filter);
        return res;
    }

    @Override
    public int setImpinjScanParam(int flg, int sensi1, int sensi2, int tabu1, int tabu2, int filter, int timeout) {
        int res = ProtocolReaderManager.getInstance().setImpinjScanParam(flg, sensi1, sensi2, tabu1, tabu2, filter, timeout);
        return res;
    }

    @Override
    public int getImpinjScanIDParam(int mode1, int mltimeout, String mladdr) {
        int res = ProtocolReaderManager.getInstance().getImpinjScanIDParam(mode1, mltimeout, mladdr);
        return res;
    }

    @Override
    public int setImpinjScanIDParam(int mode, int mlscantime, int anttime, String mlhexaddr) {
        int res = ProtocolReaderManager.getInstance().setImpinjScanIDParam(mode, mlscantime, anttime, mlhexaddr);
        return res;
    }

    @Override
    public int inventorySingle() {
        int res = -1;
        // The guarded single-inventory call, with the usual -1 fallback while disconnected.
        if (isReaderInit()) {
            res = ProtocolReaderManager.getInstance().inventorySingle();
        }
        return res;
    }

    @Override
    public int marginRead(int ant, String sTime,int scanType, int cnt, int estime, String tid, String psd, int mode, int address, int len, String filter) {
        // Unguarded; all eleven arguments are forwarded in order.
        int res = ProtocolReaderManager.getInstance().marginRead(ant, sTime, scanType,cnt, estime, tid, psd, mode, address, len, filter);
        return res;
    }

    @Override
    public int getShortRangeFlag(int type, String pwd, String Epc, int bank, int addr, int len, String data, int outtime) {
        // getShortRangeFlag and setShortRangeFlag are unguarded. Note the setter's argument order:
        // it takes the length before the tag address.
        int res = ProtocolReaderManager.getInstance().getShortRangeFlag(type, pwd, Epc, bank, addr, len, data, outtime);
        return res;
    }

    @Override
    public int setShortRangeFlag(int type, String pwd, String Epc, int bank, int len, int tag_addr, String tag_data, int outtime, int test_ant) {
        int res = ProtocolReaderManager.getInstance().setShortRangeFlag(type, pwd, Epc, bank, len, tag_addr, tag_data, outtime, test_ant);
        return res;
    }

    @Override
    public int startRead() {
        // Unguarded; the read starts through the manager whatever the link state.
        int res = ProtocolReaderManager.getInstance().startRead();
        return res;
    }

    @Override
    public int setFocus(int type) {
        int res = -1;
        if (isReaderInit()) {
            res = ProtocolReaderManager.getInstance().setFocus(type);
        }
        return res;
    }

    @Override
    public int getFocus() {
        int res = -1;
        if (isReaderInit()) {
            res = ProtocolReaderManager.getInstance().getFocus();
        }
        return res;
    }

    @Override
    public String[] getReaderProtectedMode() {
        // Unguarded; the array comes straight from the manager.
        String[] mode = ProtocolReaderManager.getInstance().getReaderProtectedMode();
        return mode;
    }

    @Override
    public ExVersionInfo getEx10Version() {
        // Returns null while disconnected, and otherwise the manager's version info.
        ExVersionInfo info = null;
        if (isReaderInit()) {
            info = ProtocolReaderManager.getInstance().getEx10Version();
        }
        return info;
    }

    @Override
    public QueryMemBank getQueryMemoryBank() {
        QueryMemBank bank = null;
        if (isReaderInit()) {
            // The getter is getQueryMemoryBank, and the manager method it uses is getQueryMode.
            bank = ProtocolReaderManager.getInstance().getQueryMode();
        }
        return bank;
    }

    @Override
    public int setQueryMemoryBank(QueryMemBank queryMode,int mlscantime, int pasconnt) {
        int res = -1;
        if (isReaderInit()) {
            res = ProtocolReaderManager.getInstance().setQueryMemoryBank(queryMode,mlscantime,pasconnt);
        }
        return res;
    }

    @Override
    public int setReaderProtectedMode(int protect_Mode, int qValue, String psd) {
        // Unguarded, unlike protectedMode above. The mode, Q value and password are forwarded in
        // order.
        int res = ProtocolReaderManager.getInstance().setReaderProtectedMode(protect_Mode,qValue,psd);
        return res;
    }
}
