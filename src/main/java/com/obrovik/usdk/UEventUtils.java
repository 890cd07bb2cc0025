/*
 * Holds the process-wide grip attachment state for SQ610 devices. initProjectName runs once and,
 * on SQ610, registers a UEventManager listener that stores the raw state and reports removals.
 * After the first report, while UART init is active, an attach powers the grip line and schedules
 * a connect attempt on a main-looper handler; a removal powers it off and switches back to
 * royalRay. The handler retries every 3000 ms while the grip stays attached and the screen is off
 * or the connect fails.
 */
package com.obrovik.usdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obrovik.uevent.observer.UEventListener;
import com.obrovik.uevent.observer.UEventManager;
import com.obrovik.usdk.receiver.ScreenUtils;
import com.obrovik.usdk.util.DeviceManagerCustom;
import com.obrovik.usdk.util.InitStatus;
import com.obrovik.usdk.util.LogUtils;
import com.obrovik.usdk.util.OtgUtils;

public class UEventUtils {
    private boolean firstGripFlag = true;
    /**
     * Stays -1 until the first listener callback, and also on non-SQ610 devices; UEventManager
     * itself may report -1.
     */
    private int gripState = -1;
    private boolean mIsNewDevice = false;
    private static UEventUtils mUEventUtils;
    private boolean isUART = true;

    private boolean isInit = true;
    /**
     * Last code sent to the callback for grip events, used so that 3 is sent only once per failure
     * streak.
     */
    private int isGripState = 1;

    public static UEventUtils getInstance() {
        if (mUEventUtils == null) {
            mUEventUtils = new UEventUtils();
        }
        return mUEventUtils;
    }

    public void initProjectName(){
        // Guards one-time setup; later calls do nothing, even after release.
        if(isInit){
            isInit = false;
            firstGripFlag = true;
            try {
                String projectName = DeviceManagerCustom.getInstance().getProjectName();
                if(projectName != null ) {
                    if(projectName.equals("SQ610")){
                        mIsNewDevice = true;
                        event610();
                    }
                }
            } catch (Throwable e) {
            }
        }
    }

    public boolean isNewDevice() {
        return mIsNewDevice;
    }

    private final int MSG_CON = 0x00;
    private Handler gripHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MSG_CON:
                    // The grip was removed after this message was queued, so the retry loop stops.
                    if(gripState != 0)
                        return;
                    if (ScreenUtils.getInstance().getScreenStatus()) {
                        if(checkGripBoot()){
                            // On a successful switch, further status comes from the boot listener
                            // as 2 or 3.
                            RFIDSDKManager.getInstance().addBootGripListener();
                        }else {
                            // Reset to 0 or 1 by the next attach or removal, which lets a later
                            // failure report 3 again.
                            if(isGripState != 3){
                                isGripState = 3;
                                RFIDSDKManager.getInstance().callbackModelInfoCallback(3);
                            }
                            gripHandler.removeMessages(MSG_CON);
                            gripHandler.sendEmptyMessageDelayed(MSG_CON,3000);
                        }
                    } else {
                        // With the screen off no connect is tried; the check repeats every 3000
                        // ms.
                        gripHandler.removeMessages(MSG_CON);
                        gripHandler.sendEmptyMessageDelayed(MSG_CON,3000);
                    }
                    break;
            }
        }
    };

    private boolean checkGripBoot(){
        boolean status = RFIDSDKManager.getInstance().switchDevice(false,"UProtocol");
        if(!status){
            LogUtils.v("UHF"," canRead() and  canWrite()    no   usb ");
        }
        return status;
    }

    private void event610() {
        UEventManager uEventManager = new UEventManager();
        uEventManager.addModuleListener(new UEventListener() {
            @Override
            public void listener(int state) {
                // Events are ignored while isUART is false, and gripState is left unchanged.
                if(!isUART)
                    return;
                gripState = state;
                if (state == 0) {
                    isGripState = 0;
                } else if (state == 1) {
                    isGripState = 1;
                    // Removal is reported immediately; attachment is reported later through the
                    // connect outcome.
                    RFIDSDKManager.getInstance().callbackModelInfoCallback(isGripState);
                }
                // The first report is the initial state sent during registration; init handles
                // power and connection for it.
                if(firstGripFlag){
                    firstGripFlag = false;
                    return;
                }
                if(InitStatus.getInitUARTStatus()){
                    // Drops any pending retry before acting on the new state.
                    gripHandler.removeCallbacksAndMessages(null);
                    if (gripState == 0) {
                        OtgUtils.setPOGOPINGripEnable(true);
                        gripHandler.removeMessages(MSG_CON);
                        gripHandler.sendEmptyMessageDelayed(MSG_CON,100);
                    } else {
                        OtgUtils.setPOGOPINGripEnable(false);
                        if (ScreenUtils.getInstance().getScreenStatus()) {
                            // Switching back to royalRay is skipped while the screen is off;
                            // screenOn selects the module later.
                            RFIDSDKManager.getInstance().switchDevice(true,"royalRay");
                        }
                    }
                }
            }
        });
    }

    public int isGripState() {
        return gripState;
    }

    public void setIsUART(boolean isUART) {
        this.isUART = isUART;
    }
}
