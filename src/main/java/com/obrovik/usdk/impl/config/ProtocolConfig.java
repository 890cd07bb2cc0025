/*
 * Turns an inventory scene mode into a concrete RfidParameter, taking power (and, in custom mode,
 * the other fields) from SharedPreferences, and hands it to ProtocolReaderManager; when that call
 * returns 0 the chosen mode is saved back to preferences. A second path,
 * setInventoryIngChangeConfig, watches how fast a map of seen tags grows between calls and
 * switches the reader between three timing presets. That path keeps its state in static fields
 * shared by all callers, and clearInventoryChangeConfig resets the count it compares against.
 */
package com.obrovik.usdk.impl.config;

import android.content.Context;
import android.util.Log;

import com.obrovik.usdk.bean.RfidParameter;
import com.obrovik.usdk.bean.enums.InventorySceneMode;
import com.obrovik.usdk.bean.enums.RfidProfile;
import com.obrovik.usdk.bean.enums.SESSION;
import com.obrovik.usdk.bean.enums.Target;
import com.obrovik.usdk.io.rfid.ProtocolReaderManager;
import com.obrovik.usdk.parameters.DefParameterProt;
import com.obrovik.usdk.util.DevType;
import com.obrovik.usdk.util.SPKey;
import com.obrovik.usdk.util.SharedPreferencesUtils;

import java.util.concurrent.ConcurrentMap;

public class ProtocolConfig {
    /**
     * Map size seen on the previous setInventoryIngChangeConfig call; growth is measured against
     * it.
     */
    private static long lastNum;
    /**
     * Interval last pushed by the timing presets: 0, 20 or 60. Because it starts at 0, an early
     * call with one to four new entries changes nothing.
     */
    private static int interval = 0;
    private static ProtocolConfig mProtocolConfig;

    /**
     * Lazily creates the single instance on the first call, with no locking.
     */
    public static ProtocolConfig getInstance() {
        if (mProtocolConfig == null) {
            mProtocolConfig = new ProtocolConfig();
        }
        return mProtocolConfig;
    }

    /**
     * Power fallback passed to SharedPreferencesUtils.getInt; setInventoryMode rewrites it to 30
     * or 33 on every call, so the mode methods see the value chosen there.
     */
    private int defPower = 30;

    private void log(String msg) {
        Log.d("config", msg);
    }

    /**
     * 省电模式
     */

    private int modeBatteryLife(Context context, boolean inventoryOnce, int dur, int timeOut) {
        // Fills only Target, Power and Rssi; every other field keeps its RfidParameter starting
        // value. Any exception, including one from the reader call, yields -1.
        int isSet = -1;
        try {
            RfidParameter rfidParameter = new RfidParameter();
            rfidParameter.Target = Target.TARGET_AB;
            rfidParameter.Power = SharedPreferencesUtils.getInt(context, SPKey.GRIP_POWER, defPower);
            rfidParameter.Rssi = 0;
            isSet = ProtocolReaderManager.getInstance().setInventoryParameter(rfidParameter);
        } catch (Exception e) {
            e.printStackTrace();
            isSet = -1;
        }

        return isSet;
    }

    /**
     * 最快模式
     */

    private int modeFastestMode(Context context, boolean inventoryOnce, int dur, int timeOut) {
        int isSet = -1;
        try {
            RfidParameter rfidParameter = new RfidParameter();
            rfidParameter.Target = (byte) Target.TARGET_AB;
            // A stored inventory type of 1 selects session S1; any other value sends the raw
            // session value 0xFD instead.
            int ivtType = SharedPreferencesUtils.getInt(context, SPKey.GRIP_IvtType, DefParameterProt.IvtType_Def);
            if (ivtType == 1) {
                rfidParameter.Session = SESSION.S1;
            } else {
                rfidParameter.Session = 0xFD;
            }

            // Profile 7 with dwell 50 and zero interval; Power comes from preferences with
            // defPower as the fallback.
            rfidParameter.Profile = (RfidProfile.PROFILE_7.value());
            rfidParameter.dwellTime = 50;
            rfidParameter.Interval = 0;
            rfidParameter.Power = SharedPreferencesUtils.getInt(context, SPKey.GRIP_POWER, defPower);
            rfidParameter.Rssi = 0;
            isSet = ProtocolReaderManager.getInstance().setInventoryParameter(rfidParameter);
        } catch (Exception e) {
            e.printStackTrace();
            isSet = -1;
        }

        return isSet;
    }

    /**
     * 最远距离
     */

    private int modeMaxRange(Context context, boolean inventoryOnce, int dur, int timeOut) {
        int isSet = -1;
        try {
            RfidParameter rfidParameter = new RfidParameter();
            rfidParameter.Target = (byte) Target.TARGET_AB;
            // Fixed session S0 and profile 11, with no preference lookup besides power.
            rfidParameter.Session = SESSION.S0;
            rfidParameter.Profile = (RfidProfile.PROFILE_11.value());
            rfidParameter.dwellTime = 50;
            rfidParameter.Interval = 0;
            rfidParameter.Power = SharedPreferencesUtils.getInt(context, SPKey.GRIP_POWER, defPower);
            rfidParameter.Rssi = 0;
            isSet = ProtocolReaderManager.getInstance().setInventoryParameter(rfidParameter);
        } catch (Exception e) {
            e.printStackTrace();
            isSet = -1;
        }

        return isSet;
    }


    /**
     * 平衡模式
     */

    private int modeBalancedPerformance(Context context, boolean inventoryOnce, int dur, int timeOut) {
        int isSet = -1;
        try {
            RfidParameter rfidParameter = new RfidParameter();
            rfidParameter.Target = (byte) Target.TARGET_AB;
            int ivtType = SharedPreferencesUtils.getInt(context, SPKey.GRIP_IvtType, DefParameterProt.IvtType_Def);
            if (ivtType == 1) {
                rfidParameter.Session = SESSION.S1;
            } else {
                rfidParameter.Session = 0xFD;
            }

            rfidParameter.Profile = (RfidProfile.PROFILE_7.value());
            rfidParameter.dwellTime = 50;
            rfidParameter.Interval = 0;
            // Same settings as the fastest mode except the power fallback is three below defPower,
            // e.g. 27 when defPower is 30 and 30 when it is 33; a stored GRIP_POWER overrides
            // both.
            rfidParameter.Power = SharedPreferencesUtils.getInt(context, SPKey.GRIP_POWER, defPower - 3);
            rfidParameter.Rssi = 0;
            isSet = ProtocolReaderManager.getInstance().setInventoryParameter(rfidParameter);

        } catch (Exception e) {
            e.printStackTrace();
            isSet = -1;
        }
        return isSet;
    }

    /**
     * 自定义模式
     */

    private int modeCustom(Context context, boolean inventoryOnce, int dur, int timeOut) {
        // Target, Profile, Power, QValue and Rssi all come from preferences, so this is the only
        // mode shaped by stored settings beyond power; dwell and interval stay fixed at 50 and 0,
        // and Session is not set.
        int isSet = -1;
        try {
            RfidParameter rfidParameter = new RfidParameter();
            rfidParameter.Target = SharedPreferencesUtils.getInt(context, SPKey.GRIP_TARGET, DefParameterProt.Target_Def);
            rfidParameter.Profile = (SharedPreferencesUtils.getInt(context, SPKey.GRIP_Profile, RfidProfile.PROFILE_7.value()));
            rfidParameter.dwellTime = 50;
            rfidParameter.Interval = 0;
            rfidParameter.Power = SharedPreferencesUtils.getInt(context, SPKey.GRIP_POWER, defPower);
            rfidParameter.QValue = SharedPreferencesUtils.getInt(context, SPKey.GRIP_QValue, DefParameterProt.QValue_Def);
            rfidParameter.Rssi = SharedPreferencesUtils.getInt(context, SPKey.GRIP_RSSI, DefParameterProt.QValue_Def);
            isSet = ProtocolReaderManager.getInstance().setInventoryParameter(rfidParameter);
        } catch (Exception e) {
            e.printStackTrace();
            isSet = -1;
        }

        return isSet;
    }

    public void clearInventoryChangeConfig() {
        // Only lastNum is reset and interval keeps its last preset, so the next call measures
        // growth from zero, e.g. a map of 7 entries counts as 7 new ones and picks the full-speed
        // preset.
        lastNum = 0;
    }

    public void setInventoryIngChangeConfig(ConcurrentMap<String, String> map, boolean isClear) {
        // The map size is read once into count, so the comparison and the stored lastNum use the
        // same value even if the map changes meanwhile.
        long count = (long) map.size();
        // Negative when the map has shrunk, which falls through to the idle preset just like zero
        // growth.
        long sub = count - lastNum;
        // Five or more new entries, or isClear, select interval 0 with dwell 50 and scan 20; the
        // reader is only called when the interval actually changes.
        if (sub >= 5 || isClear) {
            if (interval != 0) {
                interval = 0;
                RfidParameter rfidParameter = new RfidParameter();
                rfidParameter.Interval = interval;
                rfidParameter.TxoffTime = 0;
                rfidParameter.dwellTime = 50;
                rfidParameter.ScanTime = 20;
                ProtocolReaderManager.getInstance().setInventoryParameterChnage(rfidParameter.Interval, rfidParameter.dwellTime, rfidParameter.ScanTime, rfidParameter.TxoffTime);
                log("EnergyMode  parameter   " + interval);
            }
        } else {
            if (sub < 5 && sub >= 1) {
                // Moves to interval 20 from 60, and re-sends the 20 preset on each such call while
                // already at 20; at interval 0 nothing changes. From startup: sub 0 gives 60, then
                // sub 3 gives 20, then sub 6 gives 0.
                if (interval != 0) {
                    interval = 20;
                    RfidParameter rfidParameter = new RfidParameter();
                    rfidParameter.Interval = interval;
                    rfidParameter.TxoffTime = 6;
                    rfidParameter.dwellTime = 3;
                    rfidParameter.ScanTime = 5;
                    ProtocolReaderManager.getInstance().setInventoryParameterChnage(rfidParameter.Interval, rfidParameter.dwellTime, rfidParameter.ScanTime, rfidParameter.TxoffTime);
                    log("EnergyMode   parameter   " + interval);
                }
            } else {
                // No growth: interval 60, dwell 3, scan 5, txoff 0, sent once and not again until
                // another preset has been chosen.
                if (interval != 60) {
                    interval = 60;
                    RfidParameter rfidParameter = new RfidParameter();
                    rfidParameter.Interval = interval;
                    rfidParameter.TxoffTime = 0;
                    rfidParameter.dwellTime = 3;
                    rfidParameter.ScanTime = 5;
                    ProtocolReaderManager.getInstance().setInventoryParameterChnage(rfidParameter.Interval, rfidParameter.dwellTime, rfidParameter.ScanTime, rfidParameter.TxoffTime);
                    log("EnergyMode  parameter   " + interval);
                }
            }
        }
        // Stored after every branch so the next call compares against this size.
        lastNum = count;
    }

    /**
     * 设置扫描模式
     */
    public int setInventoryMode(Context context, boolean mInventoryOnce, InventorySceneMode mode, int dur, int scanTime) {
        // Resets the power fallback on each call, before any mode method reads it.
        if (DevType.isPhoneSystemEN(context)) {
            defPower = 30;
        } else {
            defPower = 33;
        }
        // Stays -1 if mode matches none of the five handled values, so nothing is saved.
        int isSetMode = -1;
        if (mode == InventorySceneMode.BATTERY_LIFE) {
            isSetMode = modeBatteryLife(context, mInventoryOnce, dur, scanTime);
        } else if (mode == InventorySceneMode.FULL_INVENTORY) {
            isSetMode = modeFastestMode(context, mInventoryOnce, dur, scanTime);
        } else if (mode == InventorySceneMode.REPEAT_READ) {
            isSetMode = modeMaxRange(context, mInventoryOnce, dur, scanTime);
        } else if (mode == InventorySceneMode.BALANCED_PERFORMANCE) {
            isSetMode = modeBalancedPerformance(context, mInventoryOnce, dur, scanTime);
        } else if (mode == InventorySceneMode.CUSTOM_MODE) {
            isSetMode = modeCustom(context, mInventoryOnce, dur, scanTime);
        }

        // Only a result of 0 stores mode.getValue() under GRIP_INVENTORY_SCENE_MODE; on any other
        // result the previously stored mode is left as it was.
        if (isSetMode == 0) {
            String name = SPKey.GRIP_INVENTORY_SCENE_MODE;
            boolean putInt = false;
            putInt = SharedPreferencesUtils.putInt(context, name, mode.getValue());
            Log.e("TAG", "getCurrentInvMode  : " + "putInt  " + putInt);

        }


        log(mode.getValue() + "    isSetMode  :  " + isSetMode);
        return isSetMode;
    }
}
