/*
 * Routes every RFID reader command to one static RFIDFactory backend, which is chosen by the
 * static mModule string: "royalRay" builds an RFIDRoyalRayImpl, "UProtocol" builds an
 * RFIDUProtocolImpl, and any other value leaves the backend null. Most public methods first run
 * isMethodConnect, which on the UART path powers the module on, waits initSleepTime and connects.
 * They then check isReaderInit and forward to the backend, turning a missing backend or a caught
 * Throwable into a sentinel such as -1, null, "" or 113. Connection setup runs on background
 * threads that report through an InitListener, and the saved IRfidCallback is registered again on
 * each new backend. Context, backend, callbacks and module choice are static, so every instance
 * shares them, while a main-looper Handler stops a timed inventory.
 */
package com.obrovik.usdk.rfid;

import android.content.Context;
import android.device.DeviceStringUtils;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.obrovik.usdk.UEventUtils;
import com.obrovik.usdk.bean.AuthRes;
import com.obrovik.usdk.bean.CustomRegionBean;
import com.obrovik.usdk.bean.ParterInfo;
import com.obrovik.usdk.bean.RfidParameter;
import com.obrovik.usdk.bean.Tag6B;
import com.obrovik.usdk.bean.Tag6C;
import com.obrovik.usdk.bean.TagResult;
import com.obrovik.usdk.bean.WorkRegion;
import com.obrovik.usdk.bean.enums.CountryCode;
import com.obrovik.usdk.bean.enums.FrequencyRegion;
import com.obrovik.usdk.bean.enums.InventorySceneMode;
import com.obrovik.usdk.bean.enums.QueryMemBank;
import com.obrovik.usdk.bean.enums.RfidProfile;
import com.obrovik.usdk.grip.ModelInfoCallback;
import com.obrovik.usdk.impl.RFIDFactory;
import com.obrovik.usdk.impl.RFIDRoyalRayImpl;
import com.obrovik.usdk.impl.RFIDUProtocolImpl;
import com.obrovik.usdk.io.bean.ExVersionInfo;
import com.obrovik.usdk.io.constant.DefConsts;
import com.obrovik.usdk.io.rfid.ProtocolReaderManager;
import com.obrovik.usdk.listener.DataCallback;
import com.obrovik.usdk.listener.InitListener;
import com.obrovik.usdk.receiver.ScreenUtils;
import com.obrovik.usdk.rfid.aidl.IRfidCallback;
import com.obrovik.usdk.rfid.aidl.RfidDate;
import com.obrovik.usdk.util.DevType;
import com.obrovik.usdk.util.Handle53R;
import com.obrovik.usdk.util.InitStatus;
import com.obrovik.usdk.util.LogUtils;
import com.obrovik.usdk.util.OtgUtils;
import com.obrovik.usdk.util.SPKey;
import com.obrovik.usdk.util.SharedPreferencesUtils;
import com.obrovik.usdk.util.SoundTool;
import com.obrovik.usdk.util.StateCons;
import com.obrovik.usdk.util.WriteState;

import java.util.ArrayList;
import java.util.List;

/**
 * 模块管理类
 */
public class RfidManager {

    /**
     * Marks the active path as the UART one. Each connect routine sets it true and connectBLE sets
     * it false; isMethodConnect powers on and reconnects only while it is true.
     */
    private static boolean isURAT = true;

    /**
     * Created on the first getInstance call and static, so every getInstance caller gets this one
     * object.
     */
    private static RfidManager mRfidManager;
    private final String TAG = "RfidManager";
    /**
     * The only message code mHandler acts on. startInventoryWithTimeout posts it and
     * removeTimeoutHandler deletes it.
     */
    private final int MSG_TIMEOUT = 0;
    /**
     * Static, so constructing any RfidManager with a context replaces the context that all
     * instances use for backends, preferences and SoundTool.
     */
    private static Context mContext;
    /**
     * The single backend that all commands forward to. initFactory and reInitFactory replace it
     * with a new object, disConnect can clear it, and isReaderInit only checks that it is
     * non-null.
     */
    private static RFIDFactory mRFIDFactory;
    private InitListener mStatusListener;
    /**
     * The last callback given to registerCallback. It is kept so connectSerialPort and
     * switchConnGrip can register it on each newly built backend, and unregisterCallback clears
     * it.
     */
    private static IRfidCallback mIRfidCallback;
    /**
     * Receives module details after switchConnGrip connects; it is set only through
     * setSwitchCallback.
     */
    private static ModelInfoCallback modelInfoCallback;
    /**
     * Chooses the backend class in initFactory and reInitFactory, and the mode source in
     * supportSettingInvParamter. Only "royalRay" and "UProtocol" produce a backend.
     */
    private static String mModule = "royalRay";
    /**
     * Milliseconds to wait after power-on before connecting. The context constructor resets it to
     * 200 or 1700 depending on the SDK level, and the static value applies to every instance.
     */
    private static int initSleepTime = 200;
    /**
     * Bound to the main looper, so a timed stop runs stopInventory on the main thread, whichever
     * thread started the inventory.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_TIMEOUT) {
                stopInventory();
            }
        }
    };
    /**
     * startInventoryWithTimeout sets this to seconds times 1000 before reading it. A value of zero
     * means no stop message is posted.
     */
    private int mTimeoutInv = 300;

    /**
     * 是否支持设置盘点参数
     */
    private boolean supportSettingInvParamter() {
        // Gate for the inventory setters, which return 260 when this returns false. With the limit
        // on, the royalRay path reads the scene mode stored in SharedPreferences
        // (DefConsts.DEF_SCENE_MODE if none is stored), and the UProtocol path asks
        // ProtocolReaderManager. Only CUSTOM_MODE allows the setting. Any other module name gives
        // true. Example: royalRay with a stored non-custom mode returns false, so setDwellTime
        // returns 260 without reaching the module.
        if (isSupportLimit) {
            if (TextUtils.equals(mModule, "royalRay")) {
                InventorySceneMode curRrMode = InventorySceneMode.fromValue(SharedPreferencesUtils.getInt(mContext, SPKey.INVENTORY_SCENE_MODE, DefConsts.DEF_SCENE_MODE));
                if (curRrMode == InventorySceneMode.CUSTOM_MODE) {
                    return true;
                } else {
                    Log.d(TAG, "supportInvMode rr  fasle");
                    return false;
                }
            } else if (TextUtils.equals(mModule, "UProtocol")) {
                InventorySceneMode curProtCustMode = ProtocolReaderManager.getInstance().getCurrentInvMode();
                if (curProtCustMode == InventorySceneMode.CUSTOM_MODE) {
                    return true;
                } else {
                    Log.d(TAG, "supportInvMode  prot  fasle");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 是否限制盘点参数的设置，默认true
     */
    private boolean isSupportLimit = true;

    /**
     * Stores the context in the static field shared by all instances and picks the power-up delay.
     * SDK levels 35 and above wait 200 ms; lower levels wait 1700 ms. init, toConnect and
     * isMethodConnect reuse that delay. No backend is built and nothing connects here.
     */
    public RfidManager(Context context) {
        mContext = context;
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= 35) {
            initSleepTime = 200;
        } else {
            initSleepTime = 1700;
        }
        Log.v(TAG, "Build.VERSION : " + sdkVersion);
    }

    /**
     * 不使用该方法，请使用{@link RfidManager#getInstance(Context context)}
     */
    public RfidManager() {

    }

    /**
     * 不使用该方法，请使用{@link RfidManager#getInstance(Context context)}
     */
    public RfidManager(InitListener interf) {

        // Starts the royalRay connection at once. mContext and initSleepTime are whatever an
        // earlier context constructor left in the static fields.
        mStatusListener = interf;
        init();
    }

    /**
     * 获取模块管理的单例
     *
     * @param context 代表要连接模块所在的窗口
     * @return RfidManager
     */
    public static RfidManager getInstance(Context context) {
        // Only the first call creates the instance. Later calls return it and ignore their context
        // argument, so mContext stays the first context unless another constructor replaces it.
        if (mRfidManager == null) {
            mRfidManager = new RfidManager(context);
        }
        return mRfidManager;
    }

    /**
     * 延迟线程上电, 异步串口通讯方式连接
     */
    private void init() {
        // The module name must be set before the thread starts, because connectSerialPort inside
        // the thread builds the backend from mModule.
        setModule("royalRay");
        // Runs off the calling thread because it sleeps for initSleepTime. The listener hears the
        // result on this worker thread. If anything throws, the Throwable is printed and the
        // listener is never called.
        new Thread() {
            @Override
            public void run() {
                try {
                    // The pin is enabled before the wait, so the module has initSleepTime to come
                    // up before the port is opened.
                    OtgUtils.setPOGOPINEnable(true);
                    SystemClock.sleep(initSleepTime);
                    long time1 = System.currentTimeMillis();
                    Handle53R.connect53RHandle();
                    boolean result = connectSerialPort();
                    if (mStatusListener != null) {
                        mStatusListener.onStatus(result);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Same asynchronous pattern as init, but for the UProtocol backend. It waits a fixed 100 ms,
     * skips the pin and Handle53R steps, and initialises SoundTool on the calling thread right
     * away, before the worker connects.
     */
    private void toConnectForGrip(InitListener interf) {
        isURAT = true;
        mStatusListener = interf;
        setModule("UProtocol");
        new Thread() {
            @Override
            public void run() {
                try {
                    SystemClock.sleep(100);
                    boolean result = connectSerialPort();
                    if (mStatusListener != null) {
                        mStatusListener.onStatus(result);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }.start();
        SoundTool.getInstance().init(mContext);
    }

    /**
     * royalRay variant that takes a listener. It waits initSleepTime, calls
     * Handle53R.connect53RHandle, connects and reports the result. Unlike init, it does not enable
     * the pin first.
     */
    private void toConnect(InitListener interf) {
        isURAT = true;
        mStatusListener = interf;
        setModule("royalRay");
        new Thread() {
            @Override
            public void run() {
                try {
                    SystemClock.sleep(initSleepTime);
                    Handle53R.connect53RHandle();
                    boolean result = connectSerialPort();
                    if (mStatusListener != null) {
                        mStatusListener.onStatus(result);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }.start();
        SoundTool.getInstance().init(mContext);
    }

    /**
     * royalRay variant without a listener. After the wait it connects only when ScreenUtils
     * reports the screen status as true, and the connect result is discarded.
     */
    private void toConnect() {
        isURAT = true;
        setModule("royalRay");
        new Thread() {
            @Override
            public void run() {
                try {
                    SystemClock.sleep(initSleepTime);
                    Handle53R.connect53RHandle();

                    if (ScreenUtils.getInstance().getScreenStatus()) {
                        connectSerialPort();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * UProtocol variant without a listener, also gated on the screen status. It waits
     * initSleepTime rather than the 100 ms used by the listener form.
     */
    private void toConnectForGrip() {
        isURAT = true;
        setModule("UProtocol");
        new Thread() {
            @Override
            public void run() {
                try {
                    SystemClock.sleep(initSleepTime);
                    if (ScreenUtils.getInstance().getScreenStatus()) {
                        connectSerialPort();
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Issue the scan interface
     *
     * @return 0:success, !0:fail
     */
    public int startInventory() {
        // Calls the same backend method as startRead. It returns -1 when no backend exists after
        // the connect attempt or when the call throws; otherwise it returns the backend's code.
        // Nothing here schedules a stop; startInventoryWithTimeout does that.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            try {
                result = mRFIDFactory.startRead();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * start Inventory
     */
    @Deprecated
    public int startInventory(int scanTime) {
        // Passes scanTime unchanged to the backend's startInventory. Unlike
        // startInventoryWithTimeout, it posts no stop message on the manager's handler.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            try {
                result = mRFIDFactory.startInventory(scanTime);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * @deprecated Read tag information(epc,tid,user)
     */
    @Deprecated
    public String readTag(String opPwd, String password, int membank, int startAddress, int length) {
        // The backend call receives opPwd in the first slot and password in the last, the same
        // slots the newer readTag fills with epc and password. There is no isReaderInit check, and
        // only the data field of the result is returned.
        isMethodConnect();
        TagResult epcString = new TagResult();
        if (mRFIDFactory != null) {
            try {
                epcString = mRFIDFactory.readTag(opPwd, membank, startAddress, length, password);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return epcString.data;
    }

    /**
     * Read tag information(epc,tid,user)
     */
    public TagResult readTag(String epc, int memoryBank, int flashAddress, int length, String password) {
        // Returns a fresh TagResult, not null, when no backend exists or the call throws, so
        // callers must inspect its fields rather than test the reference.
        isMethodConnect();
        TagResult result = new TagResult();
        if (!isReaderInit()) {
            return result;
        }
        if (mRFIDFactory != null) {
            try {
                result = mRFIDFactory.readTag(epc, memoryBank, flashAddress, length, password);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Connect bluetooth method
     */
    private void connectBLE(Context context, String address, InitListener interf) {
        // Switches to the non-UART path: with isURAT false, isMethodConnect no longer powers on or
        // reconnects before commands. A new backend is built from the current mModule, which this
        // method does not change. The listener goes to the backend's connectBLE.
        mStatusListener = interf;
        isURAT = false;
        if (!reInitFactory()) {
            return;

        }
        // The backend was just replaced, so this asks the new object. If it reports a connection,
        // the method returns before connectBLE and before SoundTool is initialised.
        if (mRFIDFactory != null && mRFIDFactory.isConnected()) {
            LogUtils.v(TAG, "connectCom()     isConnected ");
            return;
        }
        mRFIDFactory.connectBLE(context, address, interf);
        SoundTool.getInstance().init(mContext);

    }

    /**
     * Shared connect step for the serial paths and for isMethodConnect. It builds a backend and
     * registers the saved callback on it. It returns true early when the backend already reports a
     * connection; otherwise it returns the backend's connectSerialPort result.
     */
    private boolean connectSerialPort() {
        // initFactory always installs a new factory object. The saved mIRfidCallback is
        // re-registered on it, as switchConnGrip does.
        if (!initFactory()) {
            LogUtils.v(TAG, "connectSerialPort()     initFactory()  --> false");
            return false;
        }
        if (mIRfidCallback != null) {
            // The callback is keyed by its hashCode; unregisterCallback removes it with the same
            // key.
            mRFIDFactory.registerCallback(mIRfidCallback, mIRfidCallback.hashCode());
        }

        if (mRFIDFactory != null && mRFIDFactory.isConnected()) {
            LogUtils.v(TAG, "connectSerialPort()     isConnected");
            return true;
        }
        return mRFIDFactory.connectSerialPort();
    }

    /**
     * Reinitialize the factory according to the current mModule
     */
    private boolean reInitFactory() {
        // Same mapping as initFactory, and it also logs the singleton reference. Any other module
        // name clears the backend and returns false, so later commands return their sentinels.
        LogUtils.v(TAG, "reInitFactory  mModule : " + mModule + "   " + mRfidManager);
        if (TextUtils.equals(mModule, "royalRay")) {
            mRFIDFactory = new RFIDRoyalRayImpl(mContext);
        } else if (TextUtils.equals(mModule, "UProtocol")) {
            mRFIDFactory = new RFIDUProtocolImpl(mContext);
        } else {
            LogUtils.v(TAG, "reInitFactory  mRFIDFactory =====> null");
            mRFIDFactory = null;
            return false;
        }
        return true;
    }

    /**
     * 重新初始化并连接模块，上报模块信息
     */
    private boolean switchConnGrip() {
        // Rebuilds the backend and connects. On success it reports to modelInfoCallback: onInfo
        // gets 1 for UProtocol or 0 otherwise, plus the firmare and power fields, and
        // onModuleStatus(2) follows for UProtocol only. The saved callback is registered after
        // this report. The method returns the connect result.
        if (!reInitFactory()) {
            return false;
        }
        if (mRFIDFactory != null && mRFIDFactory.isConnected()) {
            LogUtils.v(TAG, "switchConnGrip()     isConnected ");
            return true;
        }
        boolean connectSerialPort = mRFIDFactory.connectSerialPort();
        if (connectSerialPort) {
            if (modelInfoCallback != null) {
                boolean isUproto = mModule.equals("UProtocol");
                // Goes through the singleton rather than this instance. getParterInfo runs
                // isMethodConnect first, which on the UART path can call connectSerialPort.
                ParterInfo parterInfo = mRfidManager.getParterInfo();
                if (parterInfo != null) {
                    modelInfoCallback.onInfo(isUproto ? 1 : 0,
                            parterInfo.firmare, parterInfo.power);
                    if (isUproto) {
                        modelInfoCallback.onModuleStatus(2);
                    }
                } else {
                    LogUtils.v(TAG, "parterInfo  ==  null");
                }
            } else {
                LogUtils.v(TAG, "modelInfoCallback  ==  null");
            }
        }
        if (mIRfidCallback != null) {
            mRFIDFactory.registerCallback(mIRfidCallback, mIRfidCallback.hashCode());
        }
        return connectSerialPort;
    }

    /**
     * Determine if the serial core is enabled
     *
     * @return boolean
     */
    private boolean isMethodConnect() {
        //If the module uses the UART and the UART has been initialized, power it on or connect it
        if (isURAT && InitStatus.getInitUARTStatus()) {
            // This runs before almost every command, and only the UART path is handled. After
            // connectBLE sets isURAT to false, it does nothing. When the power is off, it switches
            // it on, blocks the calling thread for initSleepTime and then connects if needed.
            // The callers ignore the returned value and go on with their command.
            if (!WriteState.getEnableStatus()) {
                powerON();
                try {
                    SystemClock.sleep(initSleepTime);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Short-circuit: connectSerialPort, which replaces the backend, runs only when the
                // current backend reports no connection.
                return isConnected() || connectSerialPort();
            }
            /* If the serial core is powered on, then check if the connection is established here.
             * Only after the connection is established can the module be operated.*/
            if (!isConnected()) {
                // Powered but not connected. connectSerialPort builds a new backend and registers
                // the saved callback on it; its result is ignored here.
                connectSerialPort();
            }
        }
        return true;
    }

    /**
     * 上电操作
     *
     * @return boolean
     */
    private boolean powerON() {
        boolean pogPinStatus;
        // Uses the grip pin call when UEventUtils reports a new device with grip state 0;
        // otherwise it uses the plain pin call. isMethodConnect ignores the returned status.
        if (UEventUtils.getInstance().isNewDevice() && UEventUtils.getInstance().isGripState() == 0) {
            pogPinStatus = OtgUtils.setPOGOPINGripEnable(true);
        } else {
            pogPinStatus = OtgUtils.setPOGOPINEnable(true);
        }
        return pogPinStatus;
    }

    /**
     * @return true:The factory has been instantiated
     */
    private boolean isReaderInit() {
        // Only checks that a backend object exists. A backend that is built but not connected
        // passes, so callers still reach it and get the backend's own error code.
        if (mRFIDFactory == null) {
            log("factory is null");
            return false;
        }
        return true;
    }

    private void log(String msg) {
        LogUtils.v(TAG, msg);
    }

    /**
     * Create the corresponding model interaction instance according to the current mModule
     */
    private boolean initFactory() {
        // Always creates a new backend object, even when one already exists. connectSerialPort
        // registers the saved mIRfidCallback on the new object afterwards.
        if (TextUtils.equals(mModule, "royalRay")) {
            mRFIDFactory = new RFIDRoyalRayImpl(mContext);
        } else if (TextUtils.equals(mModule, "UProtocol")) {
            mRFIDFactory = new RFIDUProtocolImpl(mContext);
        } else {
            LogUtils.v(TAG, " mRFIDFactory =====> null");
            mRFIDFactory = null;
            return false;
        }
        return true;
    }

    /**
     * Determine if the current module is serial communication or Bluetooth connection
     */
    public boolean isSerialDevice() {
        // The first test is covered by the second, so the result is true whenever mModule is not
        // "UProtocol". "royalRay" gives true, "UProtocol" gives false, and any other value gives
        // true.
        return TextUtils.equals(mModule, "royalRay") || !TextUtils.equals(mModule, "UProtocol");
    }

    /**
     * @param mod "UProtocol" : module male terminal "royalRay" : rayli male terminal
     */
    private void setModule(String mod) {
        // Only records the name. The backend changes the next time initFactory or reInitFactory
        // runs.
        mModule = mod;
    }

    /**
     * register data callback
     */
    public void addDataCallback(DataCallback callback) {
        // isReaderInit is called only for its log line. When no backend exists, the callback is
        // dropped silently.
        isMethodConnect();
        isReaderInit();
        if (mRFIDFactory != null) {
            try {
                mRFIDFactory.addDataCallback(callback);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Add mask
     *
     * @param group_addr group address
     * @param mem_bank   memory bank
     * @param sa         starting address
     * @param masksData  mask data
     */
    public int addMask(int group_addr, int mem_bank, int sa, String masksData) {
        // Returns -1 without a backend or when the call throws; otherwise it returns the backend's
        // code. Most commands below repeat this connect, check, forward and sentinel pattern.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            try {
                result = mRFIDFactory.addMask(group_addr, mem_bank, sa, masksData);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Authenticate tag
     *
     * @param ak Authentication password
     * @return AuthRes
     */
    public AuthRes authenticate(String ak, String epc) {
        // Has no isReaderInit check and no try block. null comes back when no backend exists, and
        // exceptions from the backend reach the caller.
        isMethodConnect();
        isMethodConnect();
        AuthRes authRes = null;
        if (mRFIDFactory != null) {

            authRes = mRFIDFactory.authenticate(ak, epc);
        }
        return authRes;
    }

    /**
     * Cancel the mask
     *
     * @return int
     */
    public int clearCfgMask() {
        // Exceptions from the backend are not caught here, unlike in clearMask. The two methods
        // reach different backend calls.
        isMethodConnect();
        int result = -1;
        if (!isReaderInit()) {
            return result;
        }
        if (mRFIDFactory != null) {
            result = mRFIDFactory.clearCfgMask();
        }
        return result;
    }

    /**
     * clean mask
     */
    public int clearMask() {
        // Returns the backend's code directly from inside the try; a throw falls through to the
        // final -1.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        if (mRFIDFactory != null) {
            try {
                return mRFIDFactory.clearMask();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * 断开链接
     */
    public boolean disConnect() {
        // Does not run isMethodConnect, so it never powers on or reconnects just to disconnect. It
        // returns the backend's result. Only when that call throws does control fall through,
        // clear the backend and return false; after that, commands see no reader until a connect
        // path builds a new one.
        if (!isReaderInit()) {
            LogUtils.e(TAG, " disConnect()    noInit");
            return false;
        }
        if (mRFIDFactory != null) {
            try {
                return mRFIDFactory.disConnect();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        mRFIDFactory = null;

        return false;
    }

    /**
     * open log
     */
    public void enableLog(boolean isSet) {
        // Without a backend the request is dropped silently, and there is no return value to
        // signal that.
        isMethodConnect();
        if (!isReaderInit()) {
            return;
        }
        if (mRFIDFactory != null) {
            mRFIDFactory.enableLog(isSet);
        }
    }

    /**
     * turn on module wireless
     *
     * @return int
     */
    public int enableRF(boolean isOpen) {
        // Returns -1 when there is no backend; otherwise it returns the backend's code, and the
        // backend's exceptions reach the caller.
        isMethodConnect();
        int result = -1;
        if (!isReaderInit()) {
            return result;
        }
        if (mRFIDFactory != null) {
            result = mRFIDFactory.enableRF(isOpen);
        }
        return result;
    }

    /**
     * Erase the tag
     */
    public int eraseTag(String epcStr, String opPwd, int membank, int addr, int dateLength) {
        // Skips isReaderInit, so a missing backend returns -1 without the log line. There is no
        // try block.
        isMethodConnect();
        if (mRFIDFactory != null) {
            return mRFIDFactory.eraseTag(epcStr, opPwd, membank, addr, dateLength);
        }
        return -1;
    }

    /**
     * Find a single label based on the input EPC
     */
    public Tag6C findEPC2(String tagStr) {
        // null means no backend was available. A null from the backend itself is passed on
        // unchanged.
        isMethodConnect();
        if (!isReaderInit()) {
            return null;
        }
        if (mRFIDFactory != null) {
            return mRFIDFactory.FindEPC2(tagStr);
        }
        return null;
    }

    /**
     * Find a single label based on the filter mask
     */
    public Tag6C findEPC2ByMask(int group, int maskAdr, int len, String maskData) {
        // Takes the same arguments as findEPCByMask but reaches the backend's FindEPC2ByMask.
        isMethodConnect();
        if (!isReaderInit()) {
            return null;
        }
        if (mRFIDFactory != null) {
            return mRFIDFactory.FindEPC2ByMask(group, maskAdr, len, maskData);
        }
        return null;
    }

    /**
     * Find a single label based on the filter mask
     */
    public Tag6C findEPCByMask(int group, int maskAdr, int len, String maskData) {
        // Returns null when no backend exists; exceptions from FindEPCByMask are not caught.
        isMethodConnect();
        if (!isReaderInit()) {
            return null;
        }
        if (mRFIDFactory != null) {
            return mRFIDFactory.FindEPCByMask(group, maskAdr, len, maskData);

        }
        return null;
    }

    /**
     * Find a single label based on the input EPC
     */
    public Tag6C findEpc(String tagStr) {
        // Forwards the EPC string unchanged to the backend's FindEPC; findEPC2 reaches FindEPC2
        // instead.
        isMethodConnect();
        if (!isReaderInit()) {
            return null;
        }
        if (mRFIDFactory != null) {
            return mRFIDFactory.FindEPC(tagStr);
        }
        return null;
    }

    /**
     * Find a single label based on the input TID
     */
    public Tag6C findTID(String tidStr) {
        // Searches by TID through the backend's FindTID; null when no backend exists.
        isMethodConnect();
        if (!isReaderInit()) {
            return null;
        }
        if (mRFIDFactory != null) {
            return mRFIDFactory.FindTID(tidStr);
        }
        return null;
    }

    /**
     * Get the query antenna
     */
    public int getCheckAnt(byte[] antList) {
        // This method passes the array through unchanged and returns -1 only when no backend
        // exists.
        isMethodConnect();
        if (mRFIDFactory != null) {
            return mRFIDFactory.getCheckAnt(antList);
        }
        return -1;
    }

    /**
     * Query the fixed frequency point of the module
     *
     * @return CustomRegionBean
     */
    public CustomRegionBean getCustomRegion() {
        // Returns null when no backend exists or the call throws.
        isMethodConnect();
        if (!isReaderInit()) {
            return null;
        }
        if (mRFIDFactory != null) {
            try {
                return mRFIDFactory.getCustomRegion();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * get device id
     */
    public String getDeviceId() {
        // Returns an empty string, not null, when no backend exists or the call throws.
        isMethodConnect();
        if (!isReaderInit()) {
            return "";
        }
        if (mRFIDFactory != null) {
            try {
                return mRFIDFactory.getDeviceId();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * getting dwell time
     */
    public int getDwellTime() {
        // Returns -1 when no backend exists; any other value is the backend's, and its exceptions
        // are not caught.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            result = mRFIDFactory.getDwellTime();
        }
        return result;
    }

    /**
     * Get ex10 version information
     */
    public ExVersionInfo getEx10Version() {
        // Returns a new ExVersionInfo rather than null when no backend exists, so callers need no
        // null check.
        isMethodConnect();
        if (mRFIDFactory != null) {
            return mRFIDFactory.getEx10Version();
        }
        return new ExVersionInfo();
    }

    /**
     * get ex10 Profile
     */
    public int getExtProfile() {
        // Logs the value through DeviceStringUtils.logDebug only when a backend answered;
        // otherwise it returns -1.
        int profile = -1;
        isMethodConnect();
        if (mRFIDFactory != null) {
            profile = mRFIDFactory.getExtProfile();
            DeviceStringUtils.logDebug(profile, "getExtProfile: ", TAG);
        }
        return profile;
    }

    /**
     * Get firmware version information
     *
     * @return String Firmware version information
     */
    public String getFirmwareVersion() {
        // Returns an empty string when no backend exists; if the backend throws, result also stays
        // empty.
        isMethodConnect();
        if (!isReaderInit()) {
            return "";
        }
        String result = "";
        if (mRFIDFactory != null) {
            try {
                result = mRFIDFactory.getFirmwareVersion();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Query model operating frequency
     *
     * @return FrequencyRegion
     */
    public FrequencyRegion getFrequencyRegion() {
        // Converts the backend's RfidDate: the region byte selects a FrequencyRegion through
        // fromRegion, and the start and end channel indices are copied onto it. Returns null when
        // the backend is missing, returns no data, gives an unrecognised region, or throws.
        isMethodConnect();
        FrequencyRegion fr = null;
        if (!isReaderInit()) {
            return fr;
        }
        if (mRFIDFactory != null) {
            try {
                RfidDate rfidDate = mRFIDFactory.getFrequencyRegion();
                if (rfidDate != null) {
                    fr = FrequencyRegion.fromRegion(rfidDate.getbtRegion());
                    if (fr != null) {
                        // Stores the module's current channel range on the object that fromRegion
                        // returned, so the caller reads both ends from the result.
                        fr.setMinChannelIndex(rfidDate.getbtFrequencyStart());
                        fr.setMaxChannelIndex(rfidDate.getbtFrequencyEnd());
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return fr;
    }

    /**
     * Get Impinj tag ID parameters
     */
    public int getImpinjScanIDParam(int id, int paramSelector, String dataPrefix) {
        // All three arguments pass through unchanged; -1 only when no backend exists.
        isMethodConnect();
        int result = -1;
        if (mRFIDFactory != null) {
            result = mRFIDFactory.getImpinjScanIDParam(id, paramSelector, dataPrefix);
        }
        return result;
    }

    /**
     * get Impinj tag parameter settings
     */
    public int getImpinjScanParam(int qt_memsave, int fastID, int dataindex, int datalen, int session, int timeout) {
        // This getter still takes six settings as arguments and forwards them as given. The int
        // result is the backend's, or -1 with no backend.
        isMethodConnect();
        int value = -1;
        if (mRFIDFactory != null) {
            value = mRFIDFactory.getImpinjScanParam(qt_memsave, fastID, dataindex, datalen, session, timeout);
        }
        return value;
    }

    /**
     * @deprecated get InventoryParameter
     */
    @Deprecated
    public RfidParameter getInventoryParameter() {
        // Returns null when no backend exists or the call throws.
        isMethodConnect();
        if (!isReaderInit()) {
            return null;
        }

        RfidParameter result = null;
        if (mRFIDFactory != null) {
            try {
                result = mRFIDFactory.getInventoryParameter();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * get weak RSSI
     *
     * @return -1: 异常
     */

    public int getInventoryRssiLimit() {
        // Returns -1 when no backend exists; exceptions from the backend reach the caller.
        isMethodConnect();
        if (mRFIDFactory != null) {
            return mRFIDFactory.getInventoryRssiLimit();
        }
        return -1;
    }

    /**
     * 获取 盘点 模式
     */
    public InventorySceneMode getInventorySceneMode() {
        // Reads the mode through the backend's getInventoryMode. For royalRay,
        // supportSettingInvParamter reads its mode from SharedPreferences instead of calling this.
        isMethodConnect();
        InventorySceneMode mode = null;
        if (mRFIDFactory != null) {
            mode = mRFIDFactory.getInventoryMode();
        }
        return mode;
    }

    /**
     * get the default access password
     */
    public String getInventoryWithPassword() {
        // Returns the same fixed string when no backend exists, so that case cannot be told apart
        // from a module that really holds that password.
        isMethodConnect();
        if (!isReaderInit()) {
            return "00000000";
        }

        if (mRFIDFactory != null) {
            return mRFIDFactory.getInventoryWithPassword();
        }
        return "00000000";
    }

    /**
     * get Scanning Time
     */
    public int getInventoryWithScanTime() {
        // Returns -1 when no backend exists; otherwise it returns the backend's scan time
        // unchanged.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            result = mRFIDFactory.getInventoryWithScanTime();
        }
        return result;
    }

    /**
     * get session
     */
    public int getInventoryWithSession() {
        // Has no isReaderInit check; -1 only when no backend exists.
        isMethodConnect();
        if (mRFIDFactory != null) {
            return mRFIDFactory.getInventoryWithSession();
        }
        return -1;
    }

    /**
     * get the default Q value used in the anti-collision process
     */
    public int getInventoryWithStartQvalue() {
        // Has no isReaderInit check; -1 only when no backend exists, and exceptions pass through.
        isMethodConnect();
        if (mRFIDFactory != null) {
            return mRFIDFactory.getInventoryWithStartQvalue();
        }
        return -1;
    }

    /**
     * get label group
     */
    public int getInventoryWithTarget() {
        // Returns -1 when no backend exists; otherwise it returns the backend's group value.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int group = -1;
        if (mRFIDFactory != null) {
            group = mRFIDFactory.getInventoryWithTarget();
        }
        return group;
    }

    /**
     * Query module type
     */
    public int getModuleType() {
        // Returns -1 when no backend exists; getReaderType answers a similar question with 113 as
        // its fallback.
        isMethodConnect();
        int result = -1;
        if (mRFIDFactory != null) {
            result = mRFIDFactory.getModuleType();
        }
        return result;
    }

    /**
     * get module power
     */
    public int getOutputPower() {
        // Returns -1 when no backend exists or the call throws; any other value is the backend's.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int power = -1;
        if (mRFIDFactory != null) {
            try {
                power = mRFIDFactory.getOutputPower();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return power;
    }

    /**
     * Get module related data
     */
    public ParterInfo getParterInfo() {
        // Returns null when no backend exists. switchConnGrip reports to modelInfoCallback only
        // when this is non-null.
        isMethodConnect();
        ParterInfo info = null;
        if (mRFIDFactory != null) {

            info = mRFIDFactory.getParterInfo();
        }
        return info;
    }

    /**
     * get power boost
     */
    public int getPowerBoost() {
        // Returns -1 when no backend exists; exceptions are not caught.
        isMethodConnect();
        int result = -1;
        if (mRFIDFactory != null) {
            result = mRFIDFactory.getPowerBoost();
        }
        return result;
    }

    /**
     * Query the speed mode of the module
     *
     * @return RfidProfile
     */
    public RfidProfile getProfile() {
        // Returns null when no backend exists or when anything inside the try throws.
        isMethodConnect();
        RfidProfile mProfile = null;
        if (!isReaderInit()) {
            return null;
        }
        if (mRFIDFactory != null) {
            try {
                int profile = mRFIDFactory.getProfile();
                log("profile " + profile);
                mProfile = RfidProfile.fromIndex(profile);
                // When the DevType mode check accepts Reader.mReaderType, backend indexes 0 to 3
                // replace the fromIndex result with the matching constant ending in _0 to _3.
                // Other indexes keep the fromIndex result. Example: index 2 under that check
                // yields the constant ending in _2.
                if (DevType.isR2000Mode(Reader.mReaderType)) {
                    if (profile == 0)
                        mProfile = RfidProfile.PROFILE_R2000_0;
                    else if (profile == 1)
                        mProfile = RfidProfile.PROFILE_R2000_1;
                    else if (profile == 2)
                        mProfile = RfidProfile.PROFILE_R2000_2;
                    else if (profile == 3)
                        mProfile = RfidProfile.PROFILE_R2000_3;
                }

            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }
        return mProfile;
    }

    /**
     * get default query area
     */
    public QueryMemBank getQueryMemoryBank() {
        // Returns null when no backend exists or the call throws.
        isMethodConnect();
        if (!isReaderInit()) {
            return null;
        }
        QueryMemBank queryMemBank = null;
        if (mRFIDFactory != null) {
            try {

                queryMemBank = mRFIDFactory.getQueryMemoryBank();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return queryMemBank;
    }

    /**
     * @deprecated get result mode
     */
    @Deprecated
    public int getQueryMode() {
        // Returns the ordinal of the QueryMemBank, so the number depends on the enum's declaration
        // order. getQueryMemoryBank runs isMethodConnect a second time.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        if (mRFIDFactory != null) {
            try {
                QueryMemBank queryMemoryBank = getQueryMemoryBank();
                if (queryMemoryBank != null) {
                    return queryMemoryBank.ordinal();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return -1;
    }


    /**
     * get Identification distance
     *
     * @return int
     */
    public int getRange() {
        // Returns -1 when no backend exists or the call throws.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int range = -1;
        if (mRFIDFactory != null) {
            try {
                range = mRFIDFactory.getRange();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return range;
    }

    /**
     * get Read protection mode and answer mode
     *
     * @return String[0] : Read protection mode, String[1] : Answer mode
     */
    public String[] getReaderProtectedMode() {
        // No try block; null when no backend exists.
        isMethodConnect();
        String[] result = null;
        if (mRFIDFactory != null) {
            result = mRFIDFactory.getReaderProtectedMode();
        }
        return result;
    }

    /**
     * Get the current temperature of the module
     *
     * @return String temperature
     */
    public String getReaderTemperature() {
        // Returns null, not an empty string, when no backend exists or the call throws.
        isMethodConnect();
        if (!isReaderInit()) {
            return null;
        }
        String result = null;
        if (mRFIDFactory != null) {
            try {
                result = mRFIDFactory.getReaderTemperature();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Query module type
     *
     * @return int
     */
    public int getReaderType() {
        // Falls back to 113, not -1, when no backend exists or the call throws, so that case
        // cannot be told apart from a module that reports 113.
        isMethodConnect();
        if (!isReaderInit()) {
            return 113;
        }
        int result = 113;
        if (mRFIDFactory != null) {
            try {
                result = mRFIDFactory.GetReaderType();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Get whether to display the dbm value
     */
    public boolean getRssiInDbm() {
        // Reads the static flag written by setRssiInDbm. There is no module call, so it works
        // without a backend.
        return StateCons.isdBm;
    }

    /**
     * get scan interval
     */
    public int getScanInterval() {
        // Returns -1 when no backend exists or the call throws.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            try {
                result = mRFIDFactory.getScanInterval();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * get short range flag
     *
     * @return int Returns the status of the get short-range mode
     */
    public int getShortRangeFlag(int index, String ant, String dataPrefix, int addr, int len, int time, String anc, int flag) {
        // All eight arguments pass through unchanged; -1 only when no backend exists.
        isMethodConnect();
        int result = -1;
        if (mRFIDFactory != null) {
            result = mRFIDFactory.getShortRangeFlag(index, ant, dataPrefix, addr, len, time, anc, flag);
        }
        return result;
    }

    /**
     * Get the maximum supported output power
     */
    public int getSupportMaxOutputPower() {
        // Returns -1 when no backend exists or the call throws.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            try {
                result = mRFIDFactory.getSupportMaxOutputPower();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Get multi tag focus switch
     */
    public int getTagFocus() {
        // Maps to the backend's getFocus; -1 when no backend exists or the call throws.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            try {
                result = mRFIDFactory.getFocus();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * get query antenna sequence
     */
    public int getTagQueting() {
        // Returns -1 when no backend exists; exceptions are not caught.
        isMethodConnect();
        if (mRFIDFactory != null) {
            return mRFIDFactory.getTagQueting();
        }
        return -1;
    }

    /**
     * Query the antenna work area
     */
    public CountryCode getWorkRegion() {
        // Returns null when no backend exists, when the backend returns no WorkRegion, or when
        // that region has no country code.
        isMethodConnect();
        CountryCode countryCode = null;
        if (mRFIDFactory != null) {
            WorkRegion workRegion = mRFIDFactory.getWorkRegion();
            if (workRegion != null && workRegion.getCountryCode() != null) {
                countryCode = workRegion.getCountryCode();
            }
        }
        return countryCode;
    }

    /**
     * Mixed inventory
     */
    public int inventoryExtMix(int memBank, int membankBit, int dataPrefix, int targetRssi, String targetBit) {
        // Checks isReaderInit before isMethodConnect, so with no backend it returns -1 without
        // trying to power on or connect. Commands that connect first can build a backend during
        // that step.
        if (!isReaderInit()) {
            return -1;
        }
        isMethodConnect();
        int result = -1;
        if (mRFIDFactory != null) {
            result = mRFIDFactory.inventoryExtMix(memBank, membankBit, dataPrefix, targetRssi, targetBit);
        }
        return result;
    }


    /**
     * Execute the inventory command once
     */
    public int inventoryOnce(int ant, int sl, int session, int group, int dataoffset, int datarange) {
        // The six arguments pass through unchanged; -1 when no backend exists, with no try block.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            result = mRFIDFactory.inventoryOnce(ant, sl, session, group, dataoffset, datarange);
        }
        return result;
    }

    /**
     * Execute the mixed inventory command once
     */
    public int inventoryOnceMix(int membank, int dataoffset, int superlen, int default_Q, int tidbank, byte[] pcid, int sl, String maskData) {
        // The pcid array and mask string are forwarded unchanged along with the six integers.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            result = mRFIDFactory.inventoryOnceMix(membank, dataoffset, superlen, default_Q, tidbank, pcid, sl, maskData);
        }
        return result;
    }

    /**
     *single inventory
     */
    public int inventorySingle() {
        // Returns -1 when no backend exists; otherwise it returns the backend's code.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            result = mRFIDFactory.inventorySingle();
        }
        return result;
    }

    /**
     * get Whether the module device is connected
     *
     * @return boolean
     */
    public boolean isConnected() {
        // Skips isMethodConnect because isMethodConnect calls this method, and adding it here
        // would recurse. Returns false when no backend exists or the backend throws.
        boolean isConn = false;
        if (!isReaderInit()) {
            LogUtils.e(TAG, " isConnected()    noInit");
            return false;
        }
        if (mRFIDFactory != null) {
            try {

                isConn = mRFIDFactory.isConnected();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return isConn;
    }

    /**
     * filter duplicate tags
     *
     * @param isSet whether to filter duplicate tags, false:not filter, true;filter
     */
    public void isDuplicateData(boolean isSet) {
        // Dropped silently when no backend exists; exceptions are not caught.
        isMethodConnect();

        if (mRFIDFactory != null) {
            mRFIDFactory.isDuplicateData(isSet);
        }
    }

    /**
     * Whether the module is alive
     */
    public boolean isLive() {
        // Makes no connect attempt, so it reports on the current backend as it is. Returns false
        // when no backend exists or the call throws.
        if (!isReaderInit()) {
            return false;
        }
        boolean isLive = false;
        if (mRFIDFactory != null) {
            try {
                isLive = mRFIDFactory.isLive();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return isLive;
    }

    /**
     * With no backend, the call throws inside the try and the method returns false, the same as a
     * backend answering false.
     */
    public boolean isProt() {
        boolean isProt = false;
        try {
            isProt = mRFIDFactory.isProt();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return isProt;
    }

    /**
     * is supported inventory RSSI limit
     */
    public boolean isSupportInventoryRssiLimit() {
        // Returns false when no backend exists. setInventoryRssiLimit calls this, which runs
        // isMethodConnect again.
        isMethodConnect();
        boolean result = false;
        if (mRFIDFactory != null) {
            result = mRFIDFactory.isSupportInventoryRssiLimit();
        }
        return result;
    }

    /**
     * ISO180006B inventory
     */
    public ArrayList<Tag6B> iso180006BInventory() {
        // Returns null when no backend exists or the call throws; otherwise it returns the
        // backend's list.
        isMethodConnect();
        if (!isReaderInit()) {
            return null;
        }
        ArrayList<Tag6B> tag6BList = null;
        if (mRFIDFactory != null) {
            try {
                tag6BList = mRFIDFactory.iso180006BInventory();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return tag6BList;

    }

    /**
     * ISO180006B single inventory
     */
    public Tag6B iso180006BInventorySingle() {
        // Returns null when no backend exists or the call throws.
        isMethodConnect();
        if (!isReaderInit()) {
            return null;
        }
        Tag6B tag6B = null;
        if (mRFIDFactory != null) {
            try {
                tag6B = mRFIDFactory.iso180006BInventorySingle();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return tag6B;

    }

    /**
     * Lock ISO18000-6B tag
     */
    public int iso180006BLockTag(String tidStr, int idadd) {
        // Returns -1 when no backend exists or the call throws.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            try {
                result = mRFIDFactory.iso180006BLockTag(tidStr, idadd);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;

    }

    /**
     * Judging whether the ISO18000-6B tag is locked
     */
    public int iso180006BQueryLockTag(String tidStr, int idadd, int lenth) {
        // Returns -1 when no backend exists or the call throws; the lenth argument passes through
        // unchanged.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            try {
                result = mRFIDFactory.iso180006BQueryLockTag(tidStr, idadd, lenth);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;

    }

    /**
     * Read ISO18000-6B tag
     */
    public String iso180006BReadTag(String tidStr, int idAdd, int conut) {
        // Returns an empty string, not null, when no backend exists or the call throws.
        isMethodConnect();
        if (!isReaderInit()) {
            return "";
        }
        String data = "";
        if (mRFIDFactory != null) {
            try {
                data = mRFIDFactory.iso180006BReadTag(tidStr, idAdd, conut);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return data;

    }

    /**
     * Modify ISO18000-6B tag data
     */
    public int iso180006BWriteTag(String tidStr, int idAdd, int dateLen, String writeData) {
        // Returns -1 when no backend exists or the call throws.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int data = -1;
        if (mRFIDFactory != null) {
            try {
                data = mRFIDFactory.iso180006BWriteTag(tidStr, idAdd, dateLen, writeData);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return data;

    }

    /**
     * Cancel EPC tag
     */
    public int killTag(String epc, String accessPwd) {
        // Returns -1 when no backend exists or the call throws.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            try {

                result = mRFIDFactory.killTag(epc, accessPwd);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Cancel tid label
     */
    public int killTagByTid(String tidStr, String accessPwd) {
        // Has no try block, unlike killTag, so backend exceptions reach the caller.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            result = mRFIDFactory.killTagByTid(tidStr, accessPwd);
        }
        return result;
    }

    /**
     * Light up the light according to the EPC or TID
     */
    public int lightUpLedTag(String epc, String tid, int flashingTime) {
        // Requires a non-empty epc, a non-empty tid and a positive flashingTime; otherwise it
        // returns -1. The time is divided by 100 with integer division before sending: 1500
        // becomes 15, and 1 to 99 become 0.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        if (TextUtils.isEmpty(epc) || TextUtils.isEmpty(tid) || flashingTime <= 0) {
            Log.i(TAG, "lightUpLedTag: parameters is invalid");
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            result = mRFIDFactory.lightUpLedTag(epc, tid, flashingTime / 100);
        }
        return result;
    }

    /**
     * Lock label according to tid
     */
    public int lockByTID(String tid, int type, int lockType, String pwd) {
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            result = mRFIDFactory.lockbyTID(tid, type, lockType, pwd);
        }
        return result;
    }

    /**
     * Lock the tag
     */
    public int lockTag(String epc, String password, int lockBank, int lockType) {
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            try {
                result = mRFIDFactory.lockTag(epc, password, lockBank, lockType);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * nearby tag
     */
    public int marginRead(int ant, String dataPrefix, int threShold, int memBank, int pointerBit, String accessPwd, String selectMask, int flag, int supperLen, int scanTime, String scanAnt) {
        // memBank and pointerBit are multiplied by 4 before the backend call: memBank 2 and
        // pointerBit 8 arrive as 8 and 32. The other nine arguments pass unchanged; -1 only when
        // no backend exists.
        isMethodConnect();
        int code = -1;
        if (mRFIDFactory != null) {

            code = mRFIDFactory.marginRead(ant, dataPrefix, threShold, memBank * 4, pointerBit * 4, accessPwd, selectMask, flag, supperLen, scanTime, scanAnt);
        }
        return code;
    }

    /**
     * Label mask reading tag
     */
    public TagResult maskReadTag(int group, int maskAdr, int maskLen, String mtiddata, int mtidflag, int sa, int dateLength, String password) {
        // Returns a fresh TagResult when no backend exists; there is no try block.
        isMethodConnect();
        TagResult result = new TagResult();
        if (!isReaderInit()) {
            return result;
        }
        if (mRFIDFactory != null) {
            result = mRFIDFactory.maskReadTag(group, maskAdr, maskLen, mtiddata, mtidflag, sa, dateLength, password);
        }
        return result;
    }

    /**
     * Label mask modify tag
     */
    public int maskWriteTag(String epc, int masksadr, int maksklen, int group, String masksdata, int mtidflag, int sa, int enlen, String writeData) {
        // The argument order changes: group moves from fourth place here to first place in the
        // backend call, ahead of epc.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null) {

            result = mRFIDFactory.maskWriteTag(group, epc, masksadr, maksklen, masksdata, mtidflag, sa, enlen, writeData);
        }
        return result;
    }

    /**
     * Measure the antenna efficiency index, the module return loss
     */
    public int measureReturnLoss(byte[] ant) {
        // Returns -1 when no backend exists; the antenna array passes through unchanged.
        isMethodConnect();
        int value = -1;
        if (mRFIDFactory != null) {
            value = mRFIDFactory.measureReturnLoss(ant);
        }
        return value;
    }

    /**
     * Set module read protection related parameters
     *
     * @param password You need to enter the access password
     * @param type     Read protection type
     */
    public int protectedMode(String password, int type, String cmdstring) {
        // Returns -1 when no backend exists; exceptions are not caught.
        isMethodConnect();
        int value = -1;
        if (!isReaderInit()) {
            return value;
        }
        if (mRFIDFactory != null) {
            value = mRFIDFactory.protectedMode(password, type, cmdstring);
        }
        return value;
    }

    /**
     * read data by tid
     */
    public String readDataByTid(String cmdStr, int tidLen, int bank, int address, String accessPwd) {
        // Returns null when no backend exists or the call throws.
        isMethodConnect();
        if (!isReaderInit()) {
            return null;
        }
        String data = null;
        if (mRFIDFactory != null) {
            try {

                data = mRFIDFactory.readDataByTid(cmdStr, tidLen, bank, address, accessPwd);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Read tag information (extended)
     */
    public TagResult readTagExt(String epcstr, int bank, int Words_Adr, int dateLength, String access_pwd) {
        // Returns a fresh TagResult when no backend exists or the call throws.
        isMethodConnect();
        TagResult result = new TagResult();
        if (!isReaderInit()) {
            return result;
        }
        if (mRFIDFactory != null) {
            try {
                result = mRFIDFactory.readTagExt(epcstr, bank, Words_Adr, dateLength, access_pwd);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();

            }
        }
        return result;
    }

    /**
     * register receiver callback
     */
    public void registerCallback(IRfidCallback mCallback) {
        // The callback is saved only when a backend exists; otherwise nothing is stored and a
        // later connect has nothing to register. A null argument is stored before hashCode throws,
        // so it also clears the saved callback.
        isMethodConnect();

        if (mRFIDFactory != null) {
            try {
                mIRfidCallback = mCallback;
                mRFIDFactory.registerCallback(mCallback, mCallback.hashCode());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * scan rfid
     */
    public int scanRfid() {
        // Returns -1 when no backend exists or the call throws.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            try {
                result = mRFIDFactory.scanRfid();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return result;
    }


    /**
     * send User command
     *
     * @param data command bytes
     * @return 0:success，!0:fail
     */
    public int sendCommand(byte[] data) {

        // Sends raw bytes without isMethodConnect, so it never powers on or reconnects first.
        // Returns -1 when no backend exists or the call throws.
        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            try {
                result = mRFIDFactory.sendCommand(data);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Set the module operation baud rate
     */

    public int setBaudRate(int baudRate) {
        // Returns -1 when no backend exists; otherwise it returns the backend's code.
        isMethodConnect();
        int value = -1;
        if (mRFIDFactory != null) {
            value = mRFIDFactory.setBaudRate(baudRate);
        }
        return value;
    }

    /**
     * Set whether to activate reading for notification
     *
     * @param enable whether the beep is enabled
     */
    public int setBeepEnable(boolean enable) {
        // Changes only SoundTool. It always returns 0 and needs no backend.
        SoundTool.getInstance().setEnable(enable);
        return 0;
    }

    /**
     * @param level beep volume
     */
    public int setBeepVolume(int level) {
        // The result comes from SoundTool, not from the module.
        return SoundTool.getInstance().setVolume(level);
    }

    /**
     * set mask
     */
    public int setCfgMask(int group, int mem_bank, int sa, String maskDate) {
        // Returns the backend's code directly; -1 when no backend exists.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        if (mRFIDFactory != null) {
            return mRFIDFactory.setCfgMask(group, mem_bank, sa, maskDate);
        }
        return -1;
    }

    /**
     * Set parameters
     */
    public int setCfgParameter(int target, int antenna, String session, int qValue) {
        // session is passed as a String; -1 when no backend exists.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        if (mRFIDFactory != null) {
            return mRFIDFactory.setCfgParameter(target, antenna, session, qValue);
        }
        return -1;
    }

    /**
     * set query antenna
     */
    public int setCheckAnt(int startAntId) {
        // Returns -1 when no backend exists; exceptions are not caught.
        isMethodConnect();
        int value = -1;
        if (mRFIDFactory != null) {
            value = mRFIDFactory.setCheckAnt(startAntId);
        }
        return value;
    }

    /**
     * setting custom frequency
     */
    public int setCustomRegion(int regionCount, int startAreaIndex, int endAreaIndex, int hmbw) {
        // The backend call takes five values: the constant 255 goes in second place, and the four
        // arguments fill the rest in order.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            try {
                result = mRFIDFactory.setCustomRegion(regionCount, 255, startAreaIndex, endAreaIndex, hmbw);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * setting dwell time
     */
    public int setDwellTime(int dwellTime) {
        // Returns 260 when supportSettingInvParamter refuses. That check runs after the -1 check
        // for a missing backend.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        if (!supportSettingInvParamter()) {
            return 260;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            return mRFIDFactory.setDwellTime(dwellTime);
        }
        return result;
    }

    /**
     * set ex10 Profile
     **/
    public int setExtProfile(int profile) {
        // Returns -1 when no backend exists; exceptions are not caught.
        isMethodConnect();
        int value = -1;
        if (mRFIDFactory != null) {
            value = mRFIDFactory.setExtProfile(profile);
        }
        return value;
    }

    /**
     * @param channelStart hopping frequency start channel
     * @param channelEnd   hopping frequency end channel
     */
    public int setFrequencyRegion(FrequencyRegion region, int channelStart, int channelEnd) {
        // Sends region.getRegion() with the channel range. A null region throws inside the try and
        // yields -1.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            try {
                result = mRFIDFactory.setFrequencyRegion(region.getRegion(), channelStart, channelEnd);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * Impinj tag ID parameter settings
     */
    public int setImpinjScanIDParam(int id, int paramSelector, int key, String encryptKey) {
        // The arguments pass through unchanged; -1 when no backend exists.
        isMethodConnect();
        int value = -1;
        if (mRFIDFactory != null) {
            value = mRFIDFactory.setImpinjScanIDParam(id, paramSelector, key, encryptKey);
        }
        return value;
    }

    /**
     * Impinj tag parameter settings
     */
    public int setImpinjScanParam(int qt_memsave, int fastID, int dataindex, int datalen, int session, int timeout, int pc) {
        // All seven values pass through unchanged; -1 when no backend exists.
        isMethodConnect();
        int value = -1;
        if (mRFIDFactory != null) {
            value = mRFIDFactory.setImpinjScanParam(qt_memsave, fastID, dataindex, datalen, session, timeout, pc);
        }
        return value;
    }

    /**
     * set inventory match data
     */
    public int setInventoryMatchData(int i, List<String> data) {
        // The list passes unchanged; -1 when no backend exists.
        isMethodConnect();
        int result = -1;
        if (mRFIDFactory != null) {
            result = mRFIDFactory.setInventoryMatchData(i, data);
        }
        return result;
    }

    /**
     * @param rfidParameter
     * @return 0: Set successfully
     * @deprecated set inventory Parameter
     */
    @Deprecated
    public int setInventoryParameter(RfidParameter rfidParameter) {
        // Has no scene-mode check, unlike the single-value inventory setters below.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            try {
                result = mRFIDFactory.setInventoryParameter(rfidParameter);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * set weak RSSI
     *
     * @param rssival signal limit (0~110)
     * @return 0:set successfully (255：Parameter error )
     */
    public int setInventoryRssiLimit(int rssival) {
        // Possible results, in the order they are checked: -1 with no backend, 261 when the module
        // lacks the limit, 260 when supportSettingInvParamter refuses, 255 when rssival is outside
        // 0 to 110, otherwise the backend's code. Example: 120 on a supporting module in
        // CUSTOM_MODE logs the value and returns 255 without a module call.
        isMethodConnect();
        int value = -1;
        if (mRFIDFactory != null) {

            if (!isSupportInventoryRssiLimit()) {
                Log.d(TAG, "isSupportInventoryRssiLimit  false");
                value = 261;
            } else {
                if (!supportSettingInvParamter()) {
                    return 260;
                }
                if (rssival >= 0 && rssival <= 110) {
                    value = mRFIDFactory.setInventoryRssiLimit(rssival);
                } else {
                    DeviceStringUtils.logDebug(rssival, "isSupportInventoryRssiLimit  rssi : ", TAG);
                    value = 255;
                }
            }
        }
        return value;
    }

    /**
     * set inventory scene mode
     */
    public int setInventorySceneMode(InventorySceneMode mode) {
        // Not gated by supportSettingInvParamter. This method itself writes no preference,
        // although supportSettingInvParamter reads the stored mode for royalRay.
        isMethodConnect();
        int value = -1;
        if (mRFIDFactory != null) {
            value = mRFIDFactory.setInventorySceneMode(mode);
        }
        return value;
    }

    /**
     * set default access password
     *
     * @param password Input the default password
     * @return int
     */
    public int setInventoryWithPassword(String password) {
        // Returns -1 when no backend exists; exceptions are not caught.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int value = -1;
        if (mRFIDFactory != null) {
            value = mRFIDFactory.setInventoryWithPassword(password);
        }
        return value;
    }

    /**
     * set inventory timeout
     */
    public int setInventoryWithScanTime(int time) {
        // Not gated by supportSettingInvParamter; -1 when no backend exists.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int value = -1;
        if (mRFIDFactory != null) {
            value = mRFIDFactory.setInventoryWithScanTime(time);
        }
        return value;
    }

    /**
     * Set Session
     *
     * @param option session
     */
    public int setInventoryWithSession(int option) {
        // The scene-mode check runs only once a backend exists, so with no backend the result is
        // -1, not 260.
        isMethodConnect();
        if (mRFIDFactory != null) {
            if (!supportSettingInvParamter()) {
                return 260;
            }
            return mRFIDFactory.setInventoryWithSession(option);
        }
        return -1;
    }

    /**
     * setting inventory start Q value
     *
     * @param qvalue start Q value
     */
    public int setInventoryWithStartQvalue(int qvalue) {
        // Follows the same order as setInventoryWithSession: -1 without a backend, then 260, then
        // the backend's code.
        isMethodConnect();
        if (mRFIDFactory != null) {
            if (!supportSettingInvParamter()) {
                return 260;
            }
            return mRFIDFactory.setInventoryWithStartQvalue(qvalue);
        }
        return -1;
    }

    /**
     * set Inventory group
     *
     * @param option Choose A or B
     * @return int
     */
    public int setInventoryWithTarget(int option) {
        // Checks for a backend first and the scene mode second, then forwards the option.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        if (!supportSettingInvParamter()) {
            return 260;
        }
        int group = -1;
        if (mRFIDFactory != null) {
            group = mRFIDFactory.setInventoryWithTarget(option);
        }
        return group;
    }

    /**
     * set module power
     */
    public int setOutputPower(int power) {
        // Not gated by the scene-mode check; -1 when no backend exists or the call throws.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            try {

                result = mRFIDFactory.setOutputPower(power);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {

                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * set power boost
     */
    public int setPowerBoost(int value) {
        // Returns -1 when no backend exists; exceptions are not caught.
        isMethodConnect();
        int result = -1;
        if (mRFIDFactory != null) {
            result = mRFIDFactory.setPowerBoost(value);
        }
        return result;
    }

    /**
     * setting Profile
     */
    public int setProfile(RfidProfile profile) {
        // Gated by supportSettingInvParamter, which returns 260. It sends profile.value(); a null
        // profile throws inside the try and yields -1.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }

        if (!supportSettingInvParamter()) {
            return 260;
        }

        int value = -1;
        if (mRFIDFactory != null) {
            try {
                value = mRFIDFactory.setProfile(profile.value());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * set default query area
     *
     * @param memBank QueryMemBank
     * @param dataAddr data address
     * @param dateLen  data length
     */
    public int setQueryMemoryBank(QueryMemBank memBank, int dataAddr, int dateLen) {
        // Returns -1 when no backend exists or the call throws.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            try {
                result = mRFIDFactory.setQueryMemoryBank(memBank, dataAddr, dateLen);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 设置盘点的数据存储区
     *
     * @param queryMode 盘点的数据存储区，0:(EPC)  1:(EPC,TID) 2:(EPC,USER)
     */
    @Deprecated
    public int setQueryMode(int queryMode) {
        // Maps the old integer to a bank and a length, with the address always 0. Mode 0 gives EPC
        // with length 0, mode 1 gives EPC_TID, and mode 2 gives EPC_USER, both with length 6. Any
        // other value leaves the bank null and still sends it with length 6.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        int mac = 0;
        byte blen = 6;
        if (mRFIDFactory != null) {
            try {

                QueryMemBank memBank01 = null;
                switch (queryMode) {
                    case 0:
                        memBank01 = QueryMemBank.EPC;
                        blen = 0;
                        break;
                    case 1:
                        memBank01 = QueryMemBank.EPC_TID;
                        break;
                    case 2:
                        memBank01 = QueryMemBank.EPC_USER;
                        break;
                    default:
                        break;
                }

                result = mRFIDFactory.setQueryMemoryBank(memBank01, mac, blen);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * setting Identification distance
     *
     * @param range distance
     * @return int
     */
    public int setRange(int range) {
        // Returns -1 when no backend exists or the call throws.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            try {
                result = mRFIDFactory.setRange(range);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * set read protection mode
     *
     * @param rfidMode 0：Read protection mode, 1：Answer mode
     * @param value    mode value
     * @param password access password
     * @return int
     */
    public int setReaderProtectedMode(int rfidMode, int value, String password) {
        // Returns -1 when no backend exists; exceptions are not caught.
        isMethodConnect();
        int result = -1;
        if (mRFIDFactory != null) {
            result = mRFIDFactory.setReaderProtectedMode(rfidMode, value, password);
        }
        return result;
    }


    /**
     * Set whether to display the dbm value
     */
    public void setRssiInDbm(boolean isdbm) {
        // Updates the in-memory flag read by getRssiInDbm and saves it under SPKey.KEY_IS_DBM. It
        // needs mContext but no backend.
        StateCons.isdBm = isdbm;
        SharedPreferencesUtils.putBoolean(mContext, SPKey.KEY_IS_DBM, isdbm);
    }

    /**
     * setting tag scan interval
     */
    public int setScanInterval(int time) {
        // Gated by supportSettingInvParamter, which returns 260. Returns -1 when no backend exists
        // or the call throws.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        if (!supportSettingInvParamter()) {
            return 260;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            try {
                result = mRFIDFactory.setScanInterval(time);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * setting short-distance mode
     */
    public int setShortRangeFlag(int group, String ant, String dataPrefix, int sA, int dataLen, int sl, String accessPwd, int targetRssi, int dataAddress) {
        // The nine arguments are forwarded unchanged; getShortRangeFlag takes a different argument
        // list.
        isMethodConnect();
        int value = -1;
        if (mRFIDFactory != null) {
            value = mRFIDFactory.setShortRangeFlag(group, ant, dataPrefix, sA, dataLen, sl, accessPwd, targetRssi, dataAddress);
        }
        return value;
    }

    /**
     * set scan module information callback
     */
    public void setSwitchCallback(ModelInfoCallback callback) {
        // Only switchConnGrip reads this callback; setting null stops its reports.
        modelInfoCallback = callback;
    }

    /**
     * Set the multi tag focus switch
     */
    public int setTagFocus(int on) {
        // Maps to the backend's setFocus; -1 when no backend exists or the call throws.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            try {

                result = mRFIDFactory.setFocus(on);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * setting query antenna sequence
     */
    public int setTagQueting(int antCount, int antTime) {
        // Returns -1 when no backend exists; exceptions are not caught.
        isMethodConnect();
        int value = -1;
        if (mRFIDFactory != null) {
            value = mRFIDFactory.setTagQueting(antCount, antTime);
        }
        return value;
    }

    /**
     * set work area
     *
     * @param code CountryCode
     * @return int
     */
    public int setWorkRegion(CountryCode code) {
        // Sends the constant's name string. A null code makes name() throw; the catch leaves mcode
        // null, and 255 is returned.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        String mcode = null;
        try {
            mcode = code.name();

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(mcode)) {
            return 255;
        }
        int data = -1;
        if (mRFIDFactory != null) {
            data = mRFIDFactory.SetWorkRegion(mcode);
        }
        return data;
    }

    public void startBeep() {
        // Plays sound 1 through SoundTool; there is no module call.
        SoundTool.getInstance().playSound(1);
    }

    /**
     * Light up the light according to epc or tid
     */
    public int startInventoryLed(int mod, List<String> list) {

        // A mod outside 0 to 1 returns -1 without reaching the backend; the list passes unchanged.
        isMethodConnect();

        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null && mod >= 0 && mod <= 1) {
            result = mRFIDFactory.startInventoryLed(mod, list);
        }
        return result;
    }

    /**
     * Light up the light according to epc or tid
     */
    public int startInventoryLedMix(int ledMod, List<String> list) {

        // A ledMod outside 0 to 1 returns -1 without reaching the backend; the list passes
        // unchanged.
        isMethodConnect();

        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null && ledMod >= 0 && ledMod <= 1) {
            result = mRFIDFactory.startInventoryLedMix(ledMod, list);
        }
        return result;
    }

    /**
     * start single scan and timeout inventory function
     */
    public int startInventoryWithTimeout(int timeoutValue) {
        // timeoutValue is in seconds and must be 0 to 36000; otherwise 255 is returned. It is
        // converted to milliseconds: 5 becomes 5000, and 36000 becomes 36,000,000, which fits in
        // an int.
        log(DeviceStringUtils.concat(timeoutValue, "startInventoryWithTimeout() "));
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        if (timeoutValue < 0 || timeoutValue > 36000) {
            return 255;
        }
        mTimeoutInv = timeoutValue * 1000;
        int result = startRead();
        if (result == 0) {
            // Runs only after startRead returns 0. Removing the old message first leaves one
            // pending stop, so a repeat call restarts the countdown. Zero seconds posts nothing.
            if (mTimeoutInv != 0 && mHandler != null) {
                mHandler.removeMessages(MSG_TIMEOUT);
                mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, mTimeoutInv);
            }
        }
        return result;
    }

    /**
     * @deprecated start single scan
     */
    @Deprecated
    public int startRead() {
        // On the startInventoryWithTimeout path, this runs isMethodConnect a second time.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            try {

                result = mRFIDFactory.startRead();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * @param mod scene mode
     */
    public int startSceneMode(int mod) {
        // Returns -1 when no backend exists; exceptions are not caught.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int value = -1;
        if (mRFIDFactory != null) {
            value = mRFIDFactory.startSceneMode(mod);
        }
        return value;
    }

    /**
     * stop scanning inventory
     */
    public int stopInventory() {
        // Cancels any pending timeout first, so a manual stop also stops the timer. There is no
        // isMethodConnect, so stopping never powers on or reconnects.
        removeTimeoutHandler();
        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            try {

                result = mRFIDFactory.stopInventory();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private void removeTimeoutHandler() {
        // Removes only the timeout message; no other message code is used.
        if (mHandler != null) {
            mHandler.removeMessages(MSG_TIMEOUT);
        }
    }

    /**
     * Stop the LED inventory
     */
    public int stopInventoryLed() {
        // No connect attempt first; -1 when no backend exists.
        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            result = mRFIDFactory.stopInventoryLed();
        }
        return result;
    }

    /**
     * stop scene mode
     */
    public int stopSceneMode() {
        // Returns -1 when no backend exists; exceptions are not caught.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int data = -1;
        if (mRFIDFactory != null) {
            data = mRFIDFactory.stopSceneMode();
        }
        return data;
    }

    /**
     * dissolve the receiver callback
     */
    public void unregisterCallback(IRfidCallback mCallback) {
        // Removes by the same hashCode key that registerCallback used. The saved callback is then
        // cleared whatever was passed, so later connects register nothing. A null argument throws
        // inside the try and the saved callback is still cleared.
        isMethodConnect();
        isReaderInit();
        if (mRFIDFactory != null) {
            try {

                mRFIDFactory.unregisterCallback(mCallback, mCallback.hashCode());
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        mIRfidCallback = null;
    }


    /**
     * Write the epc
     */
    public int writeEpc(String accessPwd, String epcStr) {
        // Returns -1 when no backend exists or the call throws.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int value = -1;
        if (mRFIDFactory != null) {
            try {

                value = mRFIDFactory.writeEpc(accessPwd, epcStr);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Write epc string
     */
    public int writeEpcString(String accessPwd, String epcStr) {
        // Reaches the backend's writeEpcString, a separate call from writeEpc; -1 when no backend
        // exists or the call throws.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int value = -1;
        if (mRFIDFactory != null) {
            try {

                value = mRFIDFactory.writeEpcString(accessPwd, epcStr);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * modify tag
     */
    public int writeTag(String access_pwd, String epcstr, int fAddr, int fLen, String writeData) {
        // The access password comes first and the EPC second, the reverse of readTag's order.
        // Returns -1 when no backend exists or the call throws.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int data = -1;
        if (mRFIDFactory != null) {
            try {

                data = mRFIDFactory.writeTag(access_pwd, epcstr, fAddr, fLen, writeData);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * modify tag by tid
     */
    public int writeTagByTid(String tidStr, int bank, int address, String password, String writeData) {
        // Returns -1 when no backend exists or the call throws.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int value = -1;
        if (mRFIDFactory != null) {
            try {

                value = mRFIDFactory.writeTagByTid(tidStr, bank, address, password, writeData);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * modify tag epc
     */
    public int writeTagEpc(String access_pwd, String epcstr, String writeData) {
        // Has no try block, so backend exceptions reach the caller.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int data = -1;
        if (mRFIDFactory != null) {

            data = mRFIDFactory.writeTagEpc(access_pwd, epcstr, writeData);
        }
        return data;
    }

    /**
     * modify tag epc
     */
    public int writeTagEpcByTid(String tid, String password, String writeData) {
        // Has no try block; -1 only when no backend exists.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int data = -1;
        if (mRFIDFactory != null) {

            data = mRFIDFactory.writeTagEpcByTid(tid, password, writeData);
        }
        return data;
    }

    /**
     * modify tag
     */
    public int writeTagExt(String access_pwd, String epcstr, int fAddr, int fLen, String writeData) {
        // Returns -1 when no backend exists or the call throws.
        isMethodConnect();
        if (!isReaderInit()) {
            return -1;
        }
        int result = -1;
        if (mRFIDFactory != null) {
            try {

                result = mRFIDFactory.writeTagExt(access_pwd, epcstr, fAddr, fLen, writeData);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
