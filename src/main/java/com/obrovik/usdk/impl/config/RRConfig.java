/*
 * Holds one shared set of RFID inventory settings and pushes them to a ReaderHelp reader.
 * setInventoryMode picks a scene mode and records the chip type, module type and firmware. The
 * chosen mode* method fills the Session, Profile, dwellTime, Interval, Power, Qvalue and mTarget
 * fields, and initReaderParameter writes them to the reader. setDefRange100 then sends the read
 * range, and the mode is saved on success. During a running inventory, the
 * setInventoryIngChangeConfig* methods retune interval and dwell from how fast the tag map grows.
 * They share lastNum and interval with clearInventoryChangeConfig.
 */
package com.obrovik.usdk.impl.config;

import android.content.Context;
import android.util.Log;

import com.rfid.transpacket.ReaderHelp;
import com.rfid.transpacket.ReaderParameter;
import com.obrovik.usdk.bean.enums.InventorySceneMode;
import com.obrovik.usdk.bean.enums.RfidProfile;
import com.obrovik.usdk.bean.enums.SESSION;
import com.obrovik.usdk.bean.enums.Target;
import com.obrovik.usdk.rfid.Reader;
import com.obrovik.usdk.util.DevType;
import com.obrovik.usdk.util.DeviceManagerCustom;
import com.obrovik.usdk.util.LogUtils;
import com.obrovik.usdk.util.SPKey;
import com.obrovik.usdk.util.SharedPreferencesUtils;
import com.obrovik.usdk.util.StateCons;
import com.obrovik.usdk.util.URssiUtils;

import java.util.concurrent.ConcurrentMap;

public class RRConfig {

    private static final String TAG = RRConfig.class.getSimpleName();
    /**
     * Lazily created in getInstance with no locking, so callers share whatever fields the last
     * setInventoryMode or change-config call left.
     */
    private static RRConfig mRRConfig;
    /**
     * Tag-map size seen on the previous change-config call; the next call compares against it.
     */
    private long lastNum = 0;
    /**
     * Interval last written by the change-config methods, with -1 meaning none yet. It is separate
     * from the Interval field that the scene modes use, and caching it lets those methods skip
     * writes when nothing changes.
     */
    private int interval = -1;
    /**
     * Session, Profile, dwellTime, Interval and Power stay -1 until a mode method fills them. A
     * Power of -1 on a non-short module makes setInventoryMode seed it with the maximum power.
     */
    private int Session = -1;
    private int Profile = -1;
    private int dwellTime = -1;
    private int Interval = -1;
    private int Power = -1;
    private int Qvalue = 6;
    private Context mContext;
    private int mTarget = 2;                      // 目标
    private int mEx10ChipType = -1;               // 芯片类型
    private int mReaderType = 0;                  // 模块的类型
    private double mFirmware = 0.0D;            // 版本

    // 距离调节
    private double minFirw = 1.4D;          // 版本限制
    /**
     * Overwritten with getMaxPow() on every setInventoryMode call, and used as the default when no
     * power has been saved.
     */
    private int DefPower = 30;               // 默认功率


    public RRConfig() {
    }

    public static RRConfig getInstance() {
        if (mRRConfig == null) {
            mRRConfig = new RRConfig();
        }
        return mRRConfig;
    }

    /**
     * 标签盘点变化时的配置
     *
     * @param reader
     */
    public void setInventoryIngChangeConfig(ReaderHelp reader, ConcurrentMap<String, String> data, boolean isHandle6c142d) {
        // Growth since the last call picks the speed. For example, lastNum 10 and size 13 give 3,
        // which takes the middle branch with interval 20. Growth of 5 or more, or the flag,
        // selects interval 0, and no growth or a shrinking map selects 60.
        long nowNum = data.size();
        if ((nowNum - lastNum >= 5) || isHandle6c142d) {
            // The reader is written only when the target interval differs from the cached one, so
            // steady tag rates cause no extra reader traffic.
            if (interval != 0) {
                interval = 0;
                ReaderParameter rp = reader.GetInventoryPatameter();
                rp.Interval = interval;
                rp.TxoffTime = 0;
                rp.dwellTime = 50;
                rp.ScanTime = 20;
                reader.SetInventoryPatameter(rp);
                log("parameter   " + interval);

            }
        } else if (nowNum - lastNum < 5 && (nowNum - lastNum >= 1)) {
            if (interval != 20) {
                interval = 20;
                ReaderParameter rp = reader.GetInventoryPatameter();
                rp.Interval = interval;
                rp.TxoffTime = 6;
                rp.dwellTime = 3;
                rp.ScanTime = 5;
                reader.SetInventoryPatameter(rp);
                log("parameter   " + interval);
            }
        } else {
            if (interval != 60) {
                interval = 60;
                ReaderParameter rp = reader.GetInventoryPatameter();
                rp.Interval = interval;
                rp.TxoffTime = 0;
                rp.dwellTime = 3;
                rp.ScanTime = 5;
                reader.SetInventoryPatameter(rp);
                log("parameter   " + interval);
            }
        }
        // Always updated, even when no parameters were written, so growth is measured per call and
        // not since the last change.
        lastNum = nowNum;
    }

    /**
     * Short-module variant that reacts to any single new tag or the flag, switching between
     * interval 0 with dwell 4 and interval 15 with dwell 6.
     */
    public void setInventoryIngChangeConfigISShort(ReaderHelp reader, ConcurrentMap<String, String> data, boolean isHandle6c142d) {
        long nowNum = data.size();
        if ((nowNum - lastNum >= 1) || isHandle6c142d) {
            if (interval != 0) {
                interval = 0;
                ReaderParameter rp = reader.GetInventoryPatameter();
                rp.Interval = interval;
                rp.dwellTime = 4;
                reader.SetInventoryPatameter(rp);
                log("inv   " + interval);

            }
        } else {
            if (interval != 6) {
                interval = 15;
                ReaderParameter rp = reader.GetInventoryPatameter();
                rp.Interval = interval;
                rp.dwellTime = 6;
                reader.SetInventoryPatameter(rp);
                log("inv   " + interval);
            }
        }
        lastNum = nowNum;

    }

    /**
     * 清除数据之后初始化
     */
    public void clearInventoryChangeConfig() {
        // Makes the first count after the tag map is emptied measure from zero and not from the
        // stale size. The cached interval is kept.
        lastNum = 0;
    }


    public int setInventoryMode(Context context, ReaderHelp reader, InventorySceneMode mode, int epc10ChipType, int readerType, double firmware) {
        mContext = context;
        mEx10ChipType = epc10ChipType;
        mReaderType = readerType;
        mFirmware = firmware;
        DefPower = getMaxPow();
        int iRet = -1;
        StateCons.shortDeviceSetFastModeSceneSuccess = false;
        if (!DevType.isShortModule(mReaderType) && (Power == -1)) {
            Power = getMaxPow();
        }
        // Every mode except CUSTOM_MODE uses full range 100. Custom mode derives the range from
        // the saved RSSI.
        int range = 100;
        if (mode == InventorySceneMode.BATTERY_LIFE) {
            // 省电模式
            iRet = modeBatteryLife(reader);
        } else if (mode == InventorySceneMode.FULL_INVENTORY) {
            // 快速读取模式
            iRet = modeFastestMode(reader);
        } else if (mode == InventorySceneMode.REPEAT_READ) {
            // 最大范围模式
            iRet = modeMaxRange(reader);
        } else if (mode == InventorySceneMode.BALANCED_PERFORMANCE) {
            // 平衡模式
            iRet = modeBalancedPerformance(reader);
        } else if (mode == InventorySceneMode.CUSTOM_MODE) {
            // 自定义模式
            iRet = modeCustom(reader);
            int rssi = SharedPreferencesUtils.getInt(mContext, SPKey.RSSI, 0);
            range = URssiUtils.converRssiToRange(rssi);
        }
        // Runs even when the mode method failed, so the range is still sent.
        setDefRange100(reader, range);
        Log.d(TAG, "mode  " + mode.getValue() + "    iRet  :  " + iRet);
        // Short modules also get a one-byte config write (connect type 1, message type 32, value
        // 1). A non-zero result is only logged and does not change iRet.
        if (DevType.isShortModule(mReaderType)) {
            byte[] mPower = new byte[1];
            mPower[0] = 1;
            int connectType = 1;
            int messageType = 32;
            int ret = reader.SetCfgParameter((byte) connectType, (byte) messageType, mPower, mPower.length);
            if (ret != 0) {
                Log.d("dl", "cfg : " + ret);
            }
        }
        // 成功时保存模式
        if (iRet == 0) {
            // Only a successful mode is saved, so a failed switch leaves the previously stored
            // mode in place.
            SharedPreferencesUtils.putInt(mContext, SPKey.INVENTORY_SCENE_MODE, mode.getValue());
        }
        return iRet;
    }


    /**
     * Order matters: the parameter block is written first, then the profile, then the power. Only
     * setPower's result is returned; setProfile's result is only logged.
     */
    private int initReaderParameter(ReaderHelp reader) {
        ReaderParameter rp = reader.GetInventoryPatameter();
        rp.Target = (byte) mTarget;
        rp.Session = Session;
        rp.Profile = Profile;
        rp.dwellTime = dwellTime;
        rp.Interval = Interval;
        rp.Power = Power;
        rp.QValue = Qvalue;
        reader.SetInventoryPatameter(rp);
        setProfile(reader, Profile);
        return setPower(reader, Power);
    }

    /**
     * Each mode method fills the shared fields and then calls initReaderParameter. Any exception
     * becomes 255. Power comes from the saved value, falling back to DefPower or a reduced
     * default.
     */
    private int modeFastestMode(ReaderHelp reader) {
        try {
            mTarget = (byte) Target.TARGET_AB;
            if (DevType.isShortModule(mReaderType)) {
                Session = SESSION.S1;
                Profile = RfidProfile.PROFILE_5.value();
                dwellTime = 3;
                Interval = 30;
                Power = SharedPreferencesUtils.getInt(mContext, SPKey.POWER, DefPower);
                Qvalue = 4;
            } else {
                ReaderParameter rp = reader.GetInventoryPatameter();
                // Non-short modules pick session S1 when the reader's IvtType is 1, otherwise the
                // raw value 253.
                if (rp.IvtType == 1) {
                    Session = SESSION.S1;
                } else {
                    Session = 253;
                }
                Profile = RfidProfile.PROFILE_7.value();
                dwellTime = 50;
                Interval = 0;
                Power = SharedPreferencesUtils.getInt(mContext, SPKey.POWER, DefPower);
                Qvalue = 6;
            }
            return initReaderParameter(reader);
        } catch (Exception e) {
            e.printStackTrace();
            return 255;
        }
    }

    private int modeBalancedPerformance(ReaderHelp reader) {
        try {
            mTarget = Target.TARGET_AB;
            if (DevType.isShortModule(mReaderType)) {
                Session = SESSION.S0;
                Profile = RfidProfile.PROFILE_3.value();
                dwellTime = 3;
                Interval = 45;
                // With DefPower 30, a short module with no saved power starts balanced mode at 26.
                // The non-short branch below would start at 27.
                Power = SharedPreferencesUtils.getInt(mContext, SPKey.POWER, DefPower - 4);
                Qvalue = 4;
            } else {
                ReaderParameter rp = reader.GetInventoryPatameter();
                if (rp.IvtType == 1) {
                    Session = SESSION.S1;
                } else {
                    Session = 253;
                }
                Profile = RfidProfile.PROFILE_7.value();
                dwellTime = 2;
                Interval = 30;
                Power = SharedPreferencesUtils.getInt(mContext, SPKey.POWER, DefPower - 3);
                Qvalue = 6;
            }
            return initReaderParameter(reader);
        } catch (Exception e) {
            e.printStackTrace();
            return 255;
        }
    }

    private int modeBatteryLife(ReaderHelp reader) {
        try {
            mTarget = (byte) Target.TARGET_AB;
            if (DevType.isShortModule(mReaderType)) {
                Session = SESSION.S0;
                Profile = RfidProfile.PROFILE_3.value();
                dwellTime = 2;
                Interval = 60;
                Power = SharedPreferencesUtils.getInt(mContext, SPKey.POWER, DefPower - 4);
                Qvalue = 4;
            } else {
                Session = SESSION.S1;
                Profile = RfidProfile.PROFILE_7.value();
                dwellTime = 50;
                Interval = 0;
                Power = SharedPreferencesUtils.getInt(mContext, SPKey.POWER, DefPower);
                Qvalue = 6;
            }
            return initReaderParameter(reader);
        } catch (Exception e) {
            e.printStackTrace();
            return 255;
        }
    }

    private int modeMaxRange(ReaderHelp reader) {
        try {
            mTarget = Target.TARGET_AB;
            if (DevType.isShortModule(mReaderType)) {
                Session = SESSION.S0;
                Profile = RfidProfile.PROFILE_5.value();
                dwellTime = 3;
                Interval = 45;
                // One named project gets a longer dwell (8) and near-zero interval (1) on short
                // modules.
                String mProjectName = DeviceManagerCustom.getInstance().getProjectName();
                if (mProjectName != null && mProjectName.equals("SQ81A")) {
                    Log.i(TAG, "mProjectName : SQ81A");
                    dwellTime = 8;
                    Interval = 1;
                }
                Power = SharedPreferencesUtils.getInt(mContext, SPKey.POWER, DefPower);
                Qvalue = 4;
            } else {
                Session = SESSION.S0;

                //判断芯片
                if (mEx10ChipType == 3) {
                    Profile = RfidProfile.PROFILE_12.value();
                } else if (mEx10ChipType == 5) {
                    Profile = RfidProfile.PROFILE_1.value();
                } else {
                    Profile = RfidProfile.PROFILE_11.value();
                }
                dwellTime = 50;
                Interval = 0;
                Power = SharedPreferencesUtils.getInt(mContext, SPKey.POWER, DefPower);
                Qvalue = 6;
            }
            return initReaderParameter(reader);
        } catch (Exception e) {
            return 255;
        }
    }


    /**
     * Target, session, profile and Q value come from saved preferences, with defaults per module
     * type. Dwell and interval stay fixed.
     */
    private int modeCustom(ReaderHelp reader) {
        try {
            mTarget = (byte) SharedPreferencesUtils.getInt(mContext, SPKey.TARGET, Target.TARGET_AB);
            if (DevType.isShortModule(mReaderType)) {
                Session = SharedPreferencesUtils.getInt(mContext, SPKey.SESSION, SESSION.S0);
                Profile = SharedPreferencesUtils.getInt(mContext, SPKey.Profile, RfidProfile.PROFILE_3.value());
                dwellTime = 6;
                Interval = 15;
                Power = SharedPreferencesUtils.getInt(mContext, SPKey.POWER, DefPower - 4);
                Qvalue = SharedPreferencesUtils.getInt(mContext, SPKey.QValue, 4);
            } else {
                Session = SharedPreferencesUtils.getInt(mContext, SPKey.SESSION, SESSION.S1);
                Profile = SharedPreferencesUtils.getInt(mContext, SPKey.Profile, RfidProfile.PROFILE_7.value());
                dwellTime = 50;
                Interval = 0;
                Power = SharedPreferencesUtils.getInt(mContext, SPKey.POWER, DefPower);
                Qvalue = SharedPreferencesUtils.getInt(mContext, SPKey.QValue, 6);
            }
            return initReaderParameter(reader);
        } catch (Exception e) {
            // 捕获可能的异常
            e.printStackTrace();
            return 255;
        }
    }

    /**
     * The reader argument is only null-checked; the write goes through Reader.RRlib. The range is
     * sent as the last of four bytes, so only values that fit in a byte are carried intact.
     */
    private void setDefRange100(ReaderHelp reader, int DefRange) {
        //范围满格的时候不需要调节rssi
        if (DefRange == 100) {
            // At full range, the saved RSSI is reset to 0, so a later custom-mode call converts 0
            // and not an older value.
            SharedPreferencesUtils.putInt(mContext, SPKey.RSSI, 0);
        }
        if (isSupportRange()) {
            if (reader != null) {
                int _size = 4;
                byte[] pKeyID = new byte[_size];
                pKeyID[0] = 0x00;
                pKeyID[1] = 0x00;
                pKeyID[2] = 0x00;
                pKeyID[3] = (byte) DefRange;
                int iRet = Reader.RRlib.SetCfgParameter((byte) 0x01, (byte) 0x10, pKeyID, _size);
                if (iRet != 0) {
                    Log.v("config", "range " + iRet);
                }
            }
        }
    }

    private boolean isSupportRange() {
        // For example, firmware 1.3 is below 1.4, so no range is sent.
        return mFirmware >= minFirw;
    }


    /**
     * Tries the requested power first, then 3 lower on failure; with 30 requested, the retry is
     * 27. On success the requested value is what gets saved.
     */
    private int setPower(ReaderHelp reader, int power) {
        int iRet = setPowerCheck(reader, power);
        if (iRet != 0) {
            iRet = setPowerCheck(reader, power - 3);
        }
        if (iRet == 0) {
            SharedPreferencesUtils.putInt(mContext, SPKey.POWER, power);
        }
        log("Pw  iRet : " + iRet);
        return iRet;
    }

    private int setPowerCheck(ReaderHelp reader, int power) {
        int iRet;
        // Sets the top bit on the power value before sending; for example, 30 | 0x80 is 158.
        iRet = reader.SetRfPower((byte) (power | 0x80));
        return iRet;
    }


    private int setProfile(ReaderHelp reader, int Profile) {
        int iRet = -1;
        if (reader != null) {
            // Chip types 3, 5 and 7 on firmware 2.0 or newer take the extended profile call. All
            // others use SetProfile with the profile cast to a byte. Returns -1 if reader is null.
            if (((mEx10ChipType == 3) || (mEx10ChipType == 5) || (mEx10ChipType == 7)) && (mFirmware >= 2.0)) {
                iRet = reader.SetExtProfile((byte) 1, Profile);
                log("SetExtProfile  " + iRet);
            } else {
                iRet = reader.SetProfile((byte) Profile);
                log("SetProfile  " + iRet);
            }
        }
        log("Pf  iRet : " + iRet);
        return iRet;
    }

    private void log(String msg) {
        LogUtils.v(TAG, msg);
    }

    private int getMaxPow() {
        int power = DevType.getModuleMaxPower(mReaderType);
        // A module maximum of 33 is capped to 30 when DevType.isPDASystemEN() is true. Other
        // maximums pass through unchanged.
        if (power == 33 && DevType.isPDASystemEN()) {
            power = 30;
        }
        return power;
    }
}
