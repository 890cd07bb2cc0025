/*
 * Watches a kernel uevent path for a pogo-pin attachment and reports to one UEventListener whether
 * a module is present (0), absent (1) or the event file is missing (-1). The project name from the
 * "pwv.project" setting property picks between SQ53S and SQ610 paths, falling back to the SQ53S
 * ones. addModuleListener must be called first: it creates the DeviceManager that the observer and
 * getProjectName rely on, then either starts observing or reports -1. Each matching event rereads
 * a setting property keyed by "File-" plus the pogo id path, and callState drops repeats of the
 * last delivered state.
 */
package com.obrovik.uevent.observer;

import android.device.DeviceManager;
import android.os.UEventObserver;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class UEventManager {

    private UEventListener moduleStateListener;
    private UEventObserver uEventObserver;
    private String TAG = UEventManager.class.getSimpleName();
    /**
     * Starts at -2, a value callState is never asked to deliver, so the first reported state
     * always reaches the listener.
     */
    private int mState = -2;
    private final String SQ53S = "SQ53S";
    private final String SQ610 = "SQ610";

    private DeviceManager mDeviceManager;
    private String mProjectName;

    private final String mPogoidEventPogoid_53S = "/sys/devices/virtual/pogoid_event/pogoid_event/pogoid";
    private final String mPogoidEventPogoid_610 = "/sys/kernel/oem_urv/pogo/backup_pogo_attach_detach";
    private final String mPogoidPogoid_53S = "/sys/class/pogo/pogo_pin/pogo_id";
    private final String mPogoidPogoid_610 = "/sys/kernel/oem_urv/pogo/backup_pogo_attach_detach";
    private final String mPogoidEvent_53S = "/devices/virtual/pogoid_event/pogoid_event";
    private final String mPogoidEvent_610 = "/devices/virtual/backpogo_event_class/backpogo_event";

    /**
     * Maps presence to the listener's codes: true gives 0, false gives 1.
     */
    private void callbackState(boolean state) {
        callState(state ? 0 : 1);
    }

    private void callState(int state) {
        // With no listener the state is not recorded either, so the same value is still delivered
        // once a listener is set.
        if (moduleStateListener != null && mState != state) {
            mState = state;
            if (moduleStateListener != null) {
                moduleStateListener.listener(state);
            }
        }
    }

    //-2 未注册
    //-1 设备不能
    // 0 有UHF
    // 1 没有UHF
    private void setModuleListener() {
        try {
            // At most one observer per instance; a second addModuleListener only replaces the
            // listener.
            if (uEventObserver == null) {
                uEventObserver = new UEventObserver() {

                    @Override
                    public void onUEvent(final UEvent event) {

                        try {
                            // If mDeviceManager could not be created this throws, and the catch
                            // below swallows the event without a callback.
                            String state = mDeviceManager.getSettingProperty("File" + "-" + getPogoidPogoid());
                            boolean isExsit;
                            if (TextUtils.isEmpty(state)) {
                                state = "";
                            }
                            state = state.trim();
                            // Only an exact "0" after trimming counts as present; a null or empty
                            // property becomes "" and reports absent (1).
                            isExsit = TextUtils.equals(state, "0");
                            callbackState(isExsit);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                };
                // Limits events to those carrying the project's DEVPATH, e.g.
                // "DEVPATH=/devices/virtual/backpogo_event_class/backpogo_event" on SQ610.
                uEventObserver.startObserving("DEVPATH=" + getPogoidEvent());
                // Reports the current state right away instead of waiting for the first event;
                // checkModuleState's -1 and -2 both end up as absent (1).
                callbackState(checkModuleState() == 0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 or 1 from the setting property, -1 when the event file does not exist and -2 on
     * any exception; it builds its own DeviceManager instead of using mDeviceManager.
     */
    private int checkModuleState() {
        int result = -1;
        try {
            File file = new File(getPogoidEventPogoid());
            if (file.exists()) {
                String state = new DeviceManager().getSettingProperty("File" + "-" + getPogoidPogoid());
                Log.d(TAG, "checkModuleState: " + state);
                if (TextUtils.isEmpty(state)) {
                    state = "";
                }
                state = state.trim();
                result = TextUtils.equals(state, "0") ? 0 : 1;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            result = -2;
        }
        return result;
    }

    public void addModuleListener(UEventListener moduleStateListener) {
        try {
            if (mDeviceManager == null)
                mDeviceManager = new DeviceManager();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        this.moduleStateListener = moduleStateListener;
        // The event file's existence decides whether observing is possible at all; without it the
        // listener gets -1 once.
        File file = new File(getPogoidEventPogoid());
        if (file.exists()) {
            setModuleListener();
        } else {
            callState(-1);
        }
    }

    /**
     * Empty or unrecognised project names fall back to the SQ53S path; on SQ610 this and
     * getPogoidPogoid return the same file.
     */
    private String getPogoidEventPogoid() {
        String project = getProjectName();
        if (!TextUtils.isEmpty(project)) {
            if (project.equals(SQ53S)) {
                return mPogoidEventPogoid_53S;
            } else if (project.equals(SQ610)) {
                return mPogoidEventPogoid_610;
            }
        }
        return mPogoidEventPogoid_53S;
    }

    private String getPogoidPogoid() {
        String project = getProjectName();
        if (!TextUtils.isEmpty(project)) {
            if (project.equals(SQ53S)) {
                return mPogoidPogoid_53S;
            } else if (project.equals(SQ610)) {
                return mPogoidPogoid_610;
            }
        }
        return mPogoidPogoid_53S;
    }

    private String getPogoidEvent() {
        String project = getProjectName();
        if (!TextUtils.isEmpty(project)) {
            if (project.equals(SQ53S)) {
                return mPogoidEvent_53S;
            } else if (project.equals(SQ610)) {
                return mPogoidEvent_610;
            }
        }
        return mPogoidEvent_53S;
    }

    private String getProjectName() {
        // Only a non-empty name is cached, so a failed or empty read is retried on every later
        // call.
        if (TextUtils.isEmpty(mProjectName)) {
            try {
                mProjectName = mDeviceManager.getSettingProperty("pwv.project");
            } catch (Throwable e) {
                e.printStackTrace();
            }
            Log.v(TAG, "ProjectName :" + mProjectName);
        }
        return mProjectName;
    }
}
