/*
 * Adapts an RFID reader, driven through the shared library handle Reader.RRlib, to the RFIDFactory
 * interface. It turns hex strings, word counts and bit lengths into the byte arrays the library
 * expects and turns library status codes into return values. connectSerialPort must succeed first:
 * it opens the serial port, installs the tag callback, reads firmware and module type into
 * Reader's static fields, and once per process applies the stored scene mode, memory bank and
 * power limit. The other reader entry points check isReaderInit and otherwise return -1, null or
 * an empty value, and settings changed through them are mirrored into SharedPreferences. Tag
 * reports flow into TagCallbackImpl, which filters them and forwards each to the one registered
 * listener, while a main-looper Handler periodically hands the seen-EPC map to RRConfig in two
 * scene-mode cases.
 */
package com.obrovik.usdk.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.rfid.transpacket.MaskClass;
import com.rfid.transpacket.ReadTag;
import com.rfid.transpacket.ReaderHelp;
import com.rfid.transpacket.ReaderParameter;
import com.rfid.transpacket.TagCallback;
import com.obrovik.usdk.bean.AuthRes;
import com.obrovik.usdk.bean.CustomRegionBean;
import com.obrovik.usdk.bean.FBInfo;
import com.obrovik.usdk.bean.ParterInfo;
import com.obrovik.usdk.bean.RegionInfo;
import com.obrovik.usdk.bean.RfidParameter;
import com.obrovik.usdk.bean.Tag6B;
import com.obrovik.usdk.bean.Tag6C;
import com.obrovik.usdk.bean.TagResult;
import com.obrovik.usdk.bean.WorkRegion;
import com.obrovik.usdk.bean.enums.CountryCode;
import com.obrovik.usdk.bean.enums.InventorySceneMode;
import com.obrovik.usdk.bean.enums.QueryMemBank;
import com.obrovik.usdk.bean.enums.SESSION;
import com.obrovik.usdk.bean.enums.Target;
import com.obrovik.usdk.impl.config.RRConfig;
import com.obrovik.usdk.io.bean.ExVersionInfo;
import com.obrovik.usdk.io.constant.DefConsts;
import com.obrovik.usdk.listener.DataCallback;
import com.obrovik.usdk.listener.InitListener;
import com.obrovik.usdk.rfid.Reader;
import com.obrovik.usdk.rfid.aidl.IRfidCallback;
import com.obrovik.usdk.rfid.aidl.RfidDate;
import com.obrovik.usdk.rfid.util.DataTransform;
import com.obrovik.usdk.rfid.util.FBCalculationUtils;
import com.obrovik.usdk.rfid.util.HardwareTool;
import com.obrovik.usdk.util.Applications;
import com.obrovik.usdk.util.ConvertUtils;
import com.obrovik.usdk.util.DevType;
import com.obrovik.usdk.util.LogUtils;
import com.obrovik.usdk.util.SPKey;
import com.obrovik.usdk.util.SharedPreferencesUtils;
import com.obrovik.usdk.util.SoundTool;
import com.obrovik.usdk.util.StateCons;
import com.obrovik.usdk.util.StringTool;
import com.obrovik.usdk.util.URssiUtils;
import com.obrovik.utils.ByteUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Most reader state lives in static fields of Reader: the library handle, reader type, firmware
 * number and chip type. Every instance of this class therefore reads and overwrites the same
 * values. The instance fields below only hold flags, cached limits and the tag maps.
 */
public class RFIDRoyalRayImpl implements RFIDFactory {
    private final String TAG = "RRImpl";
    /**
     * isDebug gates only log(). logError always writes through android.util.Log, so error lines
     * appear even after enableLog(false).
     */
    private boolean isDebug = true;
    /**
     * serialPort and baud are fixed here and used by every libConnect attempt, including the
     * background reconnect started from checkReturnValue.
     */
    private String serialPort = "/dev/ttyHSL0";
    private int baud = 115200;
    /**
     * Set true only by a successful connectSerialPort, and false by a failed one or by disConnect.
     * It is volatile so a value written on one thread is seen by callers on any other.
     */
    private volatile boolean isConnected = false;
    private TagCallbackImpl mTagCallback = new TagCallbackImpl();
    /**
     * Static, so the listener registered through any instance is the one every tag callback sees.
     * addDataCallback and registerCallback each clear the other, so at most one of the two is set
     * at a time.
     */
    private static IRfidCallback mIRfidCallback;
    private static DataCallback mDataCallback;
    /**
     * Passed to every Connect call. enableLog changes the library's switch directly and does not
     * update this field, so a reconnect uses 1 again.
     */
    private int logswitch = 1;
    /**
     * True from a successful start until stopScanWithMode or the library's StopReadCallBack. While
     * it is set, startInventory sends nothing, and setInventorySceneMode stops inventory before
     * switching.
     */
    private boolean inventorying = false;
    /**
     * Raw RSSI threshold, reloaded from preferences at each start of scanning. tagCallback
     * compares each tag's raw rssi with it before any dBm conversion and drops lower values.
     */
    private int mRssiLimit = 0;
    private Context mContext;
    /**
     * Guard for checkReturnValue. It is false while a reconnect thread runs, so a burst of 0x30
     * codes starts at most one thread at a time.
     */
    boolean isLibConnect = true;
    /**
     * Read only by stopInventoryLed, which writes cwDelayTime / 100. With 20 that integer division
     * gives 0.
     */
    private int cwDelayTime = 20;
    /**
     * Power byte cached by getFirmwareVersion and reported by getParterInfo. It is reset to -1 on
     * each connect attempt, so a failed read stays visible as -1.
     */
    private int mPowerInt = -1;
    /**
     * Replaced by the region's maximum power after a successful SetWorkRegion(String), which also
     * saves it under KEY_MAX_POWER. The default 33 applies until then.
     */
    private int mPowerLimit = 33;
    /**
     * Not reassigned anywhere in this class, so supportSettingInvParamter always takes its second
     * branch.
     */
    private boolean isSupportLimit = true;
    /**
     * minQvalue and maxQvalue are held only in this object. The three-argument
     * setInventoryWithStartQvalue sets them and the two getters return them; the module receives
     * only the start Q value.
     */
    private int minQvalue = 0;
    private int maxQvalue = 15;
    /**
     * Held only in this object, like the two fields after it. setLBTforJPVaule and the
     * DYNProfEspec setters store values here and the matching getters return them.
     */
    private int LBTforJPValue = 0;
    private boolean DYNProfEspecSwitch = false;
    private int DYNProfEspecVal = 0;
    /**
     * Firmware threshold compared with the number checkVersion parses. Firmware "1.40" parses to
     * 1.4 and qualifies for setRange and the RSSI limit; "1.05" parses to 1.05 and does not.
     */
    private final double mFirwLimit = 1.4;
    /**
     * 初始大小
     */
    private int expectedSize = 20000;
    /**
     * 负载因子
     */
    private float loadFactor = 0.75f;
    /**
     * With the values above: 20000 / 0.75 = 26666.67, the cast gives 26666, and adding 1 gives
     * 26667. The same capacity and load factor are used for both maps below.
     */
    private int initialCapacity = (int) (expectedSize / loadFactor) + 1;
    /**
     * 数据集
     */
    private ConcurrentMap<String, String> map = new ConcurrentHashMap<>(initialCapacity, loadFactor);
    /**
     * Keys are epcId + memId already delivered while duplicate filtering is on. clearData empties
     * it at the start of each inventory, so duplicates are suppressed within one run, not across
     * runs.
     */
    private ConcurrentMap<String, String> mapDuplicate = new ConcurrentHashMap<>(initialCapacity, loadFactor);
    /**
     * Message codes for mHandler. Code 0 drives the 5000 ms cycle and code 1 the 500 ms cycle,
     * both first scheduled by startScanWithMode.
     */
    private int MSG_5000ms = 0, MSG_3000ms = 1;
    /**
     * Runs on the main thread. Each tick re-checks scene mode and module type; while they still
     * match, it hands the seen-EPC map to RRConfig with false, whereas startScanWithMode's first
     * call passes true, and then re-posts itself. Once the mode no longer matches, the chain ends
     * because nothing is re-posted. stopInventory also cancels it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_5000ms) {
                if (getCurrentInvMode() == InventorySceneMode.BATTERY_LIFE && !DevType.isShortModule(Reader.mReaderType)) {
                    RRConfig.getInstance().setInventoryIngChangeConfig(Reader.RRlib, map, false);
                    // Emptying the queue before re-posting leaves a single pending tick, even if
                    // another message had been queued meanwhile.
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.sendEmptyMessageDelayed(MSG_5000ms, 5000);
                }
            } else if (msg.what == MSG_3000ms) {
                if (getCurrentInvMode() == InventorySceneMode.FULL_INVENTORY && DevType.isShortModule(Reader.mReaderType)) {
                    RRConfig.getInstance().setInventoryIngChangeConfigISShort(Reader.RRlib, map, false);
                    mHandler.removeCallbacksAndMessages(null);
                    // The short-module cycle repeats every 500 ms.
                    mHandler.sendEmptyMessageDelayed(MSG_3000ms, 500);
                }
            }
        }
    };

    /**
     * Passes flag, band and channel bounds straight to the library. The result is -1 when not
     * connected or when the call throws, and it goes through checkReturnValue either way.
     */
    @Override
    public int SetWorkRegion(byte flag, byte band, byte maxFre, byte minFre) {
        int iRet = -1;
        if (isReaderInit()) {
            log("SetWorkRegion():   flag == " + flag + "   band == " + band + "   MaxFre == " + maxFre
                    + "  MinFre == " + minFre);
            try {
                iRet = Reader.RRlib.SetWorkRegion(flag, band, maxFre, minFre);
                if (iRet != 0) {
                    logError("SetWorkRegion():   iRet : " + iRet);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        checkReturnValue(iRet);
        return iRet;
    }

    /**
     * Looks up the band's channel range in FBCalculationUtils and delegates with flag 0. A band
     * with no entry, or with a negative maxfre, yields 0xff without touching the reader.
     */
    @Override
    public int SetWorkRegion(int band) {
        int iRet;
        if (isReaderInit()) {
            FBInfo fbInfo = FBCalculationUtils.getfb(band);
            if (fbInfo != null && fbInfo.maxfre >= 0) {
                iRet = SetWorkRegion((byte) 0, (byte) band, (byte) fbInfo.maxfre, (byte) fbInfo.minfre);
            } else {
                iRet = 0xff;
            }
        } else {
            iRet = -1;
        }
        checkReturnValue(iRet);
        return iRet;
    }

    /**
     * Sets the region by country code. The code must be a key of the frequency-band table; the
     * library supplies that country's region line, and its region_enum picks the band passed to
     * the byte overload. Country, band and maximum power are saved only on success. getWorkRegion
     * reports the country only while the module's band still equals the saved band.
     */
    @Override
    public int SetWorkRegion(String cnty) {
        log("SetWorkRegion():   CNTY == " + cnty);
        int iRet;
        if (isReaderInit()) {
            // Failure code kept on every path that never reaches the reader, such as an empty or
            // unknown country code.
            iRet = 0xff;
            if (!TextUtils.isEmpty(cnty) && FBCalculationUtils.GetFrequencyBand().containsKey(cnty)) {
                String regionLine = Reader.RRlib.GetRegionInformation(cnty);
                log("SetWorkRegion(String):       KEY_CNTY : " + cnty);
                RegionInfo regionInfo = FBCalculationUtils.readLine(regionLine);
                if (regionInfo != null) {
                    int band = regionInfo.region_enum;
                    FBInfo fbInfo = FBCalculationUtils.getfb(band);
                    // A maximum frequency that rounds to 0.0 is treated as no usable band and
                    // leaves 0xff.
                    if (fbInfo != null && FBCalculationUtils.formatDouble2(fbInfo.maxFreq) > 0.0) {
                        iRet = SetWorkRegion((byte) 0, (byte) band, (byte) fbInfo.maxfre, (byte) fbInfo.minfre);
                        if (iRet == 0) {
                            mPowerLimit = regionInfo.max_power_dbm;
                            if (mContext != null) {
                                SharedPreferencesUtils.putString(mContext, SPKey.KEY_CNTY, cnty);
                                SharedPreferencesUtils.putInt(mContext, SPKey.KEY_BAND, band);
                                SharedPreferencesUtils.putInt(mContext, SPKey.KEY_MAX_POWER, mPowerLimit);
                            } else {
                                log("SetWorkRegion()     mContext == null  ");
                            }
                        }
                    }
                    log("SetWorkRegion(String):       regionInfo:" + regionInfo.toString());
                } else {
                    log("SetWorkRegion():   regionInfo == null");
                }
            }
        } else {
            iRet = -1;
        }
        if (iRet != 0) {
            logError("SetWorkRegion(String):   iRet == " + iRet);
        }
        return iRet;
    }

    /**
     * FBCalculationUtils' tables are filled here, before any SetWorkRegion or getWorkRegion lookup
     * needs them. A null context is allowed; initContext fills it later from Applications.
     */
    public RFIDRoyalRayImpl(Context context) {
        super();
        mContext = context;
        FBCalculationUtils.initHashMap();
    }

    // reconnect in the background when the library reports 0x30
    private void checkReturnValue(int iRet) {
        // The thread captures iRet only for its log line. If libConnect still fails, the thread
        // waits 5 s before reopening the guard, so the next reconnect cannot start sooner than
        // that. The guard is reopened whether or not the reconnect succeeded.
        if (iRet == 0x30 && isLibConnect) {
            isLibConnect = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    logError("iRet :  " + iRet + "     libConnect()");
                    if (libConnect() != 0) {
                        SystemClock.sleep(5000);
                    }
                    isLibConnect = true;
                }
            }).start();
        }
    }

    /**
     * Parses the version string into Reader.mfirmare, the number later compared with 1.4 and 2.0.
     * A string that is not a number leaves the previous value in place.
     */
    private void checkVersion(String firmare) {
        if (!TextUtils.isEmpty(firmare)) {
            try {
                Reader.mfirmare = Double.valueOf(firmare);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called at the start of every inventory variant, so both the seen-EPC map and the duplicate
     * filter begin each run empty.
     */
    private void clearData() {
        map.clear();
        mapDuplicate.clear();
    }

    /**
     * Reads the scene mode from preferences on every call, defaulting to DefConsts.DEF_SCENE_MODE.
     * tagCallback calls this for each tag, so a mode change takes effect during a running
     * inventory.
     */
    private InventorySceneMode getCurrentInvMode() {
        int tempMode = SharedPreferencesUtils.getInt(mContext, SPKey.INVENTORY_SCENE_MODE, DefConsts.DEF_SCENE_MODE);
        return InventorySceneMode.fromValue(tempMode);
    }

    /**
     * Rewrites only code 0xfc, using the first byte of the library's error buffer: 0x0b becomes 2,
     * 0x00 becomes 6, and any other byte keeps 0xfc. All other codes pass through unchanged. For
     * example, 0xfc with {0x0b} returns 2, and 0x05 returns 0x05 whatever the buffer holds.
     */
    private int getErrcodeConverFC(int iRet, byte[] errocode) {
        if (iRet == 0xfc) {
            byte errerCode = errocode[0];
            log("Errorcode : " + errerCode);
            if (errerCode == 0x0b) {
                return 2;
            } else if (errerCode == 0x00) {
                return 6;
            } else {
                return iRet;
            }
        } else {
            return iRet;
        }
    }

    /**
     * Fills mContext lazily when the constructor got null. isReaderInit calls this on every check,
     * so preference reads after that check have a context whenever Applications can supply one.
     */
    private void initContext() {
        if (mContext != null)
            return;
        Context content = Applications.context();
        if (content != null) {
            mContext = content.getApplicationContext();
        } else {
            content = Applications.context();
            if (content != null) {
                mContext = content.getApplicationContext();
            }
        }
        if (mContext == null)
            LogUtils.v(TAG, "return  context == null ");
    }

    /**
     * Makes up to three Connect attempts: two back to back, then one more after a 1 s pause.
     * Returns the last code, 0 on success.
     */
    private int libConnect() {
        int iRet = Reader.RRlib.Connect(serialPort, baud, logswitch);
        if (iRet != 0) {
            iRet = Reader.RRlib.Connect(serialPort, baud, logswitch);
            if (iRet != 0) {
                SystemClock.sleep(1000);
                iRet = Reader.RRlib.Connect(serialPort, baud, logswitch);
            }
        }
        return iRet;
    }

    private void log(String msg) {
        if (isDebug) {
            LogUtils.v(TAG, msg);
        }
    }

    private void logError(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Restores the inventory memory bank that setQueryMemoryBank saved, stored as an enum ordinal,
     * a start address and a length. With nothing saved, this applies ordinal 0 with address 0 and
     * length 0.
     */
    private void setDefInvMemBank() {
        int memBank = SharedPreferencesUtils.getInt(mContext, SPKey.INVENTORY_MEM_BANK, 0);
        int startaddress = SharedPreferencesUtils.getInt(mContext, SPKey.INVENTORY_MEM_BANK_STARTADDRESS, 0);
        int length = SharedPreferencesUtils.getInt(mContext, SPKey.INVENTORY_MEM_BANK_LENGTH, 0);
        setQueryMemoryBank(QueryMemBank.fromOrdinal(memBank), startaddress, length);
    }

    /**
     * Runs from connectSerialPort only on the first successful connect of the process. The chip
     * version is read first because setInventoryMode takes the chip type, reader type and firmware
     * set by that read and the earlier connect steps. The short sleeps space out successive serial
     * commands.
     */
    private void setInitSetting() {
        logError("init set");
        SystemClock.sleep(5);
        getEx10Version();
        SystemClock.sleep(5);
        RRConfig.getInstance().setInventoryMode(mContext, Reader.RRlib, getCurrentInvMode(), Reader.EX10ChipType, Reader.mReaderType, Reader.mfirmare);
        SystemClock.sleep(5);
        setDefInvMemBank();
        setOffsetPowerLimit();
        SystemClock.sleep(10);
    }

    /**
     * Applies the hardware power cap only when HardwareTool reports no power offset. A positive
     * offset level reported by the module is reset to the cap. An output power above the cap is
     * lowered: with a cap of 30 and a reported 33, SetRfPower(30) is sent.
     */
    private void setOffsetPowerLimit() {
        if (!HardwareTool.getPowerOffset()) {
            log("ofs " + HardwareTool.getPowerOffset());
            int level = HardwareTool.getPowerLimit();
            ReaderHelp readerHelp = Reader.RRlib;
            if (readerHelp != null && readerHelp.isConnect()) {
                byte[] writeSuccess = new byte[2];
                byte[] pwrOutLevel = new byte[2];
                int iRet = Reader.RRlib.GetPowerOffset(writeSuccess, pwrOutLevel);
                int outputPower = getOutputPower();
                log("f-get  " + iRet + "  " + pwrOutLevel[0] + "  " + outputPower);
                if (pwrOutLevel[0] > 0) {
                    int iset = Reader.RRlib.SetPowerOffset((byte) level, (byte) 0);
                    log("f-set  " + iset);
                }
                if (outputPower > level) {
                    iRet = Reader.RRlib.SetRfPower((byte) level);
                    log("f-retP  " + iRet);
                }
            }
        }
    }

    /**
     * Writes the current Q value and a session code to config address 9. Session values 4, 5 and 6
     * are remapped to 0xfe, 0xfd and 0xfc; other values go through as their low byte.
     */
    private void setSceneMode(int btSession) {
        ReaderParameter readerParameter = Reader.RRlib.GetInventoryPatameter();
        byte btQValue = (byte) (readerParameter.QValue & 0xff);
        byte btSessionTemp = (byte) (btSession & 0xff);
        if (btSessionTemp == 4) {
            btSessionTemp = (byte) 0xfe;
        }
        if (btSessionTemp == 5) {
            btSessionTemp = (byte) 0xfd;
        }
        if (btSessionTemp == 6) {
            btSessionTemp = (byte) 0xfc;
        }
        byte[] buf = new byte[256];
        buf[0] = btQValue;
        buf[1] = btSessionTemp;
        int iRet = Reader.RRlib.SetCfgParameter((byte) 1, (byte) 9, buf, 2);
        if (iRet != 0) {
            logError("setSceneMode " + iRet);
        }
        checkReturnValue(iRet);
    }

    /**
     * Shared by startInventoryLed (type 0) and startInventoryLedMix (type 1). Each mask string
     * becomes an EPC-bank mask at address bytes {0, 32}, with four bits per hex character, so
     * "E2001234" gives 32 bits. More than 50 masks returns 0xff without starting. Two config
     * writes precede the start, and only the start's code is returned.
     */
    private int startInvLed(int memBank, List<String> maskList, int type) {
        clearData();
        int iRet = -1;
        if (isReaderInit()) {
            ArrayList<MaskClass> maskclasslist = new ArrayList<>();
            if (maskList != null && maskList.size() > 0) {
                if (maskList.size() > 50) {
                    return 0xff;
                }
                for (String mask : maskList) {
                    MaskClass maskClass = new MaskClass();
                    maskClass.MaskAdr[0] = 0;
                    maskClass.MaskAdr[1] = 32;
                    maskClass.MaskMem = 1;
                    maskClass.MaskLen = (byte) (mask.length() * 4);
                    byte[] temp = DataTransform.hexStringToBytes(mask);
                    maskClass.MaskData = temp;
                    maskclasslist.add(maskClass);
                }
            }
            byte[] buf = new byte[256];
            buf[0] = 0;
            buf[1] = 50;
            buf[2] = 0;
            iRet = Reader.RRlib.SetCfgParameter((byte) 1, (byte) 7, buf, 3);

            buf[0] = 20;
            iRet = Reader.RRlib.SetCfgParameter((byte) 1, (byte) 21, buf, 1);
            iRet = Reader.RRlib.StartInventoryLed(memBank, maskclasslist, type);
            if (iRet != 0) {
                logError("StartInventoryLed  " + iRet);
            }
            checkReturnValue(iRet);
        }
        return iRet;
    }

    /**
     * Loads the RSSI threshold before starting, so tagCallback filters with the current
     * preference. After a successful StartRead, two cases get a timed cycle: battery-life on a
     * non-short module and full-inventory on a short one. In those cases RRConfig is primed with
     * true and the matching handler cycle is scheduled; other modes run without a cycle.
     */
    private int startScanWithMode() {
        mRssiLimit = SharedPreferencesUtils.getInt(mContext, SPKey.RSSI, 0);
        int iRet = Reader.RRlib.StartRead();
        if (iRet != 0) {
            logError("StartRead()   " + iRet);
        }
        if (iRet == 0) {
            if (getCurrentInvMode() == InventorySceneMode.BATTERY_LIFE && !DevType.isShortModule(Reader.mReaderType)) {
                RRConfig.getInstance().setInventoryIngChangeConfig(Reader.RRlib, map, true);
                mHandler.removeCallbacksAndMessages(null);
                mHandler.sendEmptyMessageDelayed(MSG_5000ms, 5000);
            } else if (getCurrentInvMode() == InventorySceneMode.FULL_INVENTORY && DevType.isShortModule(Reader.mReaderType)) {
                RRConfig.getInstance().setInventoryIngChangeConfigISShort(Reader.RRlib, map, true);
                mHandler.removeCallbacksAndMessages(null);
                mHandler.sendEmptyMessageDelayed(MSG_3000ms, 500);
            }
        }
        checkReturnValue(iRet);
        return iRet;
    }

    /**
     * Sends StopRead and clears the inventorying flag. stopInventory ignores the -1 it returns.
     */
    private int stopScanWithMode() {
        Reader.RRlib.StopRead();
        log("");
        inventorying = false;
        return -1;
    }

    private void stopToRestoreParameters() {
        if (getCurrentInvMode() == InventorySceneMode.FULL_INVENTORY) {
            DevType.isShortModule(Reader.mReaderType);
        }
    }

    /**
     * Searches for a tag by EPC hex. The string must be non-empty and a multiple of 4 hex
     * characters (whole 16-bit words); 24 characters is six words. The library's raw rssi is
     * converted to dBm. Returns null when input is rejected or nothing is found.
     */
    @Override
    public Tag6C FindEPC(String findEpc) {
        if (!isReaderInit())
            return null;
        Tag6C tag6C = null;
        if (TextUtils.isEmpty(findEpc)) {
            logError("FindEPC   epc:  " + findEpc);
            return null;
        }
        int lenEpc = findEpc.length();
        if (lenEpc % 4 != 0) {
            logError("FindEPC:  It is not a multiple length of 16bits");
            return null;
        }
        ReadTag readTag = Reader.RRlib.FindEPC(findEpc);
        if (readTag != null) {
            tag6C = new Tag6C();
            tag6C.epcId = readTag.epcId;
            tag6C.memId = readTag.memId;
            tag6C.rssi = URssiUtils.converDbm(readTag.rssi);
            tag6C.antId = readTag.antId;
            tag6C.phase = readTag.phase;
        }
        return tag6C;
    }

    /**
     * Same checks as FindEPC, but also copies the FreqKhz, PC_Word and ProType fields of the
     * library result.
     */
    @Override
    public Tag6C FindEPC2(String findEpc) {
        if (!isReaderInit())
            return null;
        Tag6C tag6C = null;
        if (TextUtils.isEmpty(findEpc)) {
            logError("FindEPC   epc:  " + findEpc);
            return null;
        }
        int lenEpc = findEpc.length();
        if (lenEpc % 4 != 0) {
            logError("FindEPC2:  It is not a multiple length of 16bits");
            return null;
        }
        ReadTag readTag = Reader.RRlib.FindEPC2(findEpc);
        if (readTag != null) {
            tag6C = new Tag6C();
            tag6C.epcId = readTag.epcId;
            tag6C.memId = readTag.memId;
            tag6C.rssi = URssiUtils.converDbm(readTag.rssi);
            tag6C.antId = readTag.antId;
            tag6C.phase = readTag.phase;
            tag6C.FreqKhz = readTag.FreqKhz;
            tag6C.PC_Word = readTag.PC_Word;
            tag6C.ProType = readTag.ProType;
        }
        return tag6C;
    }

    /**
     * Mask variant. The hex data becomes bytes, and wordAdd and wordCnt are each multiplied by 4
     * before the call, so 2 and 6 become 8 and 24. Only EPC, memory, RSSI, antenna and phase are
     * copied back.
     */
    @Override
    public Tag6C FindEPC2ByMask(int membank, int wordAdd, int wordCnt, String data) {
        if (!isReaderInit())
            return null;
        Tag6C tag6C = null;
        if (TextUtils.isEmpty(data)) {
            logError("FindEPC2ByMask   data:  " + data);
            return null;
        }
        ReadTag readTag = null;
        byte[] mask = DataTransform.hexStringToBytes(data);
        readTag = Reader.RRlib.FindEPC2((byte) membank, (wordAdd * 4), (wordCnt * 4), mask);
        if (readTag != null) {
            tag6C = new Tag6C();
            tag6C.epcId = readTag.epcId;
            tag6C.memId = readTag.memId;
            tag6C.rssi = URssiUtils.converDbm(readTag.rssi);
            tag6C.antId = readTag.antId;
            tag6C.phase = readTag.phase;
        }
        return tag6C;
    }

    /**
     * Same mask conversion as FindEPC2ByMask, but through the library's FindEPC.
     */
    @Override
    public Tag6C FindEPCByMask(int membank, int wordAdd, int wordCnt, String data) {
        if (!isReaderInit())
            return null;
        Tag6C tag6C = null;
        if (TextUtils.isEmpty(data)) {
            logError("FindEPCByMask   data:  " + data);
            return null;
        }
        ReadTag readTag = null;
        byte[] mask = DataTransform.hexStringToBytes(data);
        readTag = Reader.RRlib.FindEPC((byte) membank, (wordAdd * 4), (wordCnt * 4), mask);
        if (readTag != null) {
            tag6C = new Tag6C();
            tag6C.epcId = readTag.epcId;
            tag6C.memId = readTag.memId;
            tag6C.rssi = URssiUtils.converDbm(readTag.rssi);
            tag6C.antId = readTag.antId;
            tag6C.phase = readTag.phase;
        }
        return tag6C;
    }

    /**
     * Searches by TID, with the same whole-word length rule as FindEPC.
     */
    @Override
    public Tag6C FindTID(String tid) {
        if (!isReaderInit())
            return null;
        Tag6C tag6C = null;
        if (TextUtils.isEmpty(tid)) {
            logError("FindTID   tid:  " + tid);
            return null;
        }
        int lenEpc = tid.length();
        if (lenEpc % 4 != 0) {
            logError("FindTID:  It is not a multiple length of 16bits");
            return null;
        }
        ReadTag readTag = Reader.RRlib.FindTID(tid);
        if (readTag != null) {
            tag6C = new Tag6C();
            tag6C.epcId = readTag.epcId;
            tag6C.memId = readTag.memId;
            tag6C.rssi = URssiUtils.converDbm(readTag.rssi);
            tag6C.antId = readTag.antId;
            tag6C.phase = readTag.phase;
        }
        return tag6C;
    }

    /**
     * Refreshes the static Reader.mReaderType, which getEx10Version, the DYNProfEspec setters and
     * the scene-mode checks read.
     */
    @Override
    public int GetReaderType() {
        if (!isReaderInit())
            return -1;
        Reader.mReaderType = Reader.RRlib.GetReaderType();
        return Reader.mReaderType;
    }

    /**
     * Switches delivery to the DataCallback form and drops any IRfidCallback. A null argument is
     * ignored and leaves both listeners unchanged.
     */
    @Override
    public void addDataCallback(DataCallback dataCallback) {
        if (dataCallback != null) {
            mDataCallback = dataCallback;
            mIRfidCallback = null;
        }
    }

    /**
     * Adds one entry to the library's mask list. wordCnt must be positive and even, and the hex
     * data must have an even length. The effective length is the shorter of the two, counted in
     * hex characters: wordCnt 8 with "A1B2C3D4E5" truncates to "A1B2C3D4", giving MaskLen 32.
     * Returns 0 once added; invalid input or any throw returns 0xff.
     */
    @Override
    public int addMask(int membank, int wordAdd, int wordCnt, String hexData) {
        if (!isReaderInit())
            return -1;
        try {
            if (wordCnt <= 0 || wordCnt % 2 != 0) {
                logError("addMask  length " + wordCnt);
                return 0xff;
            }
            if (TextUtils.isEmpty(hexData)) {
                logError("addMask  data : " + hexData);
                return 0xff;
            }
            int alen = wordCnt;
            int len = hexData.length();
            if (len <= 0 || len % 2 != 0) {
                logError("addMask  data.len " + len);
                return 0xff;
            }
            if (len > alen) {
                hexData = hexData.substring(0, alen);
            } else {
                if (len < alen) {
                    alen = len;
                }
            }
            byte[] data = DataTransform.hexStringToBytes(hexData);
            if (data == null) {
                logError("addMask  data " + hexData);
                return 0xff;
            }
            // wordAdd is multiplied by 4 and split into high and low bytes, so wordAdd 8 gives {0,
            // 32}, the same address startInvLed uses.
            wordAdd *= 4;
            MaskClass maskClass = new MaskClass();
            maskClass.MaskAdr[0] = (byte) (wordAdd >> 8);
            maskClass.MaskAdr[1] = (byte) (wordAdd);
            maskClass.MaskMem = (byte) membank;
            maskClass.MaskLen = (byte) (alen * 4);
            maskClass.MaskData = data;
            log("addMask: " + maskClass.MaskAdr[0] + "  " + maskClass.MaskAdr[1] + " " + maskClass.MaskMem + " " + maskClass.MaskLen + "  " + Arrays.toString(maskClass.MaskData));
            Reader.RRlib.AddMaskList(maskClass);
        } catch (Throwable e) {
            e.printStackTrace();
            return 0xff;
        }

        return 0;

    }

    /**
     * Builds a 6-byte random challenge and sends it with a 4-byte value parsed from the
     * 8-hex-character response. The call is tried up to five times. On success, the returned bytes
     * are cut to the reported length and returned as hex together with the challenge. A response
     * of any other length gives code 0xff; while not connected the code stays -1.
     */
    @Override
    public AuthRes authenticate(String password, String response) {
        AuthRes authRes = new AuthRes(-1, "", "");
        if (!isReaderInit())
            return authRes;
        try {
            Random rand = new SecureRandom();
            byte[] random = new byte[6];
            for (int i = 0; i < 6; i++) {
                random[i] = (byte) rand.nextInt(256);
            }
            // The mask and OR keep the first challenge byte between 4 and 7. For example, 0xAB &
            // 0x3 gives 0x03, then | 0x4 gives 0x07.
            random[0] = (byte) (random[0] & 0x3);
            random[0] = (byte) (random[0] | 0x4);
            String randomData = ConvertUtils.bytesToHexString(random, 0, 6);
            byte[] data = new byte[16];
            byte[] dataLen = new byte[1];
            int[] errorCode = new int[1];
            if (response != null && response.length() == 8) {
                byte[] rePassword = ConvertUtils.hexStringToBytes(response);
                int iRet = 0x30;
                for (int i = 0; i < 5; i++) {
                    iRet = Reader.RRlib.Authenticate_G2(password, (byte) 1, (byte) 1, (byte) 1, (byte) 0x30,
                            random, rePassword, dataLen, data, errorCode);

                    if (iRet == 0) {
                        break;
                    }
                }
                if (iRet == 0) {
                    int dataLenInt = (dataLen[0] & 0xff);
                    byte[] validData = new byte[dataLenInt];
                    System.arraycopy(data, 0, validData, 0, dataLenInt);
                    String validDataStr = ConvertUtils.bytesToHexString(validData, 0, dataLenInt);
                    authRes.setCode(iRet);
                    authRes.setRandom(randomData);
                    authRes.setResponse(validDataStr);
                } else {
                    authRes.setCode(iRet);
                }
            } else {
                authRes.setCode(0xff);
            }
        } catch (Throwable e) {
            e.toString();
        }
        return authRes;
    }

    /**
     * Writes the 4-byte header layout that setCfgMask uses, with no mask bytes, to config address
     * 0x0b. The header holds memory bank 1, address bytes 0x00 0x20 and bit length 0.
     */
    @Override
    public int clearCfgMask() {
        if (!isReaderInit()) {
            return -1;
        }
        int iRet = 255;
        try {
            byte[] buf = new byte[256];
            buf[0] = 1;
            buf[1] = 0;
            buf[2] = 0x20;
            buf[3] = 0x00;
            iRet = Reader.RRlib.SetCfgParameter((byte) 1, (byte) 0x0b, buf, 4);
            if (iRet != 0) {
                logError("clearCfgMask  " + iRet);
            }
            checkReturnValue(iRet);
        } catch (Throwable e) {
            e.printStackTrace();
            logError("clearCfgMask()   Throwable: " + e.getMessage());
            return 0xff;
        }
        return iRet;
    }

    /**
     * Clears the library-side list filled by addMask. This is separate from the config mask at
     * address 0x0b that setCfgMask and clearCfgMask write.
     */
    @Override
    public int clearMask() {
        if (!isReaderInit()) {
            return -1;
        }
        Reader.RRlib.ClearMaskList();
        return 0;
    }

    /**
     * Empty in this serial-port implementation.
     */
    @Override
    public void connectBLE(Context context, String mac, InitListener listener) {
    }

    /**
     * Order matters. The callback is installed before anything can start reading, and the firmware
     * read sets Reader.mfirmare and mPowerInt. The reader type is fetched only while it is still
     * -1, because getEx10Version in setInitSetting needs it. StateCons.mInitSuccessOnceRay limits
     * the one-time settings and the version log to the first successful connect of the process.
     */
    @Override
    public boolean connectSerialPort() {
        initContext();
        mPowerInt = -1;
        inventorying = false;
        int iRet = libConnect();
        if (iRet == 0) {
            isConnected = true;
            Reader.RRlib.SetCallBack(mTagCallback);
            SystemClock.sleep(10);
            getFirmwareVersion();
            if (Reader.mReaderType == -1) {
                SystemClock.sleep(5);
                GetReaderType();
            }
            logError("conn   mInitSuccessOnceRay  :  " + StateCons.mInitSuccessOnceRay);
            if (!StateCons.mInitSuccessOnceRay) {
                setInitSetting();
            }
        } else {
            isConnected = false;
        }
        if (!isConnected) {
            logError("conn   " + serialPort + "  " + baud + "     iRet : " + iRet);
        } else {
            if (!StateCons.mInitSuccessOnceRay) {
                Log.v(TAG, "conn   " + Reader.mfirmareString + "  " + Reader.EX10ChipType + "  " + Reader.EX10ChipFirmware);
            }
            StateCons.mInitSuccessOnceRay = true;
        }
        return isConnected;
    }

    /**
     * isConnected is cleared whatever the library returns or throws, so later calls see the reader
     * as not ready. The result is false only when DisConnect returns a non-zero code.
     */
    @Override
    public boolean disConnect() {
        boolean status = true;
        try {
            if (Reader.RRlib != null) {
                int disReturn = Reader.RRlib.DisConnect();
                if (disReturn != 0) {
                    status = false;
                }
                log("disConnect:" + disReturn);
            } else
                log("disConnect()  Reader.RRlib == null ");
        } catch (Throwable e) {
            e.printStackTrace();
            logError("disConnect()  Throwable:" + e.getMessage());
        }
        isConnected = false;
        return status;
    }

    /**
     * Switches this class's verbose logging and LogUtils. When connected, it also switches the
     * library's own log.
     */
    @Override
    public void enableLog(boolean isDebug1) {
        isDebug = isDebug1;
        LogUtils.enableLog(isDebug1);
        if (isReaderInit())
            Reader.RRlib.SetLogSwitch((isDebug1 ? 1 : 0));
    }

    /**
     * Sends 0x01 to switch RF on and 0x00 to switch it off. Returns -1 when not connected.
     */
    @Override
    public int enableRF(boolean enable) {
        int iRet = -1;
        if (isReaderInit()) {
            if (enable)
                iRet = Reader.RRlib.RFControll((byte) 0x01);
            else
                iRet = Reader.RRlib.RFControll((byte) 0x00);
        }
        return iRet;
    }

    /**
     * Half the EPC byte count is the word count the library takes, so a 12-byte EPC is 6 words.
     * Bad hex returns 0xff. A 0xfc result is remapped through getErrcodeConverFC before the
     * reconnect check.
     */
    @Override
    public int eraseTag(String epc, String password, int memBank, int wordAddr, int wordCnt) {
        if (!isReaderInit())
            return -1;
        int iRet;
        byte[] epcBuf;
        byte[] password_Bytes1;
        byte wordPtrLen = 0;
        try {
            epcBuf = ConvertUtils.hexStringToBytes(epc);
            password_Bytes1 = ConvertUtils.hexStringToBytes(password);
            if (epcBuf != null)
                wordPtrLen = (byte) (epcBuf.length / 2);
        } catch (Exception e) {
            e.printStackTrace();
            return 0xff;
        }
        byte[] errorCode = new byte[1];

        iRet = Reader.RRlib.BlockErase_G2(wordPtrLen, epcBuf, (byte) memBank,
                (byte) wordAddr, (byte) wordCnt, password_Bytes1, errorCode);

        if (iRet != 0) {
            logError("eraseTag  " + iRet);
        }
        iRet = getErrcodeConverFC(iRet, errorCode);

        checkReturnValue(iRet);
        return iRet;
    }

    /**
     * Fills the caller's buffer and length array from config address btAddress.
     */
    @Override
    public int getCfgParameter(int btAddress, byte[] data, int[] lenData) {
        int iRet = -1;
        if (isReaderInit()) {
            iRet = Reader.RRlib.GetCfgParameter((byte) btAddress, data, lenData);
        }
        if (iRet != 0) {
            logError("getCfgParameter()   iRet:  " + iRet);
        }
        checkReturnValue(iRet);
        return iRet;
    }

    @Override
    public int getCheckAnt(byte[] btReturnLoss) {
        int iRet = -1;
        if (isReaderInit()) {
            iRet = Reader.RRlib.GetCheckAnt(btReturnLoss);
        }
        return iRet;
    }

    /**
     * Unless both spacing and channel count are 1, the spacing read back is scaled to the caller's
     * units. It is multiplied by 125 for chip types 3, 5, 7 and 9 and by 100 otherwise, the
     * inverse of setCustomRegion; a raw 4 on chip type 3 becomes 500. Returns null when not
     * connected, when the read fails or on a throw.
     */
    @Override
    public CustomRegionBean getCustomRegion() {
        if (!isReaderInit()) {
            return null;
        }
        try {
            CustomRegionBean customRegionBean = new CustomRegionBean();
            int iRet = Reader.RRlib.GetCustomRegion(customRegionBean.band, customRegionBean.FreSpace,
                    customRegionBean.FreNum, customRegionBean.StartFre);

            if (iRet != 0) {
                logError("getCustomRegion fail:" + iRet);
                checkReturnValue(iRet);
                return null;
            } else {
                log("getCustomRegion parameters:" + customRegionBean.FreSpace[0] + " "
                        + customRegionBean.FreNum[0] + " " + customRegionBean.StartFre[0]);
                if (customRegionBean.FreNum[0] != 1 || customRegionBean.FreSpace[0] != 1) {
                    if (Reader.EX10ChipType == 3 || Reader.EX10ChipType == 5 || Reader.EX10ChipType == 7
                            || Reader.EX10ChipType == 9)
                        customRegionBean.FreSpace[0] *= 125;
                    else
                        customRegionBean.FreSpace[0] *= 100;
                }
                return customRegionBean;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Reports the flag held in this object, or false while not connected.
     */
    @Override
    public boolean getDYNProfEspecEnable() {
        if (isReaderInit()) {
            return DYNProfEspecSwitch;
        }
        return false;
    }

    @Override
    public int getDYNProfEspecVaule() {
        if (isReaderInit()) {
            return DYNProfEspecVal;
        }
        return -1;
    }

    /**
     * Returns an empty string while not connected.
     */
    @Override
    public String getDeviceId() {
        String deviceId = "";
        if (isReaderInit()) {
            deviceId = Reader.RRlib.GetDeviceID();
        }
        return deviceId;
    }

    /**
     * Reads from the library's current inventory parameters. Returns -1 when not connected or when
     * the read throws.
     */
    @Override
    public int getDwellTime() {
        int dwellTime = -1;
        if (isReaderInit()) {
            try {
                ReaderParameter readerParameter = Reader.RRlib.GetInventoryPatameter();
                dwellTime = readerParameter.dwellTime;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            log("getDwellTime():" + dwellTime);
        }
        return dwellTime;
    }

    /**
     * Only modules that DevType.isExMode accepts are queried; the rest return code -1. On success,
     * the two signed version bytes form "major.minor" without padding. The chip type is stored in
     * Reader, where the profile and custom-region methods check it.
     */
    @Override
    public ExVersionInfo getEx10Version() {
        ExVersionInfo info = new ExVersionInfo();
        info.code = -1;
        if (!isReaderInit())
            return info;
        if (!DevType.isExMode(Reader.mReaderType))
            return info;
        byte[] fwVersions = new byte[2];
        byte[] pbtChipType = new byte[1];
        info.code = Reader.RRlib.GetEx10Version(fwVersions, pbtChipType);
        if (info.code == 0) {
            String main = String.valueOf(fwVersions[0]);
            String secondary = String.valueOf(fwVersions[1]);
            info.versionInfo = main + "." + secondary;
            info.type = pbtChipType[0];
            Reader.EX10ChipType = info.type;
            Reader.EX10ChipFirmware = info.versionInfo;
        }
        return info;
    }

    /**
     * Returns the profile number on success and -1 on any failure; the library's own error code is
     * only logged.
     */
    @Override
    public int getExtProfile() {
        if (!isReaderInit())
            return -1;
        int iRet = -1;
        int[] profile = new int[1];
        iRet = Reader.RRlib.GetExtProfile(profile);
        if (iRet == 0) {
            iRet = profile[0];
        } else {
            logError("getExtProfile()  " + iRet);
            iRet = -1;
        }
        return iRet;
    }

    /**
     * Formats the two version bytes as unsigned values and pads the minor to two digits, so {1, 5}
     * gives "1.05" and {2, 10} gives "2.10". The string is kept in Reader and parsed to a number
     * by checkVersion. The power byte from the same read is cached in mPowerInt. Returns "" when
     * not connected or when the read fails.
     */
    @Override
    public String getFirmwareVersion() {
        if (!isReaderInit()) {
            return "";
        }
        try {
            byte[] fwVersions = new byte[2];
            byte[] pwrOutLevel = new byte[1];
            byte[] Frequency_Band = new byte[1];
            byte[] MaxFre = new byte[1];
            byte[] MinFre = new byte[1];
            int iRet = Reader.RRlib.GetReaderInformation(fwVersions, pwrOutLevel, Frequency_Band, MaxFre, MinFre);

            if (iRet == 0) {
                try {
                    mPowerInt = pwrOutLevel[0];
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String main = String.valueOf(fwVersions[0] & 0xff);
                String secondary = String.valueOf(fwVersions[1] & 0xff);
                if (secondary.length() == 1)
                    secondary = "0" + secondary;
                String versiom = main + "." + secondary;
                Reader.mfirmareString = versiom;
                checkVersion(Reader.mfirmareString);
                return versiom;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the focus byte on success, otherwise the library's error code.
     */
    @Override
    public int getFocus() {
        int iRet = -1;
        if (isReaderInit()) {
            byte[] focus = new byte[1];
            iRet = Reader.RRlib.GetTagFocus(focus);
            if (iRet == 0)
                iRet = focus[0];
            else
                checkReturnValue(iRet);
        }
        return iRet;
    }

    /**
     * Builds RfidDate from one reader-information read: band, start and end channel, power and
     * version. Unlike getFirmwareVersion, the version bytes here are signed and unpadded, so {1,
     * 5} gives "1.5". The antenna field is always set to 0xaa. Returns null when the read fails.
     */
    @Override
    public RfidDate getFrequencyRegion() {
        RfidDate rd = null;
        int iRet = -1;
        if (isReaderInit()) {
            byte[] fwVersions = new byte[2];
            byte[] pwrOutLevel = new byte[1];
            byte[] Frequency_Band = new byte[1];
            byte[] MaxFre = new byte[1];
            byte[] MinFre = new byte[1];
            try {
                iRet = Reader.RRlib.GetReaderInformation(fwVersions, pwrOutLevel, Frequency_Band,
                        MaxFre, MinFre);

                if (iRet == 0) {
                    rd = new RfidDate();
                    int temp = Frequency_Band[0];
                    log("getFrequencyRegion  brandIndex : " + temp);
                    rd.setbtRegion((byte) temp);
                    rd.setbtWorkAntenna((byte) 0xaa);
                    rd.setbtFrequencyStart(MinFre[0]);
                    rd.setbtFrequencyEnd(MaxFre[0]);
                    log("getFrequencyRegion  MinFre : " + MinFre[0]);

                    String main = String.valueOf(fwVersions[0]);
                    String secondary = String.valueOf(fwVersions[1]);
                    rd.setVersion(main + "." + secondary);
                    log("getFrequencyRegion  Version : " + rd.getVersion());
                    rd.setPower(pwrOutLevel[0]);
                    log("getFrequencyRegion  Power[0] : " + pwrOutLevel[0]);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (iRet != 0) {
            logError("getFrequencyRegion  " + iRet);
        }
        checkReturnValue(iRet);
        return rd;
    }

    @Override
    public int getImpinjScanIDParam(int btInterval, int btPhase, String btPrefixHexStr) {
        int iRet = -1;

        if (isReaderInit()) {
            byte[] pbtIntervalBytes = new byte[2];
            byte[] pbtPhasesBytes = new byte[2];
            byte[] pbtPrefixBytes = new byte[3];
            iRet = Reader.RRlib.GetImpinjScanIDParam(pbtIntervalBytes, pbtPhasesBytes, pbtPrefixBytes);
            if (iRet == 0) {
                ByteUtil.bytes2HexString(pbtPrefixBytes);
            }

        }
        return iRet;
    }

    @Override
    public int getImpinjScanParam(int btInterval,
                                  int btRSSI_SNR_Val, int btFreqThreshold, int btFreqWindow,
                                  int btRamdomInterval, int btInvRuleMode) {
        int iRet = -1;
        if (!isReaderInit())
            return iRet;
        byte[] pbtInterval = new byte[1];
        byte[] pbtRSSI_SNR_Val = new byte[1];
        byte[] pbtFreqThreshold = new byte[1];
        byte[] pbtFreqWindow = new byte[1];
        byte[] pbtRamdomInterval = new byte[1];
        byte[] pbtInvRuleMode = new byte[1];
        iRet = Reader.RRlib.GetImpinjScanParam(pbtInterval, pbtRSSI_SNR_Val, pbtFreqThreshold,
                pbtFreqWindow, pbtRamdomInterval, pbtInvRuleMode);
        if (iRet != 0) {
            checkReturnValue(iRet);
            logError("getImpinjScanParam()    iRet : " + iRet);
        }
        return iRet;
    }

    /**
     * Returns the scene mode from preferences, or null while not connected.
     */
    @Override
    public InventorySceneMode getInventoryMode() {
        if (isReaderInit()) {
            return getCurrentInvMode();
        }
        return null;
    }

    /**
     * Copies the library's current inventory parameters into an RfidParameter. Returns null when
     * not connected or when the library returns no parameters.
     */
    @Override
    public RfidParameter getInventoryParameter() {
        RfidParameter rfidParameter = null;
        if (isReaderInit()) {
            ReaderParameter conf = Reader.RRlib.GetInventoryPatameter();
            if (conf != null) {
                rfidParameter = new RfidParameter();
                rfidParameter.MaskData = conf.MaskData;
                rfidParameter.WordPtr = conf.WordPtr;
                rfidParameter.Session = conf.Session;
                // Session codes 0xfb to 0xff are reported as 1, matching getInventoryWithSession.
                if (conf.Session >= 0xfb && conf.Session <= 0xff) {
                    Log.v("auto", rfidParameter.Session + "(s)");
                    rfidParameter.Session = 1;
                }
                rfidParameter.MaskAdr = conf.MaskAdr;
                rfidParameter.ScanTime = conf.ScanTime;
                rfidParameter.QValue = conf.QValue;
                rfidParameter.Password = conf.Password;
                rfidParameter.Memory = conf.Memory;
                rfidParameter.MaskMem = conf.MaskMem;
                rfidParameter.MaskLen = conf.MaskLen;
                rfidParameter.ComAddr = conf.ComAddr;
                rfidParameter.Length = conf.Length;
                rfidParameter.Interval = conf.Interval;
                log("Interval --> " + conf.Interval);
                rfidParameter.IvtType = conf.IvtType;
                rfidParameter.Antenna = conf.Antenna;
                rfidParameter.dwellTime = conf.dwellTime;
                rfidParameter.Target = conf.Target;
                rfidParameter.Profile = conf.Profile;
            }
        }
        return rfidParameter;
    }

    /**
     * Returns the raw RSSI value saved by setInventoryRssiLimit, not the range value sent to the
     * module. It does not need a connection.
     */
    @Override
    public int getInventoryRssiLimit() {
        return SharedPreferencesUtils.getInt(mContext, SPKey.RSSI, 0);
    }

    @Override
    public int getInventoryWithMaxQvalue() {
        int iRet = -1;
        if (isReaderInit()) {
            iRet = maxQvalue;
        }
        return iRet;
    }

    @Override
    public int getInventoryWithMinQvalue() {
        int iRet = -1;
        if (isReaderInit()) {
            iRet = minQvalue;
        }
        return iRet;
    }

    /**
     * Returns "00000000" while not connected, otherwise the password string held in the library's
     * parameters.
     */
    @Override
    public String getInventoryWithPassword() {
        String password = "00000000";
        if (isReaderInit()) {
            ReaderParameter rfidParameter = Reader.RRlib.GetInventoryPatameter();
            password = rfidParameter.Password;
        }
        return password;
    }

    @Override
    public int getInventoryWithScanTime() {
        int time = -1;
        if (isReaderInit()) {
            try {
                ReaderParameter readerParameter = Reader.RRlib.GetInventoryPatameter();
                time = readerParameter.ScanTime;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            log("getInventoryWithScanTime():" + time);
        }
        return time;
    }

    /**
     * Sessions 0 to 3 are returned as they are, and 0xfb to 0xff as 1. 0xff means the library
     * returned no parameters, and -1 means not connected.
     */
    @Override
    public int getInventoryWithSession() {
        if (isReaderInit()) {
            ReaderParameter readerParameter = Reader.RRlib.GetInventoryPatameter();
            if (readerParameter != null) {
                int session = readerParameter.Session;
                if ((session >= 0xfb) && (session <= 0xff)) {
                    Log.v("auto", session + "(s)");
                    session = 1;
                }
                return session;
            } else {
                return 0xff;
            }
        }
        return -1;
    }

    @Override
    public int getInventoryWithStartQvalue() {
        int qvaluei = -1;
        if (isReaderInit()) {
            ReaderParameter readerParameter = Reader.RRlib.GetInventoryPatameter();
            qvaluei = readerParameter.QValue;

        }
        return qvaluei;
    }

    /**
     * Returns -1 while not connected.
     */
    @Override
    public int getInventoryWithTarget() {
        int target = -1;
        if (isReaderInit()) {
            ReaderParameter param = Reader.RRlib.GetInventoryPatameter();
            target = param.Target;
        }
        return target;
    }

    @Override
    public int getLBTforJPVaule() {
        if (isReaderInit()) {
            return LBTforJPValue;
        }
        return -1;
    }

    /**
     * Returns the cached reader type without a reader call.
     */
    @Override
    public int getModuleType() {
        if (isReaderInit()) {
            return Reader.mReaderType;
        }
        return -1;
    }

    /**
     * Reads the current power from a reader-information read. A negative library code is passed
     * through; a positive error code and the not-connected case both return -1.
     */
    @Override
    public int getOutputPower() {
        if (isReaderInit()) {
            byte[] fwVersions = new byte[2];
            byte[] pwrOutLevel = new byte[1];
            byte[] Frequency_Band = new byte[1];
            byte[] MaxFre = new byte[1];
            byte[] MinFre = new byte[1];
            int iRet = Reader.RRlib.GetReaderInformation(fwVersions, pwrOutLevel, Frequency_Band,
                    MaxFre, MinFre);
            if (iRet == 0) {
                return pwrOutLevel[0];
            } else {
                logError("getOutputPower  iRet : " + iRet);
                checkReturnValue(iRet);
                if (iRet < 0)
                    return iRet;
            }
        }
        return -1;
    }

    /**
     * Reports cached values without touching the reader or checking the connection. Firmware
     * string and reader type come from Reader, and power from the last getFirmwareVersion.
     */
    @Override
    public ParterInfo getParterInfo() {
        ParterInfo info = new ParterInfo();
        info.firmare = Reader.mfirmareString;
        info.power = mPowerInt;
        info.readerType = Reader.mReaderType;
        log("getParterInfo() " + info.firmare + "   " + info.power + "   " + info.readerType);
        return info;
    }

    /**
     * Returns the boost byte on success, otherwise the library's error code.
     */
    @Override
    public int getPowerBoost() {
        if (isReaderInit()) {
            byte[] dataPwrBoost = new byte[1];
            int iRet = Reader.RRlib.GetPowerBoost(dataPwrBoost);
            if (iRet == 0) {
                return (int) dataPwrBoost[0];
            } else {
                checkReturnValue(iRet);
                return iRet;
            }
        }
        return -1;
    }

    /**
     * Chip types 3, 5 and 7 with firmware 2.0 or later use the extended profile call. Everything
     * else, including those chips on older firmware, uses the one-byte profile call. Any failure
     * returns -1.
     */
    @Override
    public int getProfile() {
        if (isReaderInit()) {
            byte[] profile = new byte[1];
            int[] profileint = new int[1];
            if (Reader.EX10ChipType == 3 || Reader.EX10ChipType == 5 || Reader.EX10ChipType == 7) {
                if (Reader.mfirmare >= 2.0) {
                    int iRet = Reader.RRlib.GetExtProfile(profileint);
                    if (iRet == 0) {
                        return profileint[0];
                    } else {
                        checkReturnValue(iRet);
                        logError("getExtProfile  " + iRet);
                    }
                } else {
                    int iRet = Reader.RRlib.GetProfile(profile);
                    if (iRet == 0) {
                        return profile[0];
                    } else {
                        logError("getProfile  " + iRet);
                    }
                }
            } else {
                int iRet = Reader.RRlib.GetProfile(profile);
                if (iRet == 0) {
                    return profile[0];
                } else {
                    logError("getProfile  " + iRet);
                }
            }

        }
        return -1;
    }

    /**
     * Reverses setQueryMemoryBank's mapping from IvtType and Memory. The results are shared enum
     * constants, so setting start address and length here changes what every holder of that
     * constant sees. An unmapped IvtType or Memory returns null. The library is read without an
     * isReaderInit check.
     */
    @Override
    public QueryMemBank getQueryMemoryBank() {
        log("getQueryMode");
        QueryMemBank bank = null;
        ReaderParameter readerParameter = Reader.RRlib.GetInventoryPatameter();
        if (readerParameter.IvtType == 0) {
            bank = QueryMemBank.EPC;
        } else if (readerParameter.IvtType == 1) {
            if (readerParameter.Memory == 1) {
                bank = QueryMemBank.EPC_EPC;
                bank.setStartAddress(readerParameter.WordPtr);
                bank.setReadLength(readerParameter.Length);
            } else if (readerParameter.Memory == 2) {
                bank = QueryMemBank.EPC_TID;
                bank.setStartAddress(readerParameter.WordPtr);
                bank.setReadLength(readerParameter.Length);
            } else if (readerParameter.Memory == 3) {
                bank = QueryMemBank.EPC_USER;
                bank.setStartAddress(readerParameter.WordPtr);
                bank.setReadLength(readerParameter.Length);
            } else if (readerParameter.Memory == 0) {
                bank = QueryMemBank.EPC_RESERVED;
                bank.setStartAddress(readerParameter.WordPtr);
                bank.setReadLength(readerParameter.Length);
            }
        } else if (readerParameter.IvtType == 2) {
            bank = QueryMemBank.FASTTID;
        }
        return bank;
    }

    /**
     * Reads config address 0x10 and takes the fourth byte, the one setRange writes, as 0 to 255
     * when exactly 4 bytes come back. A failed read returns the negated library code, so 5 becomes
     * -5. A successful read of another length returns -48, and not connected returns -1.
     */
    @Override
    public int getRange() {
        int iRet = -1;
        if (isReaderInit()) {
            int[] lenArr = new int[1];
            long range = -1;
            byte[] data = new byte[250];
            int i = Reader.RRlib.GetCfgParameter((byte) 0x10, data, lenArr);
            log("getRange() i:" + i);
            if (i == 0 && lenArr[0] == 4) {
                range = (data[3] & 0xff);
                return (int) range;
            } else if (i != 0) {
                logError("getRange()   " + i);
                checkReturnValue(i);
                return -i;
            }
            return -48;
        }
        return iRet;
    }

    /**
     * Returns {mode as a decimal string, 4-byte password as hex}. Returns null when not connected
     * or when the read fails.
     */
    @Override
    public String[] getReaderProtectedMode() {
        String[] modeAndPwd = null;
        if (isReaderInit()) {
            byte[] pbtMode = new byte[1];
            byte[] pbtPwd = new byte[4];
            int iRet = Reader.RRlib.GetReaderProtectedMode(pbtMode, pbtPwd);
            String pwd = ByteUtil.bytes2HexString(pbtPwd);
            if (iRet == 0) {
                modeAndPwd = new String[]{String.valueOf(pbtMode[0]), pwd};
            } else {
                checkReturnValue(iRet);
            }
        }
        return modeAndPwd;
    }

    /**
     * Returns the library's temperature string as given, or "" when not connected or on a throw.
     */
    @Override
    public String getReaderTemperature() {
        String temperature = "";
        if (isReaderInit()) {
            try {
                temperature = Reader.RRlib.GetRFIDTempreture();
                log("getReaderTemperature:" + temperature);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return temperature;
    }

    @Override
    public int getScanInterval() {
        if (isReaderInit()) {

            ReaderParameter readerParameter = Reader.RRlib.GetInventoryPatameter();
            int i = readerParameter.Interval;
            return i;
        }
        return -1;
    }

    /**
     * wordCnt and writeLen are each multiplied by 4. The first is sent as a big-endian pair and
     * the second as its low byte, so wordCnt 70 gives 280, sent as {0x01, 0x18}. After 0xfc
     * remapping, a success returns the single flag byte read back instead of 0.
     */
    @Override
    public int getShortRangeFlag(int membank, String password, String femsg, int wordAdd, int wordCnt,
                                 int writeLen, String writeData, int maxTime) {
        if (!isReaderInit()) {
            return -1;
        }
        byte mem = (byte) (membank & 0xff);
        byte[] Pwd = DataTransform.hexStringToBytes(password);
        byte[] FEMsg = DataTransform.hexStringToBytes(femsg);
        wordCnt *= 4;
        byte[] WordCnt = new byte[]{(byte) (wordCnt >> 8), (byte) (wordCnt & 0xff)};
        byte[] WriteData = DataTransform.hexStringToBytes(writeData);
        byte[] Data = new byte[0x01];
        byte[] pbtError = new byte[1];
        byte EnableFEMInt = (byte) maxTime;
        writeLen = writeLen * 4;
        byte WriteLength = (byte) (writeLen & 0xff);
        int iRet = Reader.RRlib.GetShortRangeFlag(mem, Pwd, FEMsg, (byte) (wordAdd & 0xff),
                WordCnt, WriteLength, WriteData, EnableFEMInt, Data, pbtError);
        if (iRet != 0) {
            log("getShortRangeFlag()  iRet : " + iRet + "   " + pbtError[0]);
        }
        iRet = getErrcodeConverFC(iRet, pbtError);
        if (iRet == 0) {
            iRet = Data[0];
        }
        checkReturnValue(iRet);
        return iRet;
    }

    /**
     * Looks up DevType's value for the cached reader type; there is no connection check.
     */
    @Override
    public int getSupportMaxOutputPower() {
        return DevType.getModuleMaxPower(Reader.mReaderType);
    }

    /**
     * Returns the enable byte on success, otherwise the library's error code.
     */
    @Override
    public int getTagQueting() {
        int iRet = -1;
        if (isReaderInit()) {
            byte[] enable = new byte[1];
            iRet = Reader.RRlib.GetTagQueting(enable);
            if (iRet == 0) {
                iRet = enable[0];
                return iRet;
            } else {
                checkReturnValue(iRet);
                logError("setTagQueting    " + iRet);
            }
        }
        return iRet;
    }

    /**
     * Combines the module's band and channel range with the frequency limits from
     * FBCalculationUtils and the country saved by SetWorkRegion(String). The saved country is used
     * only when the saved band equals the current one: saved band 2 with the module on band 3
     * gives region "" and a null country code. Max power comes from preferences (-1 if never
     * saved) whatever the band.
     */
    @Override
    public WorkRegion getWorkRegion() {
        WorkRegion workRegion = null;
        if (isReaderInit()) {
            byte[] btBand = new byte[1];
            byte[] btMaxFre = new byte[1];
            byte[] btMinFre = new byte[1];
            try {
                int iRet = Reader.RRlib.GetWorkRegion(btBand, btMaxFre, btMinFre);
                if (iRet != 0) {
                    logError("GetWorkRegion():   iRet == " + iRet);
                    checkReturnValue(iRet);
                }
                if (iRet == 0) {
                    workRegion = new WorkRegion();
                    byte band = btBand[0];
                    workRegion.setBand(band);
                    workRegion.setMaxfre(btMaxFre[0]);
                    workRegion.setMinfre(btMinFre[0]);
                    FBInfo fbInfo = FBCalculationUtils.getfb(band);
                    if (fbInfo != null) {
                        workRegion.setMinFreq(fbInfo.minFreq);
                        double maxF = FBCalculationUtils.formatDouble2(fbInfo.maxFreq);
                        workRegion.setMaxFreq(maxF);
                    }
                    if (mContext != null) {
                        String CNTY = SharedPreferencesUtils.getString(mContext, SPKey.KEY_CNTY, "");
                        int band1 = SharedPreferencesUtils.getInt(mContext, SPKey.KEY_BAND, 0);
                        int maxPower = SharedPreferencesUtils.getInt(mContext, SPKey.KEY_MAX_POWER, -1);
                        if (band1 == workRegion.getBand()) {
                            workRegion.setRegion(CNTY);
                            workRegion.setCountryCode(CountryCode.fromCode(CNTY));
                        } else {
                            workRegion.setRegion("");
                            workRegion.setCountryCode(null);
                        }
                        workRegion.setMaxPower(maxPower);
                    } else {
                        log("getWorkRegion()    mContext == null  ");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return workRegion;
    }

    /**
     * Passes the hex mask bytes to the library's mixed inventory, with null for its last buffer.
     */
    @Override
    public int inventoryExtMix(int MemBank, int SA1, int L1, int SA2, String data) {
        if (!isReaderInit()) {
            return -1;
        }
        byte[] Mask = DataTransform.hexStringToBytes(data);
        int iRet = Reader.RRlib.InventoryExtMix(MemBank, SA1, L1, SA2, Mask, null);
        if (iRet != 0) {
            logError("inventoryExtMix  " + iRet);
        }
        checkReturnValue(iRet);
        return iRet;
    }

    /**
     * Each argument is narrowed to a byte, and a fixed 0x80 is inserted before the target. The
     * result stays -1 when the call throws.
     */
    @Override
    public int inventoryOnce(int runTime, int runNum, int qValue, int session, int target, int antennaNo) {
        int iRet = -1;
        if (isReaderInit()) {
            try {
                iRet = Reader.RRlib.InventoryOnce((byte) runTime, (byte) runNum, (byte) qValue,
                        (byte) session, (byte) 0x80, (byte) target, (byte) antennaNo);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (iRet != 0) {
                logError("InventoryOnce():" + iRet);
            }
            checkReturnValue(iRet);
        }
        return iRet;
    }

    /**
     * The hex data is parsed before the call. A failure is logged under the InventoryOnce label.
     */
    @Override
    public int inventoryOnceMix(int readMode1, int membank, int wordAdd, int wordCnt, int maxLen, byte[] btMaxTime, int btFindEPC, String dataStr) {
        int iRet = -1;
        if (isReaderInit()) {
            try {
                byte[] btData = ConvertUtils.hexStringToBytes(dataStr);
                iRet = Reader.RRlib.InventoryMix_G2((byte) readMode1, (byte) membank, (byte) wordAdd,
                        (byte) wordCnt, (byte) maxLen, btMaxTime, (byte) btFindEPC, btData);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (iRet != 0) {
                logError("InventoryOnce():" + iRet);
            }
            checkReturnValue(iRet);
        }
        return iRet;
    }

    /**
     * Runs one single inventory with ScanTime 2 and target AB. Afterwards it restores the saved
     * ScanTime and the target stored in preferences (default 2), which may differ from the target
     * set before the call. Returns 0 whenever connected, even if a step threw.
     */
    @Override
    public int inventorySingle() {
        int iRet = -1;
        if (isReaderInit()) {
            clearData();
            try {
                mRssiLimit = SharedPreferencesUtils.getInt(mContext, SPKey.RSSI, 0);
                ReaderParameter readerParameter = Reader.RRlib.GetInventoryPatameter();
                int scanTimeTemp = readerParameter.ScanTime;
                readerParameter.ScanTime = 2;
                readerParameter.Target = (byte) Target.TARGET_AB;
                Reader.RRlib.SetInventoryPatameter(readerParameter);
                long l = System.currentTimeMillis();
                Reader.RRlib.InventorySingle_G2();
                logError("InventorySingle_G2   time : " + (System.currentTimeMillis() - l));
                readerParameter.Target = (byte) SharedPreferencesUtils.getInt(mContext, SPKey.TARGET, 2);
                readerParameter.ScanTime = scanTimeTemp;
                Reader.RRlib.SetInventoryPatameter(readerParameter);
                iRet = 0;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            log("inventorySingle():" + iRet);
            return 0;
        }
        return iRet;
    }

    /**
     * Reports only the flag; isLive actually queries the module.
     */
    @Override
    public boolean isConnected() {
        boolean isActiveControl = isConnected;
        if (!isActiveControl) {
            Log.d(TAG, "isConnected: " + isConnected);
        }
        return isActiveControl;
    }

    private boolean mIsDuplicate = false;

    /**
     * When true, tagCallback drops any report whose epcId + memId key was already delivered in the
     * current run.
     */
    @Override
    public void isDuplicateData(boolean is) {
        mIsDuplicate = is;
        log("isDuplicateData() : " + mIsDuplicate);
    }

    /**
     * The module counts as alive when a reader-information read returns 0.
     */
    @Override
    public boolean isLive() {
        boolean isAlive = false;
        if (isReaderInit()) {
            byte[] fwVersions = new byte[2];
            byte[] pwrOutLevel = new byte[1];
            byte[] Frequency_Band = new byte[1];
            byte[] MaxFre = new byte[1];
            byte[] MinFre = new byte[1];
            int iRet = Reader.RRlib.GetReaderInformation(fwVersions, pwrOutLevel, Frequency_Band,
                    MaxFre, MinFre);
            if (iRet == 0) {
                isAlive = true;
            }
        }
        return isAlive;
    }

    @Override
    public boolean isProt() {
        return false;
    }

    /**
     * Ready means the shared library handle exists and connectSerialPort succeeded. Each call also
     * runs initContext, so methods that read preferences after this check get a context when one
     * is available.
     */
    @Override
    public boolean isReaderInit() {
        boolean isReaderInit = false;
        if ((Reader.RRlib != null) && isConnected)
            isReaderInit = true;
        if (!isReaderInit)
            logError("isConnected " + isConnected);
        initContext();
        return isReaderInit;
    }

    /**
     * Uses the same 1.4 firmware threshold as setRange.
     */
    @Override
    public boolean isSupportInventoryRssiLimit() {
        if (Reader.mfirmare >= mFirwLimit) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The library fills tagNum with one 10-byte record per tag, 20 hex characters each. Characters
     * 0–1 are skipped, 2–18 hold the UID and 18–20 the RSSI; with count 2 the records span
     * characters 0–20 and 20–40. Returns null when not connected and an empty list when no tag was
     * found.
     */
    @Override
    public ArrayList<Tag6B> iso180006BInventory() {
        log("iso180006BInventory()");
        if (!isReaderInit())
            return null;
        byte[] uidAll = new byte[8];
        byte[] tagNum = new byte[256];
        int[] count = new int[1];
        int ret = Reader.RRlib.InventoryMutiple_6B((byte) 1, (byte) 0, (byte) 8, uidAll, tagNum, count);
        String uidStr = "";
        if (count[0] > 0) {
            uidStr = StringTool.bytes2HexString(tagNum);
        }
        log("iso180006BInventory()     InventoryMutiple_6B()  ret == " + ret + "   count == " + count[0] + "   uidStr:" + uidStr);
        ArrayList<Tag6B> list = new ArrayList<>();
        for (int i = 0; i < count[0]; i++) {
            String uidStrSubTemp = uidStr.substring(i * 20, (i + 1) * 20);
            //UID：8个字节
            String uidStrSub = uidStrSubTemp.substring(2, 18);
            String rssiStr = uidStrSubTemp.substring(18);
            int rssi = StringTool.hexStringToAlgorism(rssiStr);

            Tag6B tag6B = new Tag6B();
            tag6B.setUid(uidStrSub);
            tag6B.setRssi(rssi);
            list.add(tag6B);
        }
        return list;
    }

    /**
     * Uses the same 10-byte record layout as the multi-tag inventory, for one tag. Returns null
     * when the call fails.
     */
    @Override
    public Tag6B iso180006BInventorySingle() {
        log("iso180006BInventorySingle()");
        if (!isReaderInit())
            return null;
        byte[] uidAll = new byte[10];
        int ret = Reader.RRlib.InventorySingle_6B(uidAll);
        String uidStr = "";
        Tag6B tag6B = null;
        if (ret == 0) {
            uidStr = StringTool.bytes2HexString(uidAll);
            tag6B = new Tag6B();
            tag6B.setUid(uidStr.substring(2, 18));
            String rssiStr = uidStr.substring(18);
            int rssi = StringTool.hexStringToAlgorism(rssiStr);
            tag6B.setRssi(rssi);
        }
        log("iso180006BInventory()     iso180006BInventorySingle()  ret == " + ret + "    uidList:" + uidStr);
        return tag6B;
    }

    /**
     * Up to five attempts, stopping at the first 0. A hex parse error or library throw gives 0xff.
     */
    @Override
    public int iso180006BLockTag(String uid, int lockType) {
        log("iso180006BLockTag()");
        if (!isReaderInit())
            return -1;
        int ret = -1;
        try {
            byte[] data = ConvertUtils.hexStringToBytes(uid);
            for (int i = 0; i < 5; i++) {
                ret = Reader.RRlib.Lock_6B((byte) lockType, data);
                if (ret == 0) {
                    break;
                }
            }
        } catch (Throwable e) {
            ret = 0xff;
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Up to five attempts, stopping at the first 0. A hex parse error or library throw gives 0xff.
     */
    @Override
    public int iso180006BQueryLockTag(String uid, int wordAdd, int wordCnt) {
        log("iso180006BQueryLockTag()");
        if (!isReaderInit()) {
            return -1;
        }
        int ret = -1;
        byte[] result = new byte[1];
        try {
            byte[] data = ConvertUtils.hexStringToBytes(uid);
            for (int i = 0; i < 5; i++) {
                ret = Reader.RRlib.CheckLock_6B((byte) wordAdd, data, result);
                if (ret == 0) {
                    break;
                }
            }
        } catch (Throwable e) {
            ret = 0xff;
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads cnt bytes from address, with up to five tries. On success the first cnt bytes come
     * back as hex; otherwise the result is "".
     */
    @Override
    public String iso180006BReadTag(String uid, int address, int cnt) {
        log("iso180006BInventory()");
        String data = "";

        if (!isReaderInit())
            return data;
        int ret = -1;
        byte[] tempData = new byte[cnt & 0xff];
        try {
            byte[] readData = ConvertUtils.hexStringToBytes(uid);
            for (int i = 0; i < 5; i++) {
                ret = Reader.RRlib.ReadData_6B((byte) address, readData, (byte) cnt, tempData);
                if (ret == 0) {
                    byte[] tempData2 = new byte[cnt];
                    System.arraycopy(tempData, 0, tempData2, 0, cnt);
                    data = StringTool.bytes2HexString(tempData2);
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Up to five attempts, each logged, stopping at the first 0. A hex parse error or library
     * throw gives 0xff.
     */
    @Override
    public int iso180006BWriteTag(String uid, int address, int cnt, String data) {
        int ret = -1;
        try {
            byte[] uids = ConvertUtils.hexStringToBytes(uid);
            byte[] datas = ConvertUtils.hexStringToBytes(data);
            for (int i = 0; i < 5; i++) {
                ret = Reader.RRlib.WriteData_6B((byte) address, uids, (byte) cnt, datas);
                log("WriteData_6B:" + ret);
                if (ret == 0)
                    break;
            }
        } catch (Throwable e) {
            ret = 0xff;
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The password must be non-empty. The EPC word count is half the byte count, so 12 bytes is 6
     * words. Returns -1 when not connected, 0xff on an empty password or a throw.
     */
    @Override
    public int killTag(String epc, String password) {
        int iRet = -1;
        if (isReaderInit()) {
            iRet = 0xff;
            if (TextUtils.isEmpty(password)) {
                logError("killTag:  255    isEmpty");
                return 0xff;
            }
            try {
                byte[] epcBuf = ConvertUtils.hexStringToBytes(epc);
                byte[] password_Bytes1 = ConvertUtils.hexStringToBytes(password);
                int epcbtLen = 0;
                if (epcBuf != null)
                    epcbtLen = epcBuf.length / 2;
                byte[] errorCode = new byte[1];
                int killRet = Reader.RRlib.Kill_G2((byte) epcbtLen, epcBuf, password_Bytes1, errorCode);
                if (killRet != 0) {
                    logError("killTag:" + killRet + "  " + errorCode[0]);
                }
                iRet = getErrcodeConverFC(killRet, errorCode);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        checkReturnValue(iRet);
        return iRet;
    }

    /**
     * The TID hex length must be a multiple of 4, and the word count is that length / 4, so 24
     * characters is 6 words. Empty or misaligned input returns 0xff.
     */
    @Override
    public int killTagByTid(String tid, String password) {
        int iRet = -1;
        if (isReaderInit()) {
            iRet = 0xff;
            if (TextUtils.isEmpty(tid)) {
                logError("killTagByTid:  255    isEmpty");
                return 0xff;
            }
            int lenData = tid.length();
            if (lenData % 4 != 0) {
                logError("killTagByTid:  255    lenData == " + lenData);
                return 0xff;
            }
            int WordCnt = tid.length() / 4;
            try {
                byte[] epcBytes = ConvertUtils.hexStringToBytes(tid);
                byte[] pwdBytes = ConvertUtils.hexStringToBytes(password);
                byte[] errCode = new byte[1];
                int killRet = Reader.RRlib.KillbyTID((byte) WordCnt, epcBytes, pwdBytes, errCode);
                if (killRet != 0) {
                    logError("killTagByTid():" + killRet + "  " + errCode[0]);
                }
                iRet = getErrcodeConverFC(killRet, errCode);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            checkReturnValue(iRet);
            return iRet;
        }
        return iRet;
    }

    /**
     * lightTime is narrowed to one byte.
     */
    @Override
    public int lightUpLedTag(String password, String tid, int lightTime) {
        int iRet = -1;
        if (isReaderInit()) {
            iRet = Reader.RRlib.LedOn_kx2005x(password, tid, (byte) lightTime);
            if (iRet != 0) {
                logError("LedTag " + iRet);
            }
            checkReturnValue(iRet);
        }
        return iRet;
    }

    /**
     * Uses the same EPC word-count rule as killTag, with a two-byte error buffer of which
     * getErrcodeConverFC reads the first byte. A throw gives 0xff.
     */
    @Override
    public int lockTag(String epc, String password, int mem, int lockType) {
        int iRet = -1;
        if (isReaderInit()) {
            try {
                byte wordPtrLen = 0;
                byte[] epcBuf = ConvertUtils.hexStringToBytes(epc);
                byte[] password_Bytes7 = ConvertUtils.hexStringToBytes(password);
                if (epcBuf != null)
                    wordPtrLen = (byte) (epcBuf.length / 2);
                byte[] errorCode = new byte[2];
                iRet = Reader.RRlib.Lock_G2(wordPtrLen, epcBuf, (byte) mem, (byte) lockType,
                        password_Bytes7, errorCode);
                iRet = getErrcodeConverFC(iRet, errorCode);
            } catch (Throwable e) {
                e.printStackTrace();
                iRet = 0xff;
            }
            if (iRet != 0) {
                logError("lockTag:" + iRet);
            }
            checkReturnValue(iRet);
        }
        return iRet;
    }

    /**
     * Applies the same TID checks and word-count rule as killTagByTid.
     */
    @Override
    public int lockbyTID(String tid, int bank, int lockType, String password) {
        int iRet = -1;
        if (isReaderInit()) {
            iRet = 0xff;
            if (TextUtils.isEmpty(tid)) {
                logError("lockbyTID:  255    isEmpty");
                return 0xff;
            }
            int lenData = tid.length();
            if (lenData % 4 != 0) {
                logError("lockbyTID:  255    lenData == " + lenData);
                return 0xff;
            }
            int WordCnt = tid.length() / 4;
            try {
                byte[] epcBytes = ConvertUtils.hexStringToBytes(tid);
                byte[] pwdBytes = ConvertUtils.hexStringToBytes(password);
                byte[] errCode = new byte[1];
                int lockRet = Reader.RRlib.LockbyTID((byte) WordCnt, epcBytes, (byte) bank, (byte) lockType, pwdBytes, errCode);
                if (lockRet != 0) {
                    logError("lockbyTID():" + lockRet + "  " + errCode[0]);
                }
                iRet = getErrcodeConverFC(lockRet, errCode);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            checkReturnValue(iRet);
            return iRet;
        }
        return iRet;
    }

    /**
     * readcntparameter × 4 is sent as a big-endian pair, readbitsparameter × 4 as one byte, and
     * wordCnt × 4 as an int. For example, readcnt 10 becomes 40, sent as {0x00, 0x28}. The
     * one-byte data buffer also serves as the error buffer for remapping.
     */
    @Override
    public int marginRead(int membank, String epc, int wordAdd, int wordCnt,
                          int retryNum, String password, String FEMsg, int maxTime, int readcntparameter, int readbitsparameter, String filter) {
        if (!isReaderInit()) {
            return -1;
        }
        byte[] Epc = DataTransform.hexStringToBytes(epc);
        byte[] Pwd = DataTransform.hexStringToBytes(password);
        byte[] Msg = DataTransform.hexStringToBytes(FEMsg);
        int readcntBits = readcntparameter * 4;
        byte[] readcnt = new byte[]{(byte) (readcntBits >> 8), (byte) readcntBits};
        byte[] readData = DataTransform.hexStringToBytes(filter);
        byte[] data = new byte[0x01];
        int iRet = Reader.RRlib.MarginRead_G2((byte) (membank & 0xff), Epc, (byte) wordAdd, wordCnt * 4,
                (byte) (retryNum & 0xff), Pwd, Msg, (byte) (maxTime & 0xff), readcnt,
                (byte) (readbitsparameter * 4 & 0xff), readData, data);
        if (iRet != 0) {
            log("marginRead()  iRet : " + iRet + "   " + data[0]);
        }
        iRet = getErrcodeConverFC(iRet, data);
        checkReturnValue(iRet);
        return iRet;
    }

    /**
     * Reads wordCnt words from a tag selected by a mask instead of an EPC, so the EPC length is -1
     * and the EPC is null. readlenBitLen must be positive and even and is sent × 4 as the mask bit
     * length; wordPtr × 4 goes as the two-byte mask address. readTag calls this with 8 and 60,
     * giving address {0, 32} and 240 bits. The data comes back as wordCnt × 2 bytes of hex.
     */
    @Override
    public TagResult maskReadTag(int membank, int wordAdd, int wordCnt, String password, int wordPtrIvt, int wordPtr, int readlenBitLen, String tagData) {
        TagResult tagResult = new TagResult();
        if (!isReaderInit()) {
            checkReturnValue(tagResult.code);
            return tagResult;
        }
        if (readlenBitLen <= 0 || readlenBitLen % 2 != 0) {
            tagResult.setCode(0xff);
            return tagResult;
        }
        byte[] pwdBytes = ConvertUtils.hexStringToBytes(password);
        if (pwdBytes == null) {
            tagResult.setCode(0xff);
            return tagResult;
        }
        int lenData = wordCnt * 2;
        byte[] resultData = new byte[lenData];
        byte[] errorCode = new byte[1];

        int wordAddTemp2 = wordPtr * 4;
        byte[] wordAdds = new byte[]{(byte) (wordAddTemp2 >> 8), (byte) wordAddTemp2};

        byte[] maskReadData = DataTransform.hexStringToBytes2(tagData);
        int iRet = Reader.RRlib.ReadData_G2((byte) -1, null, (byte) membank, (byte) wordAdd, (byte) wordCnt, pwdBytes, (byte) wordPtrIvt, wordAdds, (byte) (readlenBitLen * 4), maskReadData, resultData, errorCode);

        if (iRet != 0) {
            logError("maskReadTag():" + iRet + "   " + errorCode[0]);
        }
        String readStr;
        if (iRet == 0) {
            readStr = ConvertUtils.bytesToHexString(resultData, 0, lenData);
            tagResult.setCode(0);
            tagResult.data = readStr;
            return tagResult;
        } else {
            iRet = getErrcodeConverFC(iRet, errorCode);
            tagResult.setCode(iRet);
        }
        checkReturnValue(tagResult.code);
        return tagResult;
    }

    /**
     * Masked write counterpart with the same validation and the same × 4 conversions of wordPtr
     * and readlenBitLen. It returns the library code as it is, without 0xfc remapping.
     */
    @Override
    public int maskWriteTag(int membank, String epc, int wordAdd, int wordCnt, String data, int wordPtrIvt, int wordPtr, int readlenBitLen, String tagData) {
        if (!isReaderInit()) {
            return -1;
        }
        if (readlenBitLen <= 0 || readlenBitLen % 2 != 0) {
            return 0xff;
        }
        byte[] writeData = ConvertUtils.hexStringToBytes(data);
        if (writeData == null) {
            return 0xff;
        }
        byte[] epcBytes = ConvertUtils.hexStringToBytes(epc);
        if (epcBytes == null) {
            return 0xff;
        }
        byte[] errorCode = new byte[1];
        int wordAdd2 = wordPtr * 4;
        byte[] wordAdds = new byte[]{(byte) (wordAdd2 >> 8), (byte) wordAdd2};
        byte[] maskReadData = DataTransform.hexStringToBytes2(tagData);
        int iRet = Reader.RRlib.WriteData_G2((byte) membank, (byte) -1, null, (byte) wordAdd, (byte) wordCnt, epcBytes, writeData, (byte) wordPtrIvt, wordAdds, (byte) (readlenBitLen * 4), maskReadData, errorCode);
        if (iRet != 0) {
            logError("maskWriteTag():" + iRet + "   " + errorCode[0]);
        }
        checkReturnValue(iRet);
        return iRet;
    }

    /**
     * On success this returns the response byte instead of 0.
     */
    @Override
    public int measureReturnLoss(byte[] btReturnLoss) {
        int iRet = -1;
        if (isReaderInit()) {
            byte[] responseData = new byte[1];
            iRet = Reader.RRlib.MeasureReturnLoss(btReturnLoss, (byte) 0, responseData);
            if (iRet == 0) {
                iRet = responseData[0];

            } else if (iRet != 0) {
                logError("measureReturnLoss()   iRet:  " + iRet + "   " + responseData[0]);
            }
        }
        return iRet;
    }

    @Override
    public int moduleReboot() {
        isReaderInit();
        return 0xff;
    }

    /**
     * The hex data is parsed and passed with the password string and mode byte.
     */
    @Override
    public int protectedMode(String password_Bytes0, int Protected_Mode1, String indata2) {
        int iRet = -1;
        if (isReaderInit()) {
            int[] datalen = new int[1];
            byte[] Data = ConvertUtils.hexStringToBytes(indata2);
            iRet = Reader.RRlib.Protected_mode_G2(password_Bytes0, (byte) Protected_Mode1, Data, datalen);
            if (iRet != 0) {
                logError("Protected_mode_G2()   iRet:  " + iRet);
            }
        }
        checkReturnValue(iRet);
        return iRet;
    }

    /**
     * Returns null when not connected or when the call throws.
     */
    @Override
    public String readDataByTid(String Tid, int membank, int wordAdd, int wordCnt, String password) {
        if (isReaderInit()) {
            try {
                byte[] passwords = ConvertUtils.hexStringToBytes(password);
                return Reader.RRlib.ReadDataByTID(Tid, (byte) membank, (byte) wordAdd, (byte) wordCnt, passwords);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reads by EPC, taking the EPC word count as hex length / 4. The start word must be 255 or
     * less because it is sent as one byte. Counts above 32 words are read in blocks, EPCs longer
     * than 60 hex characters are read through maskReadTag, and everything else is a single read.
     */
    @Override
    public TagResult readTag(String epc, int btMemBank, int btWordAdd, int btWordCnt, String password) {
        TagResult tagResult = new TagResult();
        log("readTag：  btMemBank:" + btMemBank + ", btWordAdd:" + btWordAdd + ", epc:" + epc + ", btWordCnt:" + btWordCnt);
        if (!isReaderInit()) {
            checkReturnValue(tagResult.code);
            return tagResult;
        }
        if (btWordAdd > 255) {
            logError("readTag startAdd : " + btWordAdd);
            tagResult.code = 0xff;
            return tagResult;
        }
        byte[] pbRData;
        String readStr = "";
        byte[] errorCode = new byte[1];
        int iRet = 0xf0;
        byte btWordAdd1 = (byte) (btWordAdd & 0xff);
        byte readByteLen = 0;
        byte btWordCnt1 = (byte) (btWordCnt & 0xff);
        int btEPCbyteLen = 0;
        byte[] btArrEPC = new byte[]{};
        if (!TextUtils.isEmpty(epc)) {
            btEPCbyteLen = epc.length() / 4;
            btArrEPC = ConvertUtils.hexStringToBytes(epc);
        }
        try {
            byte[] pbPassWord = ConvertUtils.hexStringToBytes(password);
            if (btWordCnt > 32) {
                // read in blocks of 32 words, then the remainder
                int READLEN = 32;
                // For example, 70 words from word 4: two 32-word blocks at words 4 and 36, then
                // the remaining 6 at word 68, appended in that order. Each block gets two tries,
                // and a block that fails both ends the read with its remapped code and no data.
                int READTIME = btWordCnt / READLEN;
                int yuLen = btWordCnt % READLEN;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < READTIME; i++) {
                    errorCode = new byte[1];

                    // Start word of block i, counted from the caller's start word.
                    int temp = i * READLEN + btWordAdd1;
                    for (int k = 0; k < 2; k++) {
                        int temReadByteLen = READLEN;
                        pbRData = new byte[temReadByteLen * 2];
                        byte temBtMemBank = (byte) btMemBank;

                        iRet = Reader.RRlib.ReadData_G2((byte) btEPCbyteLen, btArrEPC, temBtMemBank,
                                (byte) temp, (byte) READLEN, pbPassWord, (byte) 0, null, readByteLen, null, pbRData, errorCode);
                        if (iRet == 0) {
                            readStr = ConvertUtils.bytesToHexString(pbRData, 0, (temReadByteLen * 2));
                            break;
                        } else {
                            logError("readTag:      i == " + i + "     startAdd == " + temp + "     readStr:null");
                        }
                    }
                    if (iRet != 0) {
                        iRet = getErrcodeConverFC(iRet, errorCode);
                        tagResult.setCode(iRet);
                        checkReturnValue(iRet);
                        return tagResult;
                    } else {
                        sb.append(readStr);
                    }
                    readStr = "";
                }
                if (yuLen > 0) {
                    errorCode = new byte[1];

                    int temp = READTIME * READLEN + btWordAdd1;
                    for (int k = 0; k < 2; k++) {
                        int temReadByteLen = yuLen;
                        pbRData = new byte[temReadByteLen * 2];

                        iRet = Reader.RRlib.ReadData_G2((byte) btEPCbyteLen, btArrEPC, (byte) btMemBank,
                                (byte) temp, (byte) yuLen, pbPassWord, (byte) 0, null, readByteLen, null, pbRData, errorCode);

                        if (iRet == 0) {
                            String remainderHex = ConvertUtils.bytesToHexString(pbRData, 0, (temReadByteLen * 2));
                            sb.append(remainderHex);
                            break;
                        } else {
                            logError("readTag:  ReadData_G2    yu == " + yuLen + "  ret : " + iRet);
                        }
                    }
                    if (iRet != 0) {
                        iRet = getErrcodeConverFC(iRet, errorCode);
                        tagResult.setCode(iRet);
                        return tagResult;
                    }
                }
                readStr = sb.toString();
                tagResult.setCode(0);
                tagResult.data = readStr;
            } else {
                // The first 60 hex characters of a long EPC become the mask, at word pointer 8
                // with bit length 60 as maskReadTag scales them.
                if (!TextUtils.isEmpty(epc) && epc.length() > 60) {
                    tagResult = maskReadTag(btMemBank, btWordAdd1, btWordCnt, password, 1, 8
                            , 60, epc.substring(0, 60));
                    if (tagResult.code != 0) {
                        logError("readTag:  " + tagResult.code);
                    }
                    return tagResult;
                } else {
                    btEPCbyteLen = (byte) (btEPCbyteLen & 0xff);
                    pbRData = new byte[btWordCnt1 * 2];
                    iRet = Reader.RRlib.ReadData_G2((byte) btEPCbyteLen, btArrEPC, (byte) btMemBank, btWordAdd1, btWordCnt1,
                            pbPassWord, (byte) 0, null, readByteLen, null, pbRData, errorCode);

                    if (iRet != 0) {
                        logError("readTag:   " + iRet);
                    }
                    if (iRet == 0) {
                        readStr = ConvertUtils.bytesToHexString(pbRData, 0, (btWordCnt1 * 2));
                        tagResult.setCode(0);
                        tagResult.data = readStr;
                        return tagResult;
                    } else {
                        iRet = getErrcodeConverFC(iRet, errorCode);
                        tagResult.setCode(iRet);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            logError("readTag:   Throwable:" + e.getMessage());
        }
        checkReturnValue(tagResult.code);
        return tagResult;
    }

    /**
     * Differs from readTag in three ways: the start word goes as two bytes, so addresses above 255
     * work; there is no block splitting; and btWordCnt is cut to its low byte. A long EPC becomes
     * a 240-bit mask (0xf0, that is 60 hex characters × 4) at mask address {0, 0x20}.
     */
    @Override
    public TagResult readTagExt(String epc, int btMemBank, int btWordAdd, int btWordCnt, String password) {
        TagResult tagResult = new TagResult();
        log("readTagExt：  btMemBank:" + btMemBank + ", btWordAdd:" + btWordAdd + ", epc:" + epc + ", btWordCnt:" + btWordCnt);
        if (!isReaderInit()) {
            checkReturnValue(tagResult.code);
            return tagResult;
        }
        byte[] data;
        byte[] btArrEPC;
        int iRet = 0;
        byte readByteLen = 0;
        byte btWordCnt1 = (byte) (btWordCnt & 0xff);
        btArrEPC = ConvertUtils.hexStringToBytes(epc);
        byte[] pbPassWord = ConvertUtils.hexStringToBytes(password);
        byte btEPCbyteLen = 0;
        if (btArrEPC != null)
            btEPCbyteLen = (byte) (btArrEPC.length / 2);
        try {
            byte[] errorCode;
            if (!TextUtils.isEmpty(epc) && epc.length() > 60) {
                byte[] Mask1Adr = new byte[]{0, 0x20};  //掩码地址
                byte[] Mask1_1 = DataTransform.hexStringToBytes(epc.substring(0, 60));       //掩码内容
                errorCode = new byte[1];
                data = new byte[btWordCnt1 * 2];
                byte[] btArrAdd = new byte[]{(byte) (btWordAdd >> 8), (byte) (btWordAdd)};
                iRet = Reader.RRlib.ExtReadData_G2((byte) -1, null, (byte) btMemBank, btArrAdd, btWordCnt1, pbPassWord,
                        (byte) 1, Mask1Adr, (byte) 0xf0, Mask1_1, data, errorCode);
                if (iRet != 0) {
                    iRet = getErrcodeConverFC(iRet, errorCode);
                    tagResult.setCode(iRet);
                } else {
                    String readStr = ByteUtil.bytes2HexString(data);
                    tagResult.setCode(0);
                    tagResult.data = readStr;
                }
                if (iRet != 0) {
                    logError("readTagExt     ret : " + iRet + "   " + errorCode[0]);
                }
            } else {
                errorCode = new byte[1];
                data = new byte[btWordCnt1 * 2];
                byte[] btArrAdd = new byte[]{(byte) (btWordAdd >> 8), (byte) (btWordAdd)};
                iRet = Reader.RRlib.ExtReadData_G2(btEPCbyteLen, btArrEPC, (byte) btMemBank, btArrAdd,
                        btWordCnt1, pbPassWord, (byte) 0, null, readByteLen, null, data, errorCode);
                if (iRet != 0) {
                    iRet = getErrcodeConverFC(iRet, errorCode);
                    tagResult.setCode(iRet);
                } else {
                    String readStr = ByteUtil.bytes2HexString(data);
                    tagResult.setCode(0);
                    tagResult.data = readStr;
                }
                if (iRet != 0) {
                    logError("readTagExt     ret : " + iRet + "   " + errorCode[0]);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            log("readTagExt:   Throwable:" + e.getMessage());
        }
        checkReturnValue(tagResult.code);
        return tagResult;
    }

    /**
     * Counterpart of addDataCallback: installs the IRfidCallback form and drops any DataCallback,
     * ignoring a null argument.
     */
    @Override
    public void registerCallback(IRfidCallback iRfidCallback, int type) {
        if (iRfidCallback != null) {
            mIRfidCallback = iRfidCallback;
            mDataCallback = null;
        }
    }

    /**
     * Writes a freshly constructed ReaderParameter, then applies battery-life mode. Returns 0 once
     * connected, whatever setInventoryMode returns.
     */
    @Override
    public int resetConfigToDefaults() {
        int iRet = -1;
        if (!isReaderInit())
            return iRet;
        ReaderParameter readerParameter = new ReaderParameter();
        Reader.RRlib.SetInventoryPatameter(readerParameter);
        iRet = 0;
        RRConfig.getInstance().setInventoryMode(mContext, Reader.RRlib, InventorySceneMode.BATTERY_LIFE, Reader.EX10ChipType, Reader.mReaderType, Reader.mfirmare);
        return iRet;
    }

    /**
     * Same save-and-restore pattern as inventorySingle, but with ScanTime 5 around the library's
     * ScanRfid.
     */
    @Override
    public int scanRfid() {
        if (!isReaderInit()) {
            return -1;
        }
        clearData();
        log("ScanRfid() ");
        if (Reader.RRlib != null) {
            mRssiLimit = SharedPreferencesUtils.getInt(mContext, SPKey.RSSI, 0);
            ReaderParameter readerParameter = Reader.RRlib.GetInventoryPatameter();
            int scanTimeTemp = readerParameter.ScanTime;
            readerParameter.Target = (byte) Target.TARGET_AB;
            readerParameter.ScanTime = 5;
            Reader.RRlib.SetInventoryPatameter(readerParameter);
            Reader.RRlib.ScanRfid();
            readerParameter.ScanTime = scanTimeTemp;
            readerParameter.Target = (byte) SharedPreferencesUtils.getInt(mContext, SPKey.TARGET, 2);
            Reader.RRlib.SetInventoryPatameter(readerParameter);
        }
        return 0;
    }

    @Override
    public int sendCommand(byte[] sendCmd) {
        if (!isReaderInit()) {
            return -1;
        }
        log("sendCommand:" + StringTool.byteArrayToString(sendCmd, 0, sendCmd.length));
        isReaderInit();
        return -1;
    }

    /**
     * The baud field used by libConnect keeps its own value after this call.
     */
    @Override
    public int setBaudRate(int baudRate) {
        if (!isReaderInit())
            return -1;
        int iRet = Reader.RRlib.SetBaudRate(baudRate);
        return iRet;
    }

    /**
     * Builds the record for config address 0x0b: bank, start × 4 as two bytes, bit length, then
     * the mask bytes. wordCnt must be positive and even; it and wordAdd are each multiplied by 4,
     * and the bit length is rounded up to whole bytes. For wordAdd 8 and wordCnt 4 that gives
     * address {0, 32}, 16 bits, 2 mask bytes and a 6-byte record.
     */
    @Override
    public int setCfgMask(int memBank, int wordAdd, int wordCnt, String maskData) {
        if (!isReaderInit()) {
            return -1;
        }
        int iRet = 0xff;
        try {
            if (wordCnt <= 0 || wordCnt % 2 != 0) {
                return 0xff;
            }
            wordAdd *= 4;
            wordCnt *= 4;
            byte[] buf = new byte[256];
            buf[0] = (byte) memBank;
            buf[1] = (byte) (wordAdd >> 8);
            buf[2] = (byte) (wordAdd & 0xff);
            buf[3] = (byte) wordCnt;
            // (16 + 7) / 8 = 2 mask bytes. A hex string shorter than this makes arraycopy throw,
            // and the catch returns 0xff.
            int lenMask = (byte) ((wordCnt + 7) / 8);
            byte[] dataBytes = null;
            dataBytes = DataTransform.hexStringToBytes(maskData);
            if (dataBytes != null) {
                System.arraycopy(dataBytes, 0, buf, 4, lenMask);
            }
            lenMask = lenMask + 4;
            iRet = Reader.RRlib.SetCfgParameter((byte) 1, (byte) 0x0b, buf, lenMask);
            if (iRet != 0) {
                logError("setCfgMask: " + buf[0] + "," + buf[1] + "," + buf[2] + "," + buf[3] + "," + Arrays.toString(dataBytes) + "  iRet == " + iRet);
            }
            checkReturnValue(iRet);
        } catch (Throwable e) {
            e.printStackTrace();
            logError("setCfgMask()   Throwable: " + e.getMessage());
            return 0xff;
        }
        return iRet;
    }

    /**
     * The last argument goes to the library in the slot that setCfgMask fills with the record
     * length.
     */
    @Override
    public int setCfgParameter(int address, int length, String parmTemp, int value) {
        int iRet = -1;
        if (!isReaderInit()) {
            return iRet;
        }
        byte[] parm = ConvertUtils.hexStringToBytes(parmTemp);
        iRet = Reader.RRlib.SetCfgParameter((byte) address, (byte) (length & 0xff), parm, value);
        if (iRet != 0) {
            logError("SetCfgParameter()   iRet:  " + iRet);
        }
        checkReturnValue(iRet);
        return iRet;
    }

    @Override
    public int setCheckAnt(int value) {
        int iRet = -1;
        if (isReaderInit()) {
            iRet = Reader.RRlib.SetCheckAnt((byte) value);
        }
        return iRet;
    }

    /**
     * Rejects non-positive values and more than 60 channels. Unless spacing and count are both 1,
     * the spacing must be a multiple of 125 for chip types 3, 5, 7 and 9, or of 100 otherwise, and
     * is divided down. 500 becomes 4 or 5 respectively, and getCustomRegion multiplies it back.
     */
    @Override
    public int setCustomRegion(int flag, int band, int FreSpace, int FreNum, int StartFre) {
        if (!isReaderInit()) {
            return -1;
        }
        Log.d(TAG, "setCustomRegion flags:" + flag + "  band:" + band +
                " FreSpace:" + FreSpace + "  FreNum:" + FreNum + "  StartFre:" + StartFre);
        try {
            if (StartFre <= 0 || FreNum <= 0 || FreSpace <= 0 || FreNum > 60) {
                logError("setCustomRegion:  parameters is invalid");
                return 0xff;
            }
            if (FreSpace != 1 || FreNum != 1) {
                if (Reader.EX10ChipType == 3 || Reader.EX10ChipType == 5 || Reader.EX10ChipType == 7 || Reader.EX10ChipType == 9) {
                    if (FreSpace % 125 != 0) {
                        logError("setCustomRegion The parameter needs to be an integer multiple of 125");
                        return 0xff;
                    }
                    FreSpace /= 125;
                } else {
                    if (FreSpace % 100 != 0) {
                        logError("setCustomRegion The parameter needs to be an integer multiple of 100");
                        return 0xff;
                    }
                    FreSpace /= 100;
                }
            }
            int iRet = Reader.RRlib.SetCustomRegion((byte) flag, band, FreSpace, FreNum, StartFre);
            checkReturnValue(iRet);
            return iRet;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0xff;
    }

    /**
     * Accepted only for reader types 0x71, 0x7e, 0x70, 0x31 and 0x6a, where it only records the
     * flag. Other types return 0xff.
     */
    @Override
    public int setDYNProfEspecEnable(boolean enable) {
        if (isReaderInit()) {
            if (Reader.mReaderType == 0x71 || Reader.mReaderType == 0x7e || Reader.mReaderType == 0x70 ||
                    Reader.mReaderType == 0x31 || Reader.mReaderType == 0x6a) {
                DYNProfEspecSwitch = enable;
                return 0;
            } else {
                return 0xff;
            }
        }
        return -1;
    }

    /**
     * Accepts values 0 to 5 on the same reader types. For 0 and 1 the inventory session becomes
     * 0xfe on types 0x31 and 0x6a and 0xfd on the others. Values 2 to 5 are stored, and the
     * parameters are written back unchanged.
     */
    @Override
    public int setDYNProfEspecVaule(int value) {
        if (isReaderInit()) {
            if (value < 0 || value > 5) {
                return 0xff;
            }
            if (Reader.mReaderType == 0x71 || Reader.mReaderType == 0x7e || Reader.mReaderType == 0x70 ||
                    Reader.mReaderType == 0x31 || Reader.mReaderType == 0x6a) {
                DYNProfEspecVal = value;
                ReaderParameter readerParameter = Reader.RRlib.GetInventoryPatameter();
                if (value == 0) {
                    if (Reader.mReaderType == 0x31 || Reader.mReaderType == 0x6a)
                        readerParameter.Session = 0xfe;
                    else
                        readerParameter.Session = 0xfd;
                } else if (value == 1) {
                    if (Reader.mReaderType == 0x31 || Reader.mReaderType == 0x6a)
                        readerParameter.Session = 0xfe;
                    else
                        readerParameter.Session = 0xfd;
                }
                Reader.RRlib.SetInventoryPatameter(readerParameter);
                return 0;
            } else {
                return 0xff;
            }
        }
        return -1;
    }

    /**
     * Reads, modifies and writes the library parameters. Returns 0 on success and -1 when not
     * connected or on a throw.
     */
    @Override
    public int setDwellTime(int value) {
        int iRet = -1;
        boolean isReadIni = isReaderInit();
        if (isReadIni) {
            try {
                ReaderParameter readerParameter = Reader.RRlib.GetInventoryPatameter();
                readerParameter.dwellTime = value;
                Reader.RRlib.SetInventoryPatameter(readerParameter);
                iRet = 0;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            log("setDwellTime():" + iRet);
        }
        return iRet;
    }

    /**
     * On success the profile is also recorded in the inventory parameters and in preferences.
     */
    @Override
    public int setExtProfile(int value) {
        if (!isReaderInit()) {
            return -1;
        }
        int iRet = Reader.RRlib.SetExtProfile((byte) 1, value);
        if (iRet != 0) {
            logError("setExtProfile()     " + iRet);
        } else {
            if (iRet == 0) {
                ReaderParameter readerParameter = Reader.RRlib.GetInventoryPatameter();
                readerParameter.Profile = value;
                Reader.RRlib.SetInventoryPatameter(readerParameter);
                SharedPreferencesUtils.putInt(mContext, SPKey.Profile, value);
            }
        }
        checkReturnValue(iRet);
        return iRet;
    }

    /**
     * The first library argument is fixed at 0; enable is narrowed to a byte.
     */
    @Override
    public int setFocus(int enable) {
        int iRet = -1;
        if (isReaderInit()) {
            iRet = Reader.RRlib.SetTagFocus((byte) 0, (byte) enable);
        }
        checkReturnValue(iRet);
        return iRet;
    }

    /**
     * The library's SetRegion takes the end channel before the start channel, so the two arguments
     * change places in the call.
     */
    @Override
    public int setFrequencyRegion(int btRegion, int btStartRegion, int btEndRegion) {
        int iRet = -1;
        if (isReaderInit()) {
            log("setFrequencyRegion btRegion:" + btRegion + ", btStartRegion:" + btStartRegion + ", btEndRegion:" + btEndRegion);
            try {
                iRet = Reader.RRlib.SetRegion((byte) btRegion, (byte) btEndRegion, (byte) btStartRegion);
                if (iRet != 0) {
                    logError("setFrequencyRegion:" + iRet);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        checkReturnValue(iRet);
        return iRet;
    }

    /**
     * The prefix hex must parse; a parse failure or null result returns 0xff. btPrefix is sent as
     * the prefix length byte.
     */
    @Override
    public int setImpinjScanIDParam(int btInterval, int btPhase, int btPrefix, String btPrefixHexStr) {
        int iRet = -1;
        if (isReaderInit()) {
            byte pbtPhase = (byte) (btPhase & 0xff);
            byte pbtPrefixLen = (byte) (btPrefix & 0xff);
            byte[] pbtPrefix = null;
            try {
                pbtPrefix = ByteUtil.hexString2Bytes(btPrefixHexStr);
            } catch (Exception e) {
                return 0xff;
            }
            if (pbtPrefix == null)
                return 0xff;
            iRet = Reader.RRlib.SetImpinjScanIDParam((byte) btInterval, pbtPhase, pbtPrefixLen, pbtPrefix);
        }
        return iRet;
    }

    /**
     * Config block 0x19 is first cleared with six zero bytes; only the code of the second call is
     * returned.
     */
    @Override
    public int setImpinjScanParam(int btInterval,
                                  int btRSSI_SNR_Val, int btFreqThreshold, int btFreqWindow,
                                  int btRamdomInterval, int btInvRuleMode, int btObsTagAlgy) {
        if (!isReaderInit()) {
            return -1;
        }

        byte[] btData = new byte[6];
        Reader.RRlib.SetCfgParameter((byte) 0x01, (byte) 0x19, btData, btData.length);
        int iRet = Reader.RRlib.SetImpinjScanParam((byte) btInterval, (byte) btRSSI_SNR_Val,
                (byte) btFreqThreshold, (byte) btFreqWindow, (byte) btRamdomInterval,
                (byte) btInvRuleMode, (byte) btObsTagAlgy);

        if (iRet != 0) {
            logError("setImpinjScanParam()    iRet : " + iRet);
        }
        checkReturnValue(iRet);
        return iRet;
    }

    /**
     * Accepts at most 5 masks, built like startInvLed's: EPC bank, address {0, 32} and four bits
     * per hex character. A null or empty list sends an empty list, and membank goes only as the
     * library's bank argument.
     */
    @Override
    public int setInventoryMatchData(int membank, List<String> maskList) {
        int iRet = -1;
        if (isReaderInit()) {
            ArrayList<MaskClass> maskclasslist = new ArrayList<>();
            byte mem = (byte) membank;
            if (maskList != null && maskList.size() > 0) {
                if (maskList.size() > 5) {
                    return 0xff;
                }
                for (String mask : maskList) {
                    MaskClass maskClass = new MaskClass();
                    maskClass.MaskAdr[0] = 0;
                    maskClass.MaskAdr[1] = 32;
                    maskClass.MaskMem = 1;
                    maskClass.MaskLen = (byte) (mask.length() * 4);
                    byte[] temp = DataTransform.hexStringToBytes(mask);
                    maskClass.MaskData = temp;
                    maskclasslist.add(maskClass);
                }
            }
            iRet = Reader.RRlib.SetInventoryMatchData(mem, maskclasslist);
            if (iRet != 0) {
                logError("setInventoryMatchData  " + iRet);
            }
        }
        checkReturnValue(iRet);
        return iRet;
    }

    /**
     * A numeric field of -100, the password "00000000" and null arrays each mean keep the module's
     * current value; anything else overwrites it. A parameter object with QValue 4 and every other
     * numeric field at -100 changes only the Q value. Preferences are not updated here.
     */
    @Override
    public int setInventoryParameter(RfidParameter parameter) {
        if (isReaderInit()) {
            ReaderParameter readerParameter = null;
            readerParameter = Reader.RRlib.GetInventoryPatameter();
            int IvtType = parameter.IvtType;
            if (IvtType != -100)
                readerParameter.IvtType = IvtType;
            int interval = parameter.Interval;
            if (interval != -100)
                readerParameter.Interval = interval;
            int length = parameter.Length;
            if (length != -100)
                readerParameter.Length = length;
            byte maskLen = parameter.MaskLen;
            if (maskLen != -100)
                readerParameter.MaskLen = maskLen;
            byte maskMem = parameter.MaskMem;
            if (maskMem != -100)
                readerParameter.MaskMem = maskMem;
            int memory = parameter.Memory;
            if (memory != -100)
                readerParameter.Memory = memory;
            if (!parameter.Password.equals("00000000"))
                readerParameter.Password = parameter.Password;
            int qValue = parameter.QValue;
            if (qValue != -100)
                readerParameter.QValue = qValue;
            int scanTime = parameter.ScanTime;
            if (scanTime != -100)
                readerParameter.ScanTime = scanTime;
            int session = parameter.Session;
            if (session != -100) {
                readerParameter.Session = session;
            }
            int wordPtr = parameter.WordPtr;
            if (wordPtr != -100)
                readerParameter.WordPtr = wordPtr;
            byte[] maskAdr = parameter.MaskAdr;
            if (maskAdr != null)
                readerParameter.MaskAdr = maskAdr;
            byte[] maskData = parameter.MaskData;
            if (maskData != null)
                readerParameter.MaskData = maskData;
            int dwellTime = parameter.dwellTime;
            if (dwellTime != -100)
                readerParameter.dwellTime = dwellTime;
            int profile = parameter.Profile;
            if (profile != -100)
                readerParameter.Profile = profile;
            int target = parameter.Target;
            if (target != -100)
                readerParameter.Target = (byte) target;
            Reader.RRlib.SetInventoryPatameter(readerParameter);
            return 0;
        }
        return -1;
    }

    /**
     * Converts the RSSI value to a range with URssiUtils and writes it through setRange. Only on
     * success is the raw value saved; startScanWithMode, inventorySingle and scanRfid load it into
     * mRssiLimit. On firmware below 1.4 setRange returns 0x105 and nothing is saved.
     */
    @Override
    public int setInventoryRssiLimit(int rangeInt) {
        if (isReaderInit()) {
            int limit = rangeInt;
            int range = URssiUtils.converRssiToRange(rangeInt);
            int iRet = setRange(range);
            if (iRet == 0) {
                logError("limit : " + limit);
                SharedPreferencesUtils.putInt(mContext, SPKey.RSSI, limit);
            } else {
                logError("range: " + iRet + "   " + limit + "   " + range);
            }
            return iRet;
        }
        return -1;
    }

    /**
     * Stops a running inventory first, then applies the mode through RRConfig with the cached chip
     * type, reader type and firmware. A null mode returns 0xff.
     */
    @Override
    public int setInventorySceneMode(InventorySceneMode mode) {
        int iRet = -1;
        if (isReaderInit()) {
            if (mode == null)
                return 0xff;
            if (inventorying)
                stopInventory();
            iRet = RRConfig.getInstance().setInventoryMode(mContext, Reader.RRlib, mode, Reader.EX10ChipType, Reader.mReaderType, Reader.mfirmare);
        }
        if (iRet != 0) {
            logError("setInventoryMode()   " + (mode != null ? mode.getValue() : null) + "      iRet : " + iRet);
        }
        return iRet;
    }

    /**
     * Requires exactly 8 characters. The password is stored both in the library parameters and in
     * preferences.
     */
    @Override
    public int setInventoryWithPassword(String password) {
        if (!isReaderInit()) return -1;
        if (TextUtils.isEmpty(password) || password.length() != 8)
            return 0xff;
        ReaderParameter readerParameter = Reader.RRlib.GetInventoryPatameter();
        readerParameter.Password = password;
        Reader.RRlib.SetInventoryPatameter(readerParameter);
        SharedPreferencesUtils.putString(mContext, SPKey.PASSWORD, password);
        return 0;
    }

    @Override
    public int setInventoryWithScanTime(int scanTime) {
        int iRet = -1;
        if (isReaderInit()) {
            try {
                ReaderParameter readerParameter = Reader.RRlib.GetInventoryPatameter();
                readerParameter.ScanTime = scanTime;
                Reader.RRlib.SetInventoryPatameter(readerParameter);
                iRet = 0;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            log("setInventoryWithScanTime():" + iRet);
        }
        return iRet;
    }

    /**
     * Accepts sessions 0 to 3 and codes 0xfb to 0xff: 2 and 0xfd pass, while 4 and 0x10 return
     * 0xff.
     */
    @Override
    public int setInventoryWithSession(int session) {
        if (!isReaderInit())
            return -1;
        if (session < 0 || session > 3) {
            if (session < 0xfb || session > 0xff) {
                return 0xff;
            }
        }
        ReaderParameter readerParameter = Reader.RRlib.GetInventoryPatameter();
        readerParameter.Session = session;
        Reader.RRlib.SetInventoryPatameter(readerParameter);
        SharedPreferencesUtils.putInt(mContext, SPKey.SESSION, session);
        return 0;
    }

    /**
     * Accepts targets 0 to 3 and mirrors the value into preferences. inventorySingle and scanRfid
     * restore from that saved value.
     */
    @Override
    public int setInventoryWithTarget(int target) {
        if (!isReaderInit())
            return -1;
        if (target < 0 || target > 3) {
            return 0xff;
        }
        ReaderParameter readerParameter = Reader.RRlib.GetInventoryPatameter();
        readerParameter.Target = (byte) target;
        Reader.RRlib.SetInventoryPatameter(readerParameter);
        SharedPreferencesUtils.putInt(mContext, SPKey.TARGET, target);
        return 0;
    }

    /**
     * Accepts Q values 0 to 15 and saves the value to preferences on success.
     */
    @Override
    public int setInventoryWithStartQvalue(int qValue) {
        int iRet = -1;
        if (isReaderInit()) {
            if (qValue < 0 || qValue > 15) {
                iRet = 0xff;
            } else {
                ReaderParameter readerParameter = Reader.RRlib.GetInventoryPatameter();
                readerParameter.QValue = qValue;
                Reader.RRlib.SetInventoryPatameter(readerParameter);
                iRet = 0;
                SharedPreferencesUtils.putInt(mContext, SPKey.QValue, qValue);
            }
        }
        return iRet;
    }

    /**
     * Rejects qValue outside 0–15, min outside 0–14, max outside 1–15, or min above max: (4, 2,
     * 10) passes and (4, 12, 10) fails. Only qValue is sent to the module.
     */
    @Override
    public int setInventoryWithStartQvalue(int qValue, int minQvalue, int maxQvalue) {
        if (!isReaderInit())
            return -1;
        if (qValue < 0 || qValue > 15 || minQvalue < 0 || minQvalue >= 15 || maxQvalue <= 0 || maxQvalue > 15 || minQvalue > maxQvalue) {
            return 0xff;
        }
        this.minQvalue = minQvalue;
        this.maxQvalue = maxQvalue;
        ReaderParameter readerParameter = Reader.RRlib.GetInventoryPatameter();
        readerParameter.QValue = qValue;
        Reader.RRlib.SetInventoryPatameter(readerParameter);

        return 0;
    }

    /**
     * Stores the value in this object only; returns -1 while not connected.
     */
    @Override
    public int setLBTforJPVaule(int value) {
        if (isReaderInit()) {
            LBTforJPValue = value;
            return 0;
        }
        return -1;
    }

    /**
     * Accepts 0 up to HardwareTool's limit, and at most 30 when DevType.isPDASystemEN holds. On
     * success the power is also written to the inventory parameters and preferences.
     */
    @Override
    public int setOutputPower(int value) {
        if (!isReaderInit()) {
            return -1;
        }
        int maxPower = HardwareTool.getPowerLimit();
        if (value < 0 || value > maxPower) {
            log("setOutputPower    255      " + value + "           " + maxPower);
            return 0xff;
        }

        if (DevType.isPDASystemEN() && value > 30) {
            return 0xff;
        }
        int iRet = -1;
        if (HardwareTool.getWritePowerHardware()) {
            iRet = Reader.RRlib.SetRfPower((byte) value);
        } else {
            // When HardwareTool reports no hardware power write, bit 0x80 is set on the value, so
            // 26 (0x1A) is sent as 0x9A.
            iRet = Reader.RRlib.SetRfPower((byte) (value | 0x80));
        }
        if (iRet == 0) {
            ReaderParameter readerParameter = Reader.RRlib.GetInventoryPatameter();
            readerParameter.Power = value;
            Reader.RRlib.SetInventoryPatameter(readerParameter);
            SharedPreferencesUtils.putInt(mContext, SPKey.POWER, value);
        }
        if (iRet != 0) {
            logError("setOutputPower:" + value + ", iRet:" + iRet + "     " +
                    HardwareTool.getWritePowerHardware());
        }
        checkReturnValue(iRet);
        return iRet;
    }

    /**
     * The first library argument is fixed at 0; value is narrowed to a byte.
     */
    @Override
    public int setPowerBoost(int value) {
        if (isReaderInit()) {
            return Reader.RRlib.SetPowerBoost((byte) 0, (byte) value);
        }
        return -1;
    }

    /**
     * Picks the call by the same chip-type and firmware rule as getProfile. On success the profile
     * is mirrored into the inventory parameters and preferences.
     */
    @Override
    public int setProfile(int value) {
        int iRet = -1;
        if (isReaderInit()) {
            if (Reader.EX10ChipType == 3 || Reader.EX10ChipType == 5 || Reader.EX10ChipType == 7) {
                if (Reader.mfirmare >= 2.0) {
                    iRet = Reader.RRlib.SetExtProfile((byte) 1, value);
                    if (iRet != 0) {
                        logError("SetExtProfile  " + iRet);
                    }
                } else {
                    iRet = Reader.RRlib.SetProfile((byte) value);
                    if (iRet != 0) {
                        logError("SetProfile  " + iRet);
                    }
                }
            } else {
                iRet = Reader.RRlib.SetProfile((byte) value);
                if (iRet != 0) {
                    logError("SetProfile  " + iRet);
                }
            }
            if (iRet == 0) {
                ReaderParameter readerParameter = Reader.RRlib.GetInventoryPatameter();
                readerParameter.Profile = value;
                Reader.RRlib.SetInventoryPatameter(readerParameter);
                SharedPreferencesUtils.putInt(mContext, SPKey.Profile, value);
            }
        }
        checkReturnValue(iRet);
        return iRet;
    }

    /**
     * Maps the mode to IvtType (0 EPC only, 1 EPC plus a memory read, 2 FASTTID) and Memory (0
     * reserved, 1 EPC, 2 TID, 3 user). wordAdd and wordCnt apply only to the mixed modes. The mode
     * ordinal and both numbers are saved, so setDefInvMemBank can restore them at init.
     */
    @Override
    public int setQueryMemoryBank(QueryMemBank mode, int wordAdd, int wordCnt) {
        if (!isReaderInit()) {
            return -1;
        }
        ReaderParameter readerParameter = Reader.RRlib.GetInventoryPatameter();
        if (mode == QueryMemBank.EPC) {
            log("setQueryMode()  查询EPC");
            readerParameter.IvtType = 0;
        } else if (mode == QueryMemBank.EPC_TID) {
            log("setQueryMode()  混合查询TID");
            readerParameter.IvtType = 1;
            readerParameter.Memory = 2;
            readerParameter.WordPtr = wordAdd;
            readerParameter.Length = wordCnt;
        } else if (mode == QueryMemBank.EPC_USER) {
            readerParameter.IvtType = 1;
            readerParameter.Memory = 3;
            readerParameter.WordPtr = wordAdd;
            readerParameter.Length = wordCnt;
        } else if (mode == QueryMemBank.EPC_RESERVED) {
            readerParameter.IvtType = 1;
            readerParameter.Memory = 0;
            readerParameter.WordPtr = wordAdd;
            readerParameter.Length = wordCnt;
        } else if (mode == QueryMemBank.EPC_EPC) {
            readerParameter.IvtType = 1;
            readerParameter.Memory = 1;
            readerParameter.WordPtr = wordAdd;
            readerParameter.Length = wordCnt;
        } else if (mode == QueryMemBank.FASTTID) {
            log("setQueryMode()  查询EPC");
            readerParameter.IvtType = 2;
        }
        // In full-inventory and balanced modes the session is adjusted. Mixed reads keep sessions
        // 0 to 3 and turn anything higher into S1; other read types are set to 0xfd.
        InventorySceneMode sceneMode = getCurrentInvMode();
        if (sceneMode == InventorySceneMode.FULL_INVENTORY || sceneMode == InventorySceneMode.BALANCED_PERFORMANCE) {
            if (readerParameter.IvtType == 1) {
                if (readerParameter.Session > 3) {
                    readerParameter.Session = SESSION.S1;
                }
            } else {
                readerParameter.Session = 0xfd;
            }
        }
        Reader.RRlib.SetInventoryPatameter(readerParameter);
        SharedPreferencesUtils.putInt(mContext, SPKey.INVENTORY_MEM_BANK, mode.ordinal());
        SharedPreferencesUtils.putInt(mContext, SPKey.INVENTORY_MEM_BANK_STARTADDRESS, wordAdd);
        SharedPreferencesUtils.putInt(mContext, SPKey.INVENTORY_MEM_BANK_LENGTH, wordCnt);
        return 0;
    }

    /**
     * Writes {0, 0, 0, range} to config address 0x10, the byte getRange reads back; range is
     * narrowed to one byte. Firmware below 1.4 returns 0x105 without contacting the module.
     */
    @Override
    public int setRange(int range) {
        int iRet = -1;
        if (!isReaderInit())
            return iRet;
        if (Reader.mfirmare >= mFirwLimit) {
            byte[] buf = new byte[]{0x00, 0x00, 0x00, (byte) range};
            iRet = Reader.RRlib.SetCfgParameter((byte) 0x00, (byte) 0x10, buf, 4);
        } else {
            iRet = 0x105;
        }
        checkReturnValue(iRet);
        return iRet;
    }

    /**
     * The password must be 8 hex characters, which become 4 bytes. Mode and time are each narrowed
     * to one byte.
     */
    @Override
    public int setReaderProtectedMode(int pbtMode, int pbtPwdTim, String password) {
        int iRet = -1;
        if (isReaderInit()) {
            if (TextUtils.isEmpty(password) || password.length() != 8) {
                iRet = 0xff;
            } else {
                byte[] btPassword = DataTransform.hexStringToBytes(password);
                iRet = Reader.RRlib.SetReaderProtectedMode((byte) pbtMode, (byte) pbtPwdTim, btPassword);
                if (iRet != 0) {
                    logError("setReaderProtectedMode    " + iRet);
                }
            }
        }
        checkReturnValue(iRet);
        return iRet;
    }

    /**
     * Accepts only non-negative intervals; a negative one returns 0xff.
     */
    @Override
    public int setScanInterval(int scanInterval) {
        if (isReaderInit()) {
            if (scanInterval >= 0) {
                ReaderParameter readerParameter = Reader.RRlib.GetInventoryPatameter();
                readerParameter.Interval = scanInterval;
                Reader.RRlib.SetInventoryPatameter(readerParameter);
                return 0;
            } else
                return 0xff;
        }
        return -1;
    }

    /**
     * Uses the same × 4 conversions as getShortRangeFlag, adds the flag byte and reads no data
     * back. The code is remapped through getErrcodeConverFC.
     */
    @Override
    public int setShortRangeFlag(int membank, String password, String femsg, int wordAdd, int wordCnt,
                                 int writeLen, String writeData, int maxTime, int flag) {
        if (!isReaderInit()) {
            return -1;
        }
        byte mem = (byte) (membank & 0xff);
        byte[] Pwd = DataTransform.hexStringToBytes(password);
        byte[] FEMsg = DataTransform.hexStringToBytes(femsg);
        wordCnt *= 4;
        byte[] WordCnt = new byte[]{(byte) (wordCnt >> 8), (byte) (wordCnt & 0xff)};
        byte[] WriteData = DataTransform.hexStringToBytes(writeData);
        byte WriteLength = (byte) (writeLen * 4 & 0xff);
        byte[] pbtError = new byte[1];
        int iRet = Reader.RRlib.SetShortRangeFlag(mem, Pwd, FEMsg, (byte) (wordAdd & 0xff),
                WordCnt, WriteLength, WriteData, (byte) maxTime, (byte) flag, pbtError);
        if (iRet != 0) {
            log("setShortRangeFlag()  iRet : " + iRet + "   " + pbtError[0]);
        }
        iRet = getErrcodeConverFC(iRet, pbtError);
        checkReturnValue(iRet);
        return iRet;
    }

    /**
     * enable and time are each narrowed to one byte.
     */
    @Override
    public int setTagQueting(int enable, int time) {
        int iRet = -1;
        if (isReaderInit()) {
            iRet = Reader.RRlib.SetTagQueting((byte) enable, (byte) time);
            if (iRet != 0) {
                logError("setTagQueting    " + iRet);
            }
        }
        checkReturnValue(iRet);
        return iRet;
    }

    /**
     * The argument overwrites the module's inventory session before the start, without a range
     * check. While already inventorying nothing is sent and 0 is returned, though the tag maps are
     * still cleared. RRConfig's change state is reset before the start so each run begins from a
     * fresh state.
     */
    @Override
    public int startInventory(int bt) {
        if (!isReaderInit()) {
            return -1;
        }
        clearData();
        int iRet = 0;
        if (!inventorying) {
            ReaderParameter readerParameter = Reader.RRlib.GetInventoryPatameter();
            readerParameter.Session = bt;
            Reader.RRlib.SetInventoryPatameter(readerParameter);
            log("startInventory()   btSession:" + bt);
            RRConfig.getInstance().clearInventoryChangeConfig();
            iRet = startScanWithMode();
            if (iRet == 0) {
                inventorying = true;
            }
        }
        checkReturnValue(iRet);
        return iRet;
    }

    /**
     * Type 0 of startInvLed.
     */
    @Override
    public int startInventoryLed(int memBank, List<String> maskList) {
        int iRet = -1;
        if (isReaderInit())
            iRet = startInvLed(memBank, maskList, 0);
        return iRet;
    }

    /**
     * Type 1 of startInvLed.
     */
    @Override
    public int startInventoryLedMix(int memBank, List<String> maskList) {
        int iRet = -1;
        if (isReaderInit())
            iRet = startInvLed(memBank, maskList, 1);
        return iRet;
    }

    /**
     * Starts like startInventory but keeps the current session and does not consult the
     * inventorying flag.
     */
    @Override
    public int startRead() {
        int iRet = -1;
        if (isReaderInit()) {
            clearData();
            if (Reader.RRlib != null) {
                RRConfig.getInstance().clearInventoryChangeConfig();
                iRet = startScanWithMode();
                if (iRet == 0) {
                    inventorying = true;
                }
            }
        }
        return iRet;
    }

    /**
     * Writes {18, 253} to config address 9 in bank 0 before starting. That write's code appears
     * only in the log.
     */
    @Override
    public int startSceneMode(int btSceneNo) {
        int iRet = -1;
        if (isReaderInit()) {
            int fCmdRet = Reader.RRlib.SetCfgParameter((byte) 0, (byte) 9, new byte[]{18, (byte) 253}, 2);
            iRet = Reader.RRlib.StartSceneMode((byte) (btSceneNo & 0xff));
            if (iRet != 0) {
                logError("startSceneMode()   iRet:  " + iRet + "   fCmdRet : " + fCmdRet);
            }
        }
        checkReturnValue(iRet);
        return iRet;
    }

    /**
     * Stops reading, resets RRConfig's change state and cancels pending handler ticks, so no tick
     * reaches RRConfig after the stop. Returns 0 even when not connected.
     */
    @Override
    public int stopInventory() {
        if (isReaderInit()) {
            stopScanWithMode();
            RRConfig.getInstance().clearInventoryChangeConfig();
            mHandler.removeCallbacksAndMessages(null);
        }
        return 0;
    }

    /**
     * Waits 100 ms after stopping, then writes {1} to config address 22 and cwDelayTime / 100 (0
     * with the default 20) to address 21. Returns 0 whenever connected; the config write codes
     * appear only in the log.
     */
    @Override
    public int stopInventoryLed() {
        int iRet = -1;
        if (isReaderInit()) {
            Reader.RRlib.StopInventoryLed();
            SystemClock.sleep(100);
            byte[] buf = new byte[256];
            buf[0] = 1;
            iRet = Reader.RRlib.SetCfgParameter((byte) 1, (byte) 22, buf, 1);
            buf[0] = (byte) (cwDelayTime / 100);
            iRet = Reader.RRlib.SetCfgParameter((byte) 1, (byte) 21, buf, 1);
            if (iRet != 0) {
                logError("StopInventoryLed()  " + iRet);
            }
            iRet = 0;
        }
        return iRet;
    }

    @Override
    public int stopSceneMode() {
        int iRet = -1;
        if (isReaderInit()) {
            Reader.RRlib.StopSceneMode();
            iRet = 0;
        }
        return iRet;
    }

    /**
     * With isSupportLimit true, inventory parameters count as settable only in CUSTOM_MODE.
     */
    @Override
    public boolean supportSettingInvParamter() {
        if (!isSupportLimit)
            return true;
        return getCurrentInvMode() == InventorySceneMode.CUSTOM_MODE;
    }

    /**
     * Clears the listener only if that same instance is registered; a DataCallback is not cleared
     * here.
     */
    @Override
    public void unregisterCallback(IRfidCallback iRfidCallback, int type) {
        try {
            if (iRfidCallback != null) {
                if (mIRfidCallback == iRfidCallback)
                    mIRfidCallback = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * The word count sent is hex length / 4, so 24 characters is 6 words. The length must be a
     * multiple of 4 characters.
     */
    @Override
    public int writeEpc(String epc, String pwd) {
        int iRet = -1;
        if (isReaderInit()) {
            iRet = 0xff;
            if (TextUtils.isEmpty(epc)) {
                logError("writeEpc:  255    isEmpty");
                return 0xff;
            }
            int lenWrite = epc.length();
            if (lenWrite % 4 != 0) {
                logError("writeEpc:  255    lenData == " + lenWrite);
                return 0xff;
            }
            byte[] inerrocode = new byte[1];
            try {
                int writeRet = Reader.RRlib.WriteEPC_G2((byte) (epc.length() / 4), ConvertUtils.hexStringToBytes(epc), ConvertUtils.hexStringToBytes(pwd), inerrocode);
                if (writeRet != 0) {
                    logError("writeEpc: " + writeRet + "  " + inerrocode[0]);
                }
                iRet = getErrcodeConverFC(writeRet, inerrocode);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            checkReturnValue(iRet);
        }
        return iRet;
    }

    /**
     * Passes both hex strings straight to the library's string overload.
     */
    @Override
    public int writeEpcString(String epc, String pwd) {
        int iRet = -1;
        if (isReaderInit()) {
            iRet = Reader.RRlib.WriteEPC_G2(epc, pwd);
            if (iRet != 0) {
                logError("writeEpcString:" + iRet);
            }
            checkReturnValue(iRet);
        }
        return iRet;
    }

    /**
     * Writes hex data starting at word wordAdd, which must be 255 or less. The data length must be
     * a multiple of 4 hex characters. Data over 128 characters goes in blocks with two tries each,
     * stopping at the first failure. Shorter data with an EPC over 60 characters goes through
     * maskWriteTag; otherwise it is one write.
     */
    @Override
    public int writeTag(String epc, String pwd, int memBank, int wordAdd, String data) {
        int iRet = -1;
        if (isReaderInit()) {
            if (TextUtils.isEmpty(pwd) || TextUtils.isEmpty(data)) {
                logError("writeTag:  255    isEmpty");
                return 0xff;
            }

            if (wordAdd > 255) {
                logError("writeTag   startAdd : " + wordAdd);
                return 0xff;
            }
            byte startAdd = (byte) (wordAdd & 0xff);
            int lenWrite = data.length();
            try {
                int TID = lenWrite % 4;
                int TIDw = lenWrite / 4;
                if (TID != 0) {
                    logError("writeTag:  255    lenData == " + lenWrite);
                    return 0xff;
                }
                int startadd1;
                // write in blocks of 128 hex characters (32 words), then the remainder
                if (lenWrite > 128) {
                    String spl;
                    // For example, 300 characters: blocks at wordAdd and wordAdd + 32, then the
                    // last 44 characters (11 words) at wordAdd + 64.
                    int READTIME = lenWrite / 128;
                    int yuLen = lenWrite % 128;

                    for (int i = 0; i < READTIME; i++) {
                        startadd1 = i * 32 + startAdd;
                        spl = data.substring((i * 128), ((i + 1) * 128));
                        for (int k = 0; k < 2; k++) {
                            iRet = Reader.RRlib.WriteData_G2(spl, epc, (byte) memBank, startadd1, pwd);
                            if (iRet == 0) {
                                break;
                            } else {
                                log("writeTag:  writeTag " + iRet + "   i == " + i + "     startAdd == " + startadd1 + "     spl:" + spl);
                            }
                        }
                        if (iRet != 0) {
                            break;
                        }
                    }
                    if (iRet == 0 && yuLen > 0) {
                        spl = data.substring(READTIME * 128);
                        startadd1 = READTIME * 32 + startAdd;
                        for (int k = 0; k < 2; k++) {
                            iRet = Reader.RRlib.WriteData_G2(spl, epc, (byte) memBank, startadd1, pwd);
                            if (iRet == 0) {
                                break;
                            } else {
                                log("writeTag:  WriteData_G2 " + iRet + "   bei == " + READTIME);
                            }
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(epc) && epc.length() > 60) {
                        iRet = maskWriteTag(TIDw, data, (byte) memBank, startAdd, pwd, 1, 8
                                , 60, epc.substring(0, 60));
                    } else {
                        iRet = Reader.RRlib.WriteData_G2(data, epc, (byte) memBank, startAdd, pwd);
                    }
                }
                if (iRet != 0) {
                    logError("writeTag:" + iRet + "   lenWrite == " + lenWrite);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                logError("writeTag:" + iRet + "   Throwable:" + e.getMessage());
            }
            checkReturnValue(iRet);
        }
        return iRet;
    }

    /**
     * Uses the same 128-character block scheme as writeTag, each block tried twice and stopping at
     * the first failure. Data of 128 characters or fewer is written in one call.
     */
    @Override
    public int writeTagByTid(String tid, int memBank, int wordAdd, String password, String data) {
        int iRet = -1;
        if (isReaderInit()) {
            if (TextUtils.isEmpty(tid) || TextUtils.isEmpty(password) || TextUtils.isEmpty(data)) {
                return 0xff;
            }
            int lenWrite = data.length();
            if (lenWrite % 4 != 0) {
                logError("writeTagByTid:  255    lenData == " + lenWrite);
                return 0xff;
            }
            byte[] pwd = ConvertUtils.hexStringToBytes(password);
            byte startAdd1 = 0;
            // write in blocks of 128 hex characters (32 words), then the remainder
            if (lenWrite > 128) {
                int READTIME = lenWrite / 128;
                int yuLen = lenWrite % 128;
                String spl;
                for (int i = 0; i < READTIME; i++) {
                    spl = data.substring((i * 128), ((i + 1) * 128));
                    int startAdd = i * 32 + wordAdd;
                    startAdd1 = (byte) startAdd;
                    for (int k = 0; k < 2; k++) {
                        iRet = Reader.RRlib.WriteDataByTID(tid, (byte) memBank, startAdd1, pwd, spl);

                        if (iRet == 0) {
                            break;
                        } else {
                            logError("writeTagByTid:  " + iRet + "   i == " + i + "     startAdd == " + startAdd + "     spl:" + spl);
                        }
                    }
                    if (iRet != 0) {
                        break;
                    }
                }
                if (iRet == 0 && yuLen > 0) {
                    spl = data.substring(READTIME * 128);
                    startAdd1 = (byte) (READTIME * 32 + wordAdd);
                    for (int k = 0; k < 2; k++) {
                        iRet = Reader.RRlib.WriteDataByTID(tid, (byte) memBank, startAdd1, pwd, spl);

                        if (iRet == 0) {
                            break;
                        } else {
                            logError("writeTagByTid:   " + iRet + "   bei == " + READTIME);
                        }
                    }
                }
            } else {
                iRet = Reader.RRlib.WriteDataByTID(tid, (byte) memBank, (byte) wordAdd, pwd, data);
            }
            if (iRet != 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("writeTagByTid:").append(iRet).append("   TIDStr == ").append(tid)
                        .append("   Mem == ").append(memBank).append("   WordPtr == ").append(wordAdd)
                        .append("   writeData == ").append(data);
                logError(sb.toString());
            }
            checkReturnValue(iRet);
        }
        return iRet;
    }

    /**
     * Prefixes the new EPC with the value ConvertUtils.getPC derives from it and writes both into
     * memory bank 1 from word 1. Both the EPC and the old EPC must be non-empty.
     */
    @Override
    public int writeTagEpc(String epc, String password, String newEpc) {
        int iRet = -1;
        if (isReaderInit()) {
            if (TextUtils.isEmpty(password) || TextUtils.isEmpty(newEpc) || TextUtils.isEmpty(epc)) {
                logError("writeTagEpc:  255    isEmpty");
                return 0xff;
            }
            int lenWrite = newEpc.length();
            if (lenWrite % 4 != 0) {
                logError("writeTagEpc:  255    lenWrite == " + lenWrite);
                return 0xff;
            }
            String pc = ConvertUtils.getPC(newEpc);
            newEpc = pc + newEpc;
            iRet = Reader.RRlib.WriteData_G2(newEpc, epc, (byte) 1, (byte) 1, password);
            if (iRet != 0) {
                logError("writeTagEpc:" + iRet);
            }
            checkReturnValue(iRet);
        }
        return iRet;
    }

    /**
     * Same prefixing and bank 1, word 1 target as writeTagEpc, addressed by TID with the password
     * parsed to bytes.
     */
    @Override
    public int writeTagEpcByTid(String tid, String password, String newEpc) {
        int iRet = -1;
        if (isReaderInit()) {
            if (TextUtils.isEmpty(tid) || TextUtils.isEmpty(password) || TextUtils.isEmpty(newEpc)) {
                logError("writeTagEpcByTid:  255    isEmpty");
                return 0xff;
            }
            int lenWrite = newEpc.length();
            if (lenWrite % 4 != 0) {
                logError("writeTagEpcByTid:  255    lenData == " + lenWrite);
                return 0xff;
            }
            String pc = ConvertUtils.getPC(newEpc);
            newEpc = pc + newEpc;
            byte[] pwbas = ConvertUtils.hexStringToBytes(password);
            iRet = Reader.RRlib.WriteDataByTID(tid, (byte) 1, (byte) 1, pwbas, newEpc);
            if (iRet != 0) {
                logError("writeTagEpcByTid:" + iRet);
            }
            checkReturnValue(iRet);
        }
        return iRet;
    }

    /**
     * The start word goes as two bytes and the word count as the low byte of hex length / 4. An
     * EPC over 60 hex characters becomes a 240-bit mask at address {0, 0x20}; otherwise the EPC
     * itself selects the tag.
     */
    @Override
    public int writeTagExt(String epc, String password, int memBank, int wordAdd, String data) {
        int iRet = -1;
        if (isReaderInit()) {
            if (TextUtils.isEmpty(password) || TextUtils.isEmpty(data)) {
                logError("writeTagExt:  255    isEmpty");
                return 0xff;
            }
            int lenWrite = data.length();
            try {
                int TID = lenWrite % 4;
                if (TID != 0) {
                    iRet = 0xff;
                    logError("writeTag:  255    lenData == " + lenWrite);
                    return 0xff;
                }
                if (!TextUtils.isEmpty(epc) && epc.length() > 60) {
                    byte[] Mask1Adr = new byte[]{0, 0x20};  //掩码地址
                    byte[] Mask1_1 = DataTransform.hexStringToBytes(epc.substring(0, 60));       //掩码内容

                    int wordcnt = (lenWrite / 4);
                    ConvertUtils.hexStringToBytes(epc);
                    byte[] pwd = ConvertUtils.hexStringToBytes(password);

                    byte[] inerrocode = new byte[1];
                    byte[] btArrAdd = new byte[]{(byte) (wordAdd >> 8), (byte) (wordAdd)};
                    byte[] pbWData = ConvertUtils.hexStringToBytes(data);
                    iRet = Reader.RRlib.ExtWriteData_G2((byte) (wordcnt & 0xff), (byte) -1, null, (byte) memBank,
                            btArrAdd, pbWData, pwd, (byte) 1, Mask1Adr, (byte) 0xf0, Mask1_1, inerrocode);
                    logError("writeTagExt()  btWordAdd : " + wordAdd + "      ret : " + iRet + "       " + inerrocode[0]);
                } else {
                    int lenwd = lenWrite / 4;
                    byte btArrEPC[] = ConvertUtils.hexStringToBytes(epc);
                    byte[] pwd = ConvertUtils.hexStringToBytes(password);
                    byte btEPCbyteLen = 0;
                    if (btArrEPC != null)
                        btEPCbyteLen = (byte) (btArrEPC.length / 2);
                    byte[] inerrocode = new byte[1];
                    byte[] btArrAdd = new byte[]{(byte) (wordAdd >> 8), (byte) (wordAdd)};
                    byte[] pbWData = ConvertUtils.hexStringToBytes(data);
                    iRet = Reader.RRlib.ExtWriteData_G2((byte) (lenwd & 0xff), btEPCbyteLen, btArrEPC, (byte) memBank,
                            btArrAdd, pbWData, pwd, (byte) 0, null, (byte) 0, null, inerrocode);
                    if (iRet != 0) {
                        logError("writeTagExt()  btWordAdd : " + wordAdd + "      ret : " + iRet + "       " + inerrocode[0]);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                logError("writeTagExt:" + iRet + "   Throwable:" + e.getMessage());
            }
            checkReturnValue(iRet);
        }
        return iRet;
    }

    /**
     * Receives every tag report and stop notice from the library once connectSerialPort installs
     * it.
     */
    public class TagCallbackImpl implements TagCallback {
        private TagCallbackImpl() {
        }

        /**
         * Processes each report in order: RSSI filter, a null memId set to "", the duplicate
         * filter keyed on epcId + memId, sound, dispatch with rssi converted to dBm, then EPC
         * recording. The same EPC with TIDs "B2" and "C3" gives two keys, so both reports are
         * delivered. Every throw is caught here, so none propagates back into the library.
         */
        @Override
        public void tagCallback(ReadTag t) {
            try {
                if (t.rssi < mRssiLimit)
                    return;
                if (t.memId == null) {
                    t.memId = "";
                }
                if (mIsDuplicate) {
                    String onlyKey = t.epcId + t.memId;
                    if (mapDuplicate.containsKey(onlyKey)) {
                        return;
                    } else {
                        mapDuplicate.put(onlyKey, "");
                    }
                }
                if (SoundTool.getInstance().getEnable()) {
                    SoundTool.getInstance().playSound(1);
                }
                if (mIRfidCallback != null) {
                    int rssiDb = URssiUtils.converDbm(t.rssi);
                    log("mIRfidCallback    " + t.epcId + ", " + t.memId + ", " + rssiDb);
                    mIRfidCallback.onInventoryTag(t.epcId, t.memId, rssiDb);
                }
                if (mDataCallback != null) {
                    int rssiDb = URssiUtils.converDbm(t.rssi);
                    log("mDataCallback     " + t.epcId + ", " + t.memId + ", " + rssiDb + ", " + t.phase + ", " + t.FreqKhz);
                    // The SDK's own ReadTag bean is filled field by field from the library object
                    // of the same simple name.
                    com.obrovik.usdk.bean.ReadTag readTag = new com.obrovik.usdk.bean.ReadTag();
                    readTag.epcId = t.epcId;
                    readTag.memId = t.memId;
                    readTag.rssi = rssiDb;
                    readTag.phase = t.phase;
                    readTag.FreqKhz = t.FreqKhz;
                    readTag.PC_Word = t.PC_Word;
                    readTag.ProType = t.ProType;
                    readTag.user = t.User;
                    mDataCallback.onInventoryTag(readTag);
                }
                if (mIRfidCallback == null && mDataCallback == null) {
                    logError("ALL  Callback == null " + t.epcId);
                }
                // Records EPCs only in the two mode and module combinations that the handler cycle
                // serves; only the keys matter.
                if (getCurrentInvMode() == InventorySceneMode.BATTERY_LIFE && !DevType.isShortModule(Reader.mReaderType)) {
                    if (!map.containsKey(t.epcId)) {
                        map.put(t.epcId, "");
                    }
                } else if (getCurrentInvMode() == InventorySceneMode.FULL_INVENTORY && DevType.isShortModule(Reader.mReaderType)) {
                    if (!map.containsKey(t.epcId)) {
                        map.put(t.epcId, "");
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Clears the inventorying flag and the seen-EPC map, then notifies whichever listener is
         * set. A throw from a listener is caught.
         */
        @Override
        public void StopReadCallBack() {
            inventorying = false;
            log(" StopReadCallBack() ");
            map.clear();
            stopToRestoreParameters();
            try {
                if (mIRfidCallback != null) {
                    mIRfidCallback.onInventoryTagEnd();
                }
                if (mDataCallback != null) {
                    mDataCallback.onInventoryTagEnd();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    }


}
