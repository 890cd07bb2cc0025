/*
 * Singleton facade that powers the pogo-pin lines, selects a reader module, connects the
 * RfidManager and relays module status codes to a ModelInfoCallback. On SQ610 devices with a grip
 * attached (grip state 0) it selects "UProtocol", powers the grip line and calls toConnectForGrip;
 * in every other case it selects "royalRay" and calls toConnect, all RfidManager methods being
 * invoked by name through DeclaredMethodUtils. init resets shared static state before connecting,
 * and release and screenOFF disconnect, power off and drop the singleton so the next getInstance
 * builds a fresh one.
 */
package com.obrovik.usdk;

import android.content.Context;
import android.util.Log;

import com.obrovik.usdk.grip.ModelInfoCallback;
import com.obrovik.usdk.io.listener.BootGripListener;
import com.obrovik.usdk.io.rfid.ProtReader;
import com.obrovik.usdk.io.rfid.ProtocolReaderManager;
import com.obrovik.usdk.listener.InitListener;
import com.obrovik.usdk.receiver.ScreenUtils;
import com.obrovik.usdk.rfid.RfidManager;
import com.obrovik.usdk.rfid.util.DeclaredMethodUtils;
import com.obrovik.usdk.util.Handle53R;
import com.obrovik.usdk.util.InitStatus;
import com.obrovik.usdk.util.LogUtils;
import com.obrovik.usdk.util.OtgUtils;
import com.obrovik.usdk.util.SPKey;
import com.obrovik.usdk.util.ScanHeadUtils;
import com.obrovik.usdk.util.SharedPreferencesUtils;
import com.obrovik.usdk.util.SoundTool;
import com.obrovik.usdk.util.StateCons;

/*
 1、版本
 2、上、下电
 */
public class RFIDSDKManager {
    private volatile static RFIDSDKManager mInstance;
    private RfidManager mRfidManager;
    private InitListener mListener;
    private Context mContext;
    private ModelInfoCallback modelInfoCallback;

    private RFIDSDKManager() {
        Log.v("ver", "v_" + getSDKVersion());
    }

    /**
     * Creates the instance on first use and again after release or screenOFF has cleared it; a new
     * instance starts without callback, listener or context.
     */
    public static RFIDSDKManager getInstance() {
        if (mInstance == null) {
            synchronized (RFIDSDKManager.class) {
                mInstance = new RFIDSDKManager();
            }
        }
        return mInstance;
    }

    /**
     * 设置芯片开关回调
     * @param modelInfoCallback
     */
    public void setSwitchCallback(ModelInfoCallback modelInfoCallback) {
        this.modelInfoCallback = modelInfoCallback;
        // Reports the current grip state at once: 1 when absent, 0 when attached followed by 2 if
        // the reader is already connected, and nothing while the state is still -1.
        if(this.modelInfoCallback != null){
            if (UEventUtils.getInstance().isGripState() == 1) {
                this.modelInfoCallback.onModuleStatus(1);
            } else if (UEventUtils.getInstance().isGripState() == 0) {
                this.modelInfoCallback.onModuleStatus(0);
                if(mRfidManager != null){
                    if (mRfidManager.isConnected()) {
                        this.modelInfoCallback.onModuleStatus(2);
                    } else {
                        Log.i("TAG", "setSwitchCallback()  mRfidManager is no connect ");
                    }
                } else {
                    Log.i("TAG", "setSwitchCallback()  mRfidManager == null ");
                }
            }
        }
        if(mRfidManager != null){
            mRfidManager.setSwitchCallback(modelInfoCallback);
        }
    }

    /**
     * 获取SDK版本号
     * @return 版本号
     */
    public String getSDKVersion() {
        String versionName = null;
        try {
            versionName = BuildConfig.BUILD_DATE;
        } catch (Throwable e) {
            e.getMessage();
        }
        return versionName;
    }

    /**
     * Clears the protocol reader, re-enables UEventUtils' reaction to grip events, marks the UART
     * init as active and zeroes both stored RSSI settings.
     */
    private void setStatusReset() {
        ProtReader.clear();
        setIsUART(true);
        StateCons.mInitSuccessOnceRay = false;
        InitStatus.setInitUARTStatus(true);
        SharedPreferencesUtils.putInt(mContext, SPKey.RSSI, 0);
        SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_RSSI, 0);
    }

    /**
     * 初始化服务接口
     * @param context 应用上下文对象context
     * @param listener 初始化监听接口
     */
    public void init(Context context, InitListener listener) {
        // Runs only on the first call per process; on SQ610 it registers the grip observer, which
        // sets the grip state read below.
        UEventUtils.getInstance().initProjectName();
        this.mListener = listener;
        mContext = context;
        setStatusReset();
        // mContext is assigned first because RfidManager.getInstance is given it.
        initRfidManager();

        ScreenUtils.getInstance().initContext(mContext);
        ScreenUtils.getInstance().initScreenReceiver();

        if (mRfidManager != null) {
            if (UEventUtils.getInstance().isNewDevice()) {
                if (UEventUtils.getInstance().isGripState() == 0 ) {
                    DeclaredMethodUtils.declaredMethodString(mRfidManager, "setModule", "UProtocol");
                    powerON();
                    DeclaredMethodUtils.declaredMethodInit(mRfidManager, "toConnectForGrip", mListener);
                    // Returning here keeps the royalRay path below from also running.
                    return;
                }
                // Any state besides 0 and 1, such as -1 before the first grip event, is logged and
                // falls through to the royalRay connection.
                if (UEventUtils.getInstance().isGripState() != 1) {
                    LogUtils.v("RFIDSDKManager", "gripState : " + UEventUtils.getInstance().isGripState());
                }
            }
            DeclaredMethodUtils.declaredMethodString(mRfidManager, "setModule", "royalRay");
            powerON();
            DeclaredMethodUtils.declaredMethodInit(mRfidManager, "toConnect", mListener);
        }
    }

    /**
     * Connects the grip reader at the Bluetooth address mac (UProtocol over BLE); the result
     * reaches the listener.
     */
    public void initBTtoMac(Context context, String mac, InitListener listener) {
        this.mListener = listener;
        mContext = context;
        initRfidManager();
        if (mRfidManager != null) {
            // Unlike init, no status reset or power-on happens here and the module is UProtocol
            // regardless of grip state.
            DeclaredMethodUtils.declaredMethodString(mRfidManager, "setModule", "UProtocol");
            DeclaredMethodUtils.declaredMethodBle(mRfidManager, "connectBLE", context, mac, mListener);
        }
    }

    /**
     * 屏幕开启
     */
    public void screenOn() {
        // Same module choice as init, but with a null listener, so the connect result is reported
        // to no one.
        setIsUART(true);
        initRfidManager();

        if (mRfidManager != null) {
            if (UEventUtils.getInstance().isNewDevice()) {
                if (UEventUtils.getInstance().isGripState() == 0 ) {
                    DeclaredMethodUtils.declaredMethodString(mRfidManager, "setModule", "UProtocol");
                    powerON();
                    DeclaredMethodUtils.declaredMethodInit(mRfidManager, "toConnectForGrip", null);
                    return;
                }
                if (UEventUtils.getInstance().isGripState() != 1) {
                    LogUtils.v("RFIDSDKManager", "gripState : " + UEventUtils.getInstance().isGripState());
                }
            }
            DeclaredMethodUtils.declaredMethodString(mRfidManager, "setModule", "royalRay");
            powerON();
            DeclaredMethodUtils.declaredMethodInit(mRfidManager, "toConnect", null);
        }
    }

    public void addBootGripListener(){
        ProtocolReaderManager.getInstance().setBootGripListener(mBootGripListener);
    }

    /**
     * Translates grip boot results into callback codes: 0 becomes 2, 1 becomes 3, other values are
     * ignored.
     */
    private BootGripListener mBootGripListener = new BootGripListener() {
        @Override
        public void shutdown(int i) {
            if(modelInfoCallback != null){
                if(i == 0){
                    modelInfoCallback.onModuleStatus(2);
                } else if (i == 1){
                    modelInfoCallback.onModuleStatus(3);
                }
            }
        }
    };

    public void callbackModelInfoCallback(int state){
        if(modelInfoCallback != null){
            modelInfoCallback.onModuleStatus(state);
        }
    }

    /**
     * @param flag
     */
    public void enableScanHead(boolean flag) {
        ScanHeadUtils.enableScanHead(flag);
    }

    /**
     * 用于对 UHFSdk 接口进行更详细的控制
     * @return RfidManager
     */
    public RfidManager getRfidManager() {
        // Fetches the manager again on every call, so it is available even after disConnect set
        // the field to null.
        initRfidManager();
        return mRfidManager;
    }

    private void initRfidManager() {
        mRfidManager = RfidManager.getInstance(mContext);
    }

    /**
     * 释放SDK使用的资源接口和下电
     */
    public void release() {
        // Clearing the UART status first makes UEventUtils ignore grip changes during teardown.
        InitStatus.setInitUARTStatus(false);
        ScreenUtils.getInstance().cancelScreenReceiver();
        StateCons.mInitSuccessOnceRay = false;
        disConnect();
        SoundTool.getInstance().release();
        Handle53R.disConnect53RHandle();
        powerOFF();
        // Dropping the singleton discards the callback and context; init must run again on the
        // next instance.
        if (mInstance != null) {
            mInstance = null;
        }
    }

    /**
     * 屏幕关闭
     */
    public void screenOFF() {
        // Unlike release, this keeps the UART status and screen receiver, so powerUp can reconnect
        // later.
        disConnect();
        powerOFF();
        if (mInstance != null) {
            mInstance = null;
        }
    }

    private boolean disConnect() {
        boolean result = false;
        if (mRfidManager != null) {
            result = mRfidManager.disConnect();
        }
        // The field is cleared even when disconnect fails, so callers must call initRfidManager
        // before reuse.
        mRfidManager = null;
        return result;
    }

    /**
     * 切换模组
     * @param enable 为false时先停止盘点
     * @param moduleName 切换的模组名称：royalRay、UProtocol
     * @return true 成功; false 失败
     */
    public boolean switchDevice(boolean enable, String moduleName) {
        // Disconnects only a connected reader; with enable false, inventory is stopped before the
        // disconnect.
        if (mRfidManager != null && mRfidManager.isConnected()) {
            if (!enable) {
                mRfidManager.stopInventory();
            }
            LogUtils.v("UHF","listener disConnect:"+mRfidManager.disConnect());
        }
        // The module is set and power applied even when nothing was connected; success comes only
        // from switchConnGrip.
        DeclaredMethodUtils.declaredMethodString(mRfidManager, "setModule", moduleName);
        powerON();
        return DeclaredMethodUtils.declaredMethod(mRfidManager, "switchConnGrip");
    }

    /**
     * Enables exactly one line: the grip line on SQ610 with a grip attached, otherwise the plain
     * pogo-pin line.
     */
    private boolean powerON() {
        if (UEventUtils.getInstance().isNewDevice() && UEventUtils.getInstance().isGripState() == 0) {
            return OtgUtils.setPOGOPINGripEnable(true);
        }
        return OtgUtils.setPOGOPINEnable(true);
    }

    private boolean powerOFF() {
        // On SQ610 the grip line is also switched off, but the returned value reflects only the
        // plain pogo-pin line.
        if (UEventUtils.getInstance().isNewDevice()) {
            OtgUtils.setPOGOPINGripEnable(false);
        }
        return OtgUtils.setPOGOPINEnable(false);
    }

    private void setIsUART(boolean isUART) {
        UEventUtils.getInstance().setIsUART(isUART);
    }

    /*---------------------------------53R------------------------------------------*/

    /**
     * 通过该接口切换成53R（GRIP）使用
     * @param enable
     */
    public void isSupport53R(boolean enable) {
        Handle53R.isSupport53R(enable);
    }
}
