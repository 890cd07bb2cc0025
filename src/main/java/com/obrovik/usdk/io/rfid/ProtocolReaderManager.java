package com.obrovik.usdk.io.rfid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.obrovik.usdk.bean.AuthRes;
import com.obrovik.usdk.util.Applications;
import com.obrovik.usdk.util.StringTool;
import com.obrovik.usdk.bean.CustomRegionBean;
import com.obrovik.usdk.bean.FBInfo;
import com.obrovik.usdk.bean.ParterInfo;
import com.obrovik.usdk.bean.RegionInfo;
import com.obrovik.usdk.bean.RfidParameter;
import com.obrovik.usdk.bean.Tag6C;
import com.obrovik.usdk.bean.TagResult;
import com.obrovik.usdk.bean.WorkRegion;
import com.obrovik.usdk.bean.enums.CountryCode;
import com.obrovik.usdk.bean.enums.InventorySceneMode;
import com.obrovik.usdk.bean.enums.QueryMemBank;
import com.obrovik.usdk.bean.enums.SESSION;
import com.obrovik.usdk.impl.config.ProtocolConfig;
import com.obrovik.usdk.io.bean.ExVersionInfo;
import com.obrovik.usdk.io.bean.ResultBean;
import com.obrovik.usdk.io.listener.BatteryGripListener;
import com.obrovik.usdk.io.listener.BootGripListener;
import com.obrovik.usdk.io.listener.ConnectState;
import com.obrovik.usdk.io.listener.DataListener;
import com.obrovik.usdk.io.listener.DataResListener;
import com.obrovik.usdk.io.listener.KeyEventListener;
import com.obrovik.usdk.io.listener.ProcessorListener;
import com.obrovik.usdk.io.packet.ByteUtils;
import com.obrovik.usdk.io.packet.CMDPkg;
import com.obrovik.usdk.io.packet.CommandProt;
import com.obrovik.usdk.io.packet.DecryUtils;
import com.obrovik.usdk.io.packet.EnumType;
import com.obrovik.usdk.io.packet.SendToPacket;
import com.obrovik.usdk.io.packet.ThreadDataProcessor;
import com.obrovik.usdk.io.packet.ToCMDType;
import com.obrovik.usdk.io.queue.CacheData;
import com.obrovik.usdk.io.scan.BarcodeCallback;
import com.obrovik.usdk.io.trans.TransManager;
import com.obrovik.usdk.io.utils.TestListener;
import com.obrovik.usdk.parameters.DefParameterProt;
import com.obrovik.usdk.rfid.aidl.IRfidCallback;
import com.obrovik.usdk.rfid.aidl.RfidDate;
import com.obrovik.usdk.rfid.util.DataTransform;
import com.obrovik.usdk.rfid.util.FBCalculationUtils;
import com.obrovik.usdk.rfid.util.HardwareTool;
import com.obrovik.usdk.util.ConvertUtils;
import com.obrovik.usdk.util.DevType;
import com.obrovik.usdk.util.LogUtils;
import com.obrovik.usdk.util.SPKey;
import com.obrovik.usdk.util.SharedPreferencesUtils;
import com.obrovik.usdk.util.SoundTool;
import com.obrovik.usdk.util.UBXLog;
import com.obrovik.usdk.util.URssiUtils;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Serves as the sink for raw transport bytes (DataResListener, via onReceive) and for processed
 * packets (ProcessorListener, via takeReceive), so both directions of traffic pass through this
 * one object.
 */
public class ProtocolReaderManager implements DataResListener, ProcessorListener {
    private final String TAG = ProtocolReaderManager.class.getSimpleName();

    /**
     * CacheData key used in place of a command ordinal. While isTestFlag is set, takeReceive
     * stores every command reply here, and TestSendCmdResult reads and removes it.
     */
    private final int type_Test = 1000000;

    /**
     * Filled lazily by the first getInstance call and then returned to every later caller.
     */
    private static ProtocolReaderManager mProtocolReaderManager = null;

    /**
     * Both callbacks are static, so they are shared by every instance. registerCallback and
     * registerBarcodeCallback ignore null, so only unregisterCallback can clear the tag callback.
     */
    private static BarcodeCallback mBarcodeCallback;
    private static IRfidCallback mIRfidCallback;
    private TestListener mTestListener;
    private DataListener mDataListener;
    private BatteryGripListener mBatteryGripListener;
    private BootGripListener mBootGripListener;
    private KeyEventListener mKeyEventListener;
    private Context mContext;

    private ThreadDataProcessor mThreadDataProcessor = new ThreadDataProcessor();
    /**
     * Refreshed from TransManager on every isReaderInit call; isConnected() only reports the value
     * cached by the last such call.
     */
    private volatile boolean isConnected = false;
    private int logswitch = 1;

    /**
     * Set true only after INVENTORY is acknowledged, and set false by stopInventory and
     * StopReadCallBack. The connection listener reads it to decide whether a drop interrupted a
     * running inventory.
     */
    private boolean inventorying = false;
    /**
     * Raw RSSI floor for reported tags, reloaded from GRIP_RSSI when each inventory starts.
     * Example: with a limit of 40, a tag reported at 35 is dropped in callbackOnInventoryTag,
     * while one at 40 passes.
     */
    private int mRssiLimit = 0;
    private boolean SLEEP_ON = true;
    /**
     * Last state value delivered by the ConnectState listener; init resets it to -1 before any
     * state arrives.
     */
    private int connectStateValue = -1;
    /**
     * Marks that the link dropped while an inventory was running. If state 100 arrives before
     * MSG_CONNECT_STATE clears it 30 s later, the handler restarts the inventory instead of only
     * replaying parameters.
     */
    private boolean isContinueInv = false;
    /**
     * Message codes for mHandler. MSG_5000ms is used both as the message code and as its delay in
     * milliseconds.
     */
    private final int MSG_DELAY_CLEAR_INV_FILED = 0,
            MSG_CONNECT_STATE = 1,
            MSG_RESTART_INV = 2,
            MSG_INIT_PAR = 3,
            MSG_5000ms = 5000;
    /**
     * Runs on the main looper, so the restart, parameter replay, end-of-inventory and battery-life
     * steps all execute on the main thread, whichever thread posted them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Posted 100 ms after a successful stop of an inventory, LED inventory or scene mode,
            // and finishes the session through StopReadCallBack.
            if (msg.what == MSG_DELAY_CLEAR_INV_FILED) {
                StopReadCallBack();
            }
            // A separate if, not part of the chain below: this message only closes the 30-second
            // window in which a reconnection resumes the inventory.
            if (msg.what == MSG_CONNECT_STATE) {
                isContinueInv = false;
            }
            // Resumes after a reconnection: stored parameters are pushed to the reader first, so
            // the restarted inventory runs with the same settings it had before the drop.
            if (msg.what == MSG_RESTART_INV) {
                int retSIP = setSharePreParameter();
                log("ConnectState    retSIP : " + retSIP);

                int retInv = startInventory();
                log("ConnectState    retInv : " + retInv);
            } else if (msg.what == MSG_INIT_PAR) {
                int retinit = setSharePreParameter();
                log("ConnectState retinit : " + retinit);
            } else if(msg.what == MSG_5000ms) {
                if (getCurrentInvMode() == InventorySceneMode.BATTERY_LIFE && DevType.isShortModule(ProtReader.mReaderType) == false) {
                    ProtocolConfig.getInstance().setInventoryIngChangeConfig(map, false);
                    mHandler.removeMessages(MSG_5000ms);
                    mHandler.sendEmptyMessageDelayed(MSG_5000ms, MSG_5000ms);
                }
            }
        }
    };

    /**
     * When true, the inventory entry points return errorOffline (-101) without sending anything,
     * and takeReceive acknowledges every barcode or tag packet through answerOfflineDataTrans.
     */
    private boolean mOfflineMode = false;
    private int errorOffline = -101;
    /**
     * Reply timeout in milliseconds for the 700 ms polling helpers. With a 20 ms sleep per round
     * this gives roughly 35 checks of CacheData before they give up.
     */
    private long mEndTime700 = 700;


    /**
     * Two-letter field tags of the inventory parameter protocol. setInventoryParameter sends each
     * tag as ByteUtils.stringToHex of its letters followed by the value in hex, and
     * getInventoryParameter finds them in the comma-separated text reply, for example "QV4" for a
     * Q value of 4.
     */
    private String F_IvtType = "IV";
    private String F_WordPtr = "WD";
    private String F_Length = "LE";
    private String F_Memory = "MM";
    private String F_Session = "SS";
    private String F_QValue = "QV";
    private String F_Target = "TG";
    private String F_ScanTime = "ST";
    private String F_Antenna = "AN";
    private String F_Interval = "IT";
    private String F_Power = "PW";
    private String F_Password = "PX";
    private String F_dwellTime = "DT";
    private String F_TxoffTime = "TF";
    private String F_AddQueryCount = "AQ";
    private String F_Profile = "PF";
    private String F_Range = "RG";

    /**
     * Returned by forGetResultReturnInts when a reply arrives but holds no "OK", so callers can
     * tell a refusal (-12) apart from a timeout (-1).
     */
    private int ERROR_12 = -12;

    /**
     * Passed to ToCMDType.pullCMD. While it is true, takeReceive also records the last tag of each
     * batch into tag6C, with RSSI converted to dBm.
     */
    private boolean isFindTag = false;
    private Tag6C tag6C = null;//寻卡

    /**
     * Power read from the GET_INFO reply by getFirmwareVersion and reported by getParterInfo; it
     * stays -1 until that call succeeds.
     */
    private int mPowerInt = -1;

    /**
     * Replaced by the region's max_power_dbm when SetWorkRegion(String) succeeds, and persisted as
     * KEY_MAX_POWER so that getWorkRegion can report it later.
     */
    private int mPowerLimit = 33;

    /**
     * These Q, LBT and dynamic-profile values live only in this object: the setters store them and
     * the getters return them, but no command carries them to the reader. minQvalue and maxQvalue
     * start at 0 and 15.
     */
    private int minQvalue = 0;
    private int maxQvalue = 15;
    private int LBTforJPValue = 0;
    private boolean DYNProfEspecSwitch = false;
    private int DYNProfEspecVal = 0;
    /**
     * When true, callbackOnInventoryTag reports each EPC-plus-TID pair once per inventory session;
     * mapDuplicate holds the keys seen so far.
     */
    private boolean mIsDuplicate = false;

    /**
     * While true, takeReceive diverts every command reply into the type_Test slot instead of
     * passing it to ToCMDType.dealCMD.
     */
    private boolean isTestFlag = false;

    public ProtocolReaderManager() {
        init();
    }

    /**
     * Starts the packet processor, makes this object its listener and the transport's data
     * listener, and loads the frequency-band tables that the SetWorkRegion methods look up.
     */
    private void init() {
        log("BaseReaderBleManager init()");
        mOfflineMode = false;
        connectStateValue = -1;
        mThreadDataProcessor.submit();
        mThreadDataProcessor.setProcessorListener(this);
        TransManager.getInstance().setDataListener(this);
        FBCalculationUtils.initHashMap();
    }

    /**
     * Returns the one shared manager, creating it on first use; the constructor's init registers
     * it with TransManager and the processor.
     */
    public static ProtocolReaderManager getInstance() {
        if (mProtocolReaderManager == null) {
            mProtocolReaderManager = new ProtocolReaderManager();
        }
        return mProtocolReaderManager;
    }

    @Override
    public void onReceive(byte[] buffer) {
        String hex = ByteUtils.bytes2HexStr(buffer).toUpperCase();
        bytes += hex.length() / 2;
        pkgs++;
        log("count --> pkgs : " + pkgs + "   bytes : " + bytes + "    hex : " + hex);
        mThreadDataProcessor.addQueue(hex);
    }

    /**
     * Maps a non-OK reply to an error code. The first marker found decides, checked in the order
     * FA, ER, ET, and the digits after it are parsed. Example: "...ER5" gives 5, "...ER0" gives
     * 252, a marker followed by nothing or by non-digits gives -1000, and text with none of the
     * markers also gives -1000.
     */
    private int errorReturn(String result) {
        int errorCode = 0;
        if (result.contains("FA")) {
            errorCode = getECode(result, "FA");
        } else if (result.contains("ER")) {
            errorCode = getECode(result, "ER");
            if (errorCode == 0) {
                errorCode = 252;
            }
        } else if (result.contains("ET")) {
            errorCode = getECode(result, "ET");
            if (errorCode == 0) {
                errorCode = 252;
            }
        } else {
            errorCode = -1000;
        }
        return errorCode;
    }

    /**
     * Takes everything after the first occurrence of the marker and parses it as a decimal
     * integer. Any trailing character, such as a space or line end, makes parsing fail, and the
     * result is -1000.
     */
    private int getECode(String str, String ER) {
        String ecode = str.substring(str.indexOf(ER) + 2);
        int errorCode;
        try {
            errorCode = Integer.parseInt(ecode);
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = -1000;
        }
        return errorCode;
    }

    // 回调上报盘点的标签
    private void callbackOnInventoryTag(String epcs, String tids, int rssi) {
        try {
            if (tids == null)
                tids = "";
            if (rssi < mRssiLimit) {
                return;
            }
            if (mIsDuplicate) {
                String key = epcs + tids;
                if (mapDuplicate.containsKey(key)) {
                    return;
                } else {
                    mapDuplicate.put(key, "");
                }
            }
            if (SoundTool.getInstance().getEnable())
                SoundTool.getInstance().playSound(1);
            if (mIRfidCallback != null) {
                mIRfidCallback.onInventoryTag(epcs, tids, rssi);
            } else {
                log("mIRfidCallback == null ");
            }
            if (getCurrentInvMode() == InventorySceneMode.BATTERY_LIFE) {
                if (map.containsKey(epcs) == false) {
                    map.put(epcs, "");
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Both maps are sized for about 20000 entries: 20000 / 0.75 = 26666.67, truncated to 26666 and
     * plus 1 gives a capacity of 26667. They can reach that many keys before the table has to
     * grow.
     */
    private int expectedSize = 20000;
    private float loadFactor = 0.75f;
    private int initialCapacity = (int) (expectedSize / loadFactor) + 1;
    /**
     * EPCs seen during a BATTERY_LIFE inventory, handed to ProtocolConfig by startRead and the
     * 5-second loop. It is cleared by clearData and StopReadCallBack.
     */
    private ConcurrentMap<String, String> map = new ConcurrentHashMap<>(initialCapacity, loadFactor);
    /**
     * Keys (EPC + TID) already reported while duplicate suppression is on; it is cleared only by
     * clearData when an inventory starts.
     */
    private ConcurrentMap<String, String> mapDuplicate = new ConcurrentHashMap<>(initialCapacity, loadFactor);
    private int bytes = 0;
    private int pkgs = 0;
    private int interval = 0;

    private void clearData() {
        map.clear();
        mapDuplicate.clear();
    }

    @Override
    public void takeReceive(String takeData) {
        try {
            List<ResultBean> results = ToCMDType.pullCMD(isFindTag, takeData);
            if (results == null || results.size() <= 0)
                return;
            for (int i = 0; i < results.size(); i++) {
                ResultBean result = results.get(i);
                if (result == null)
                    continue;
                if (result.type.equals(EnumType.ToType.TO_ASKNONE)) {
                    String askNone = result.askNone;
                    // Replies to upgrade transfers are stored under the UPGRADES_MCU ordinal,
                    // where getCmdResultDataUpgrades can find them when it is called with that
                    // command.
                    CacheData.add(CommandProt.UPGRADES_MCU.ordinal(), askNone);
                } else if (result.type.equals(EnumType.ToType.TO_SCAN)) {
                    //扫描
                    List<byte[]> items = result.barcodeBytes;
                    for (int j = 0; j < items.size(); j++) {
                        if (mBarcodeCallback != null)
                            mBarcodeCallback.onResult(items.get(j));
                    }
                    // In offline mode every barcode packet is acknowledged at once, so the reader
                    // goes on sending stored data.
                    if (isOfflineTrans()) {
                        answerOfflineDataTrans();
                    }
                } else if (result.type.equals(EnumType.ToType.TO_RFID)) {
                    //盘点
                    if (result.tagList != null && result.tagList.size() > 0) {
                        int tagLength = result.tagList.size();
                        String cacheData = "";
                        for (int j = 0; j < tagLength; j++) {
                            cacheData = result.tagList.get(j).epc + "  " + result.tagList.get(j).data + "  " + result.tagList.get(j).rssi;
                            cacheData += "\n";
                            // Find-tag mode keeps only the most recent tag of the batch in tag6C
                            // (RSSI in dBm), while the callback below still receives the raw RSSI.
                            if (isFindTag) {
                                tag6C = new Tag6C();
                                tag6C.epcId = result.tagList.get(j).epc;
                                tag6C.memId = result.tagList.get(j).data;
                                tag6C.rssi = URssiUtils.converDbm(result.tagList.get(j).rssi);
                            }
                            callbackOnInventoryTag(result.tagList.get(j).epc, result.tagList.get(j).data, result.tagList.get(j).rssi);
                        }
                    }
                    if (isOfflineTrans()) {
                        answerOfflineDataTrans();
                    }
                } else if (result.type.equals(EnumType.ToType.TO_CMD)) {
                    // 单发指令
                    String res03 = result.res03;
                    log("res ====> " + res03);
                    if (mDataListener != null) {
                        mDataListener.result(19999, 0, res03);
                    }
                    if (TextUtils.isEmpty(res03)) {
                        LogUtils.d(TAG, "return  res : " + res03);
                        continue;
                    }
                    if (isTestFlag) {
                        LogUtils.d(TAG, "isTestFlag >>>>>>>>> " + isTestFlag);
                        CacheData.add(type_Test, res03);
                    } else if (isInvalid(res03)) {
                        log("-- invalid --");
                    } else {
                        LogUtils.d(TAG, "dealCMD  : " + result);
                        ToCMDType.dealCMD(result);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the reply contains "?AK" or "!AK"; takeReceive then logs it and drops it instead
     * of passing it to dealCMD.
     */
    private boolean isInvalid(String cmd) {
        if (cmd != null && (cmd.contains("?AK") || cmd.contains("!AK"))) {
            return true;
        }
        return false;
    }

    /**
     * Parses the version text as a double into ProtReader.mfirmare. Example: "2.15" gives 2.15,
     * while "2.1.3" throws, which is only printed and leaves the previous value in place.
     */
    private void checkVersion(String version) {
        log("      checkVersion() --> firmare == " + version);
        if (TextUtils.isEmpty(version)) {
            return;
        }
        try {
            ProtReader.mfirmare = Double.valueOf(version);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one hex command. It returns -101 when TransManager reports no connection, -102 when
     * the immediate write fails, and 0 otherwise. It does not wait for a reply; the polling
     * helpers do that.
     */
    private int writeBle(String cmd) {
        if (!TransManager.getInstance().isConnect()) {
            return -101;
        }
        DecryUtils.setClearFiled();

        byte[] buf = ByteUtils.hexStr2Bytes(cmd);
        int i;
        if (TransManager.getInstance().writeDataImmediately(buf)) {
            i = 0;
        } else {
            i = -102;
        }
        if (i != 0) {
            LogUtils.e(TAG, "writeBle   ret  == " + i);
            UBXLog.print(TAG + "writeBle   ret  == " + i);
        }
        return i;
    }

    /**
     * Sends a command without arguments and waits for a string reply. When the write fails, the
     * TagResult carries the write error (-101 or -102) in code.
     */
    private TagResult getCMDForBean(CommandProt commandProt) {
        String cmd = CMDPkg.GetCMD(commandProt.getCmd());
        TagResult mTagResult = null;
        int hia = writeBle(cmd);
        if (hia == 0) {
            return forGetResultReturnStrings(commandProt);
        } else {
            mTagResult = new TagResult();
            mTagResult.code = hia;
            return mTagResult;
        }
    }

    /**
     * Sends a command without arguments and waits for a numeric reply. A write failure returns
     * -101 or -102 directly.
     */
    private int getCMDForInt(CommandProt commandProt) {
        String cmd = CMDPkg.GetCMD(commandProt.getCmd());
        int i = writeBle(cmd);
        if (i == 0) {
            return forGetResultReturnInts(commandProt);
        } else {
            return i;
        }
    }

    /**
     * Polls with a caller-chosen timeout and returns the raw reply, "OK" included. It returns ""
     * on timeout. The entry is removed once read, so a later call cannot pick up this stale
     * answer.
     */
    private String forGetResultReturnData(CommandProt commandProt, int MAX_TIME_OUT) {
        int commandCode = commandProt.ordinal();
        String valueStr;
        long startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime < MAX_TIME_OUT) {
            SystemClock.sleep(20);
            if (CacheData.isContains(commandCode)) {
                valueStr = CacheData.getContent(commandCode);
                CacheData.remove(commandCode);
                log("valueStr : " + valueStr);
                return valueStr;
            }
        }
        return "";
    }

    /**
     * Reads the number after the first "OK". Example: "OK35" gives 35, "OKabc" gives -1, a reply
     * without "OK" gives ERROR_12 (-12), and no reply within mEndTime700 gives -1.
     */
    private int forGetResultReturnInts(CommandProt commandProt) {
        int commandCode = commandProt.ordinal();
        String valueStr;
        long startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime < mEndTime700) {
            SystemClock.sleep(20);
            if (CacheData.isContains(commandCode)) {
                valueStr = CacheData.getContent(commandCode);
                CacheData.remove(commandCode);
                log("valueStr : " + valueStr);
                if (valueStr.contains("OK")) {
                    valueStr = valueStr.substring(valueStr.indexOf("OK") + 2);
                    try {
                        return Integer.valueOf(valueStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return -1;
                } else {
                    return ERROR_12;
                }
            }
        }
        return -1;
    }

    /**
     * Takes the data after the last "OK" and sets code 0. Example: "xOKyOK12" gives data "12". A
     * reply without "OK" sets the errorReturn code but keeps polling until the timeout, so a later
     * OK reply for the same command can still replace it. If nothing arrives, the TagResult is
     * returned as constructed.
     */
    private TagResult forGetResultReturnStrings(CommandProt commandProt) {
        int commandCode = commandProt.ordinal();
        String valueStr;
        TagResult mTagResult = new TagResult();
        long startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime < mEndTime700) {
            SystemClock.sleep(20);
            if (CacheData.isContains(commandCode)) {
                valueStr = CacheData.getContent(commandCode);
                CacheData.remove(commandCode);
                log("valueStr : " + valueStr);
                if (valueStr.contains("OK")) {
                    String result = valueStr.substring(valueStr.lastIndexOf("OK") + 2);
                    mTagResult.setCode(0);
                    mTagResult.data = result;
                    return mTagResult;
                }
                mTagResult.setCode(errorReturn(valueStr));
            }
        }
        return mTagResult;
    }

    /**
     * Returns 0 when the reply contains "OK", the errorReturn code for any other reply, and -1
     * when nothing arrives within mEndTime700.
     */
    private int forSetResultReturnInts(CommandProt commandProt) {
        int commandCode = commandProt.ordinal();
        String valueStr;
        long startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime < mEndTime700) {
            SystemClock.sleep(20);
            if (CacheData.isContains(commandCode)) {
                valueStr = CacheData.getContent(commandCode);
                log("valueStr : " + valueStr);
                CacheData.remove(commandCode);
                return valueStr.contains("OK") ? 0 : errorReturn(valueStr);
            }
        }
        return -1;
    }

    /**
     * Builds the command with CMDPkg.SetCMD, while setCMDArgForIntResult uses SetCMDAndArg; both
     * share the same write-and-wait flow and the same return codes.
     */
    private int setCMDForIntResult(CommandProt command, String data) {
        String cmd = CMDPkg.SetCMD(command.getCmd(), data);
        int i = writeBle(cmd);
        if (i == 0) {
            return forSetResultReturnInts(command);
        } else {
            return i;
        }
    }

    private int setCMDArgForIntResult(CommandProt command, String data) {
        String cmd = CMDPkg.SetCMDAndArg(command.getCmd(), data);
        int i = writeBle(cmd);
        if (i == 0) {
            return forSetResultReturnInts(command);
        } else {
            return i;
        }
    }

    /**
     * Sends a command with arguments and waits for a string reply. When the write fails, the
     * returned TagResult is a fresh object: the write error is not copied into its code, so
     * callers see only that no data came back.
     */
    private TagResult setCMDArgForBeanResult(CommandProt command, String data) {
        String cmd = CMDPkg.SetCMDAndArg(command.getCmd(), data);
        TagResult mTagResult;
        int hia = writeBle(cmd);
        if (hia == 0) {
            return forGetResultReturnStrings(command);
        } else {
            mTagResult = new TagResult();
            return mTagResult;
        }
    }

    /**
     * Installs the reconnection policy. State 0 replays parameters after 1 s. State 100 restarts
     * the inventory after 2 s if a drop interrupted one, or else replays parameters. Any other
     * state during an inventory opens a 30 s resume window. Example: a drop at t=0 and state 100
     * at t=10 s restart at t=12 s; state 100 at t=40 s only replays parameters.
     */
    public void listenerConnectState() {
        TransManager.getInstance().setConnectState(
                new ConnectState() {
                    @Override
                    public void state(int result) {
                        connectStateValue = result;
                        log("ConnectState  state : " + result);
                        if (result == 0) {
                            mHandler.sendEmptyMessageDelayed(MSG_INIT_PAR, 1000);
                        } else if (result == 100) {
                            if (isContinueInv) {
                                mHandler.sendEmptyMessageDelayed(MSG_RESTART_INV, 2 * 1000);
                            } else {
                                mHandler.sendEmptyMessageDelayed(MSG_INIT_PAR, 1000);
                            }
                        } else {
                            if (inventorying) {
                                //异常断开，标识重连后，重新盘点；
                                isContinueInv = true;
                                mHandler.sendEmptyMessageDelayed(MSG_CONNECT_STATE, 30 * 1000);
                            }
                        }
                    }
                });
    }

    public void setBatteryGripListener(BatteryGripListener mBatteryGripListener) {
        this.mBatteryGripListener = mBatteryGripListener;
    }

    public void setBootGripListener(BootGripListener mBootGripListener) {
        this.mBootGripListener = mBootGripListener;
    }

    private void log(String msg) {
        LogUtils.v(TAG, msg);
    }

    private void logError(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Formats at least two upper-case hex digits: 5 gives "05" and 300 gives "12C". A negative
     * argument, including a negative byte widened to int, gives eight digits, for example -1 gives
     * "FFFFFFFF".
     */
    private String toHex2Len(int _value) {
        return String.format("%02X", _value);
    }

    /**
     * Same as toHex2Len with a minimum width of four digits; for example, 10 gives "000A".
     */
    private String toHex4Len(int _value) {
        return String.format("%04X", _value);
    }

    /**
     * Eight hex digits; used for 32-bit fields such as WordPtr and the custom-region start
     * frequency, for example 920125 gives "000E0A3D".
     */
    private String toHex8Len(int _value) {
        return String.format("%08X", _value);
    }

    /**
     * Sends a raw command string and returns its raw reply, or null when disconnected, when the
     * write fails, or when nothing arrives within 500 ms. While it waits, isTestFlag sends every
     * command reply to the test slot, so other commands waiting at the same time see no answer.
     */
    public String TestSendCmdResult(String cmd) {
        isTestFlag = true;

        String result = null;
        if (isReaderInit()) {
            String resultCmd = CMDPkg.GetCMD(cmd);
            boolean ret = writeBle(resultCmd) == 0;
            if (ret) {
                long startTime = System.currentTimeMillis();
                while (System.currentTimeMillis() - startTime < 500) {
                    SystemClock.sleep(20);
                    if (CacheData.isContains(type_Test)) {
                        result = CacheData.getContent(type_Test);
                        CacheData.remove(type_Test);

                        break;
                    } else {
                        result = null;
                    }
                }
            }
        }
        log("TestSendCmdResult()  result: " + result);
        isTestFlag = false;
        return result;
    }

    /**
     * Replaces the shared tag callback; a null argument keeps the current one.
     */
    public void registerCallback(IRfidCallback iRfidCallback) {
        if (iRfidCallback != null) {
            mIRfidCallback = iRfidCallback;
        }
    }

    /**
     * The version and serial getters below all work the same way: they return the reply data after
     * "OK", or "" when disconnected.
     */
    public String getVersionRFID() {
        if (isReaderInit()) {
            TagResult result = getCMDForBean(CommandProt.CONTROL_VERSION_RFID);
            return result.data;
        }
        log("getVersionRFID:  ret:-1");
        return "";
    }

    public String getVersionBLE() {
        if (isReaderInit()) {
            TagResult result = getCMDForBean(CommandProt.CONTROL_VERSION_BLE);
            return result.data;
        }
        log("getVersionBLE:  ret:-1");
        return "";
    }

    public String getVersionSystem() {
        if (isReaderInit()) {
            TagResult result = getCMDForBean(CommandProt.CONTROL_VERSION_SYSTEM);
            return result.data;
        }
        log("getVersionSystem:  ret:-1");
        return "";
    }

    public String getDeviceSN() {
        if (isReaderInit()) {
            TagResult result = getCMDForBean(CommandProt.CONTROL_GET_SN);
            return result.data;
        }
        log("getVersionSystem:  ret:-1");
        return "";
    }

    /**
     * Skips isReaderInit, so it neither refreshes isConnected nor fills the context. When the
     * transport reports no connection, writeBle returns -101, and the result carries no data.
     */
    public String getVersionSystemCheckConnect() {
        TagResult result = getCMDForBean(CommandProt.CONTROL_VERSION_SYSTEM);
        return result.data;
    }

    public String getDeviceId() {
        if (isReaderInit()) {
            TagResult result = getCMDForBean(CommandProt.CONTROL_GET_RFID_SN);
            return result.data;
        }
        log("getDeviceId:  ret:-1");
        return "";
    }

    public String getScanSN() {
        if (isReaderInit()) {
            TagResult result = getCMDForBean(CommandProt.CONTROL_GET_SCAN_SN);
            return result.data;
        }
        log("getVersionSystem:  ret:-1");
        return "";
    }

    public String getVersionScan() {
        if (isReaderInit()) {
            TagResult result = getCMDForBean(CommandProt.CONTROL_GET_SCAN_VERSION);
            return result.data;
        }
        log("getVersionScan:  ret:-1");
        return "";
    }

    public int moduleReboot() {
        return 255;
    }

    public int getModuleType() {
        isReaderInit();
        return -1;
    }

    public String getModule() {
        return "UProtocol";
    }

    public void setDataListener(DataListener mDataListener) {
        this.mDataListener = mDataListener;
    }

    /**
     * The beep switch is sent as the text argument "1" or "0"; the result is the
     * forSetResultReturnInts code, or -1 when disconnected.
     */
    public int switchBeep(boolean isOpen) {
        int iRet = -1;
        if (isReaderInit()) {
            String _data = isOpen ? "1" : "0";
            iRet = setCMDForIntResult(CommandProt.CONTROL_BEEP, _data);
        }
        log("switchBeep:  ret:" + iRet);
        return iRet;
    }

    public int switchScanMode(int openMode) {
        int iRet = -1;
        if (isReaderInit()) {
            iRet = setCMDForIntResult(CommandProt.CONTROL_SCAN_OR_RFID_MODE, openMode + "");
        }
        log("switchScanMode:  ret:" + iRet);
        return iRet;
    }

    /**
     * Reports the flag cached by the last isReaderInit call; it does not query the transport.
     */
    public boolean isConnected() {
        log("isConnected:" + isConnected);
        return isConnected;
    }

    public boolean isLive() {
        isReaderInit();
        return false;
    }

    /**
     * Clears the shared callback only when the argument is the same object that is registered, so
     * one client cannot remove another's callback.
     */
    public void unregisterCallback(IRfidCallback mIRfidCallback, int i) {
        try {
            if (mIRfidCallback != null && ProtocolReaderManager.mIRfidCallback == mIRfidCallback) {
                ProtocolReaderManager.mIRfidCallback = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the data after "OK" for any command without arguments, or null when disconnected.
     */
    public String getCmdResult(CommandProt command) {
        command.getCmd();
        String result = null;
        if (isReaderInit()) {
            result = getCMDForBean(command).data;
        }
        log("getCmdResult()  result: " + result);
        return result;
    }

    public String getCmdResultData(CommandProt command) {
        command.getCmd();
        String result = null;
        if (isReaderInit()) {
            result = getCMDForBean(command).data;
        }
        log("getCmdResultData()  result: " + result);
        return result;
    }

    /**
     * Upgrade transfers get a 5-second wait instead of 700 ms. The reply comes back raw, "OK"
     * included; the result is "" on timeout and null when disconnected or when the write fails.
     */
    public String getCmdResultDataUpgrades(String upgradesPath, String strMCU, CommandProt command) {
        String result = null;
        if (isReaderInit()) {
            String _cmdStr = CMDPkg.GetCMDUpgrades(upgradesPath, strMCU);
            int ret = writeBle(_cmdStr);
            log("getCmdResultData()  writeBle : " + ret + "   " + _cmdStr);
            if (ret == 0)
                result = forGetResultReturnData(command, 5 * 1000);
        }
        log("getCmdResultData()  result: " + result);
        return result;
    }

    public int setCmdResult(CommandProt command) {
        command.getCmd();
        int ret = -1;
        if (isReaderInit()) {
            ret = getCMDForInt(command);
        }
        log("setCmdResult()   ret: " + ret);
        return ret;
    }

    /**
     * Resets the traffic counters that onReceive adds to.
     */
    public void clearPkgData() {
        bytes = 0;
        pkgs = 0;
    }

    /**
     * Returns the cached version string when one exists. Otherwise it reads GET_INFO and decodes
     * each hex segment to text by position: 0 version (with the "V" removed), 1 power, 2 region, 3
     * end and 4 start frequency. A segment that fails to parse is skipped. Example: segment text
     * "V2.3" caches "2.3" and sets mfirmare to 2.3.
     */
    public String getFirmwareVersion() {
        if (isReaderInit()) {
            log("getFirmwareVersion");
            try {
                if (!TextUtils.isEmpty(ProtReader.mfirmareString)) {
                    return ProtReader.mfirmareString;
                }
                TagResult result = getCMDForBean(CommandProt.GET_INFO);
                String res = result.data;
                if (TextUtils.isEmpty(res)) {
                    return "";
                }
                RfidDate fd = new RfidDate();
                try {
                    List<String> list = DecryUtils.parseHexString(res);
                    String version = "";
                    for (int i = 0; i < list.size(); i++) {
                        String data = list.get(i);
                        try {
                            data = new String(ByteUtils.hexStr2Bytes(data));
                            if (i == 0) {
                                version = data.replace("V", "");
                                fd.setVersion(version);
                            } else if (i == 1) {
                                fd.setPower(Integer.parseInt(data));
                            } else if (i == 2) {
                                fd.setbtRegion((byte) Integer.parseInt(data));
                            } else if (i == 3) {
                                fd.setbtFrequencyEnd((byte) Integer.parseInt(data));
                            } else if (i == 4) {
                                fd.setbtFrequencyStart((byte) Integer.parseInt(data));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (!TextUtils.isEmpty(version)) {
                        ProtReader.mfirmareString = version;
                        checkVersion(version);
                    }
                    mPowerInt = fd.getPower();
                    return version;
                } catch (Exception e) {
                    Log.e(TAG, "解析错误: " + e.getMessage());
                    return "";
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Writes configuration item 16 as four data bytes, with the range in the last byte. Example:
     * range 5 sends 00 00 00 05; values above 255 are cut to their low byte, so 260 becomes 4.
     */
    public int setRange(int range) {
        int iRet = -1;
        if (isReaderInit()) {
            byte[] _dataByte = {0x00, 0x00, 0x00, (byte) range};
            String _cmd = SendToPacket.pack(new String[]{toHex2Len(0), toHex2Len(16),
                    ByteUtil.bytes2HexString(_dataByte), toHex2Len(0x04)});
            iRet = setCMDArgForIntResult(CommandProt.SET_CFG_PARAMETER, _cmd);
            log("setRange:   " + iRet);
        }
        return iRet;
    }

    /**
     * Reads configuration item 16. The second parsed segment's raw bytes carry the range as the
     * unsigned fourth byte. Example: a segment "00000005" gives bytes 0,0,0,5 and returns 5. A
     * failed read, a failed parse or a short segment returns -1.
     */
    public int getRange() {
        int iRet = -1;
        if (isReaderInit()) {
            String _cmd = SendToPacket.pack(new String[]{toHex2Len(16)});
            TagResult res = setCMDArgForBeanResult(CommandProt.GET_CFG_PARAMETER, _cmd);
            String _result = res.data;
            if (TextUtils.isEmpty(_result) || res.code != 0) {
                return -1;
            }
            List<String> dataList;
            try {
                dataList = DecryUtils.parseHexString(_result);
            } catch (Exception e) {
                Log.e(TAG, "解析错误: " + e.getMessage());
                return -1;
            }
            byte[] _byte = null;
            for (int i = 0; i < dataList.size(); i++) {

                String data = dataList.get(i);
                LogUtils.v(TAG, "segment : " + data);
                try {
                    data = new String(ByteUtils.hexStr2Bytes(data));
                    LogUtils.v(TAG, "segment : " + dataList.get(i) + "    vvl : " + data);
                    if (i == 0) {
                        // The first segment is only checked as a decimal number; if it does not
                        // parse, the exception skips to the next segment.
                        Integer.parseInt(dataList.get(i));
                    } else if (i == 1) {
                        _byte = ByteUtils.hexStr2Bytes(dataList.get(i));
                    }
                    if (_byte != null && _byte.length >= 4) {
                        int r = (0xff & _byte[3]);
                        log("getRange:  r : " + r);
                        return r;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return iRet;
    }

    /**
     * Rejects power outside 0 to HardwareTool.getPowerLimit() with 255 and sends nothing. Example:
     * with a limit of 30, a request of 33 returns 255. An accepted value is saved as GRIP_POWER,
     * so setSharePreParameter replays it after a reconnection.
     */
    public int setOutputPower(int power) {
        int ret = -1;
        if (isReaderInit()) {
            int maxPowerTemp = HardwareTool.getPowerLimit();
            if (power < 0 || power > maxPowerTemp) {
                logError("setOutputPower:" + power + ", iRet:" + ret);
                return 255;
            }
            String _data = String.valueOf(power);
            ret = setCMDForIntResult(CommandProt.SET_POWER, _data);
            if (ret == 0) {
                SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_POWER, power);
                log("setOutputPower:" + power + ", iRet:" + ret);
            } else {
                logError("setOutputPower:" + power + ", iRet:" + ret);
            }
        }
        return ret;
    }

    public int getOutputPower() {
        int ret = -1;
        if (isReaderInit()) {
            ret = getCMDForInt(CommandProt.GET_POWER);
        }
        log("getPower:  ret:" + ret);
        return ret;
    }

    public int setPowerOffTime(int time) {
        int ret = -1;
        if (isReaderInit()) {
            String _data = String.valueOf(time);
            ret = setCMDForIntResult(CommandProt.SET_POWER_OFF_TIME, _data);
        }
        log("setPowerOffTime:  ret:" + ret);
        return ret;
    }

    public int getPowerOffTime() {
        int ret = -1;
        if (isReaderInit()) {
            ret = getCMDForInt(CommandProt.GET_POWER_OFF_TIME);
        }
        log("getPowerOffTime:  ret:" + ret);
        return ret;
    }

    /**
     * The battery and charging getters return the number after "OK", -12 for a refusal and -1 for
     * a timeout or no connection.
     */
    public int getBatInfo() {
        int i = -1;
        if (isReaderInit()) {
            i = getCMDForInt(CommandProt.BATTERY_INFO);
        }
        log("getBatInfo:  ret:" + i);
        return i;
    }

    public BatteryGripListener getBatteryGripListener() {
        return mBatteryGripListener;
    }

    public int getElectricQuantity() {
        int i = -1;
        if (isReaderInit()) {
            i = getCMDForInt(CommandProt.BATTERY_ELECTRIC_QUANTITY);
        }
        log("getElectricQuantity:  ret:" + i);
        return i;
    }

    public BootGripListener getBootGripListener() {
        return mBootGripListener;
    }

    public int getIsChange() {
        int i = -1;
        if (isReaderInit()) {
            i = getCMDForInt(CommandProt.BATTERY_IS_CHANGE);
        }
        log("getIsChange:  ret:" + i);
        return i;
    }

    /**
     * Sends the profile through setInventoryParameter, which already persists GRIP_Profile on
     * success; the write here stores the same value again. Failures, including no connection (-1),
     * are only logged.
     */
    public int setProfile(int Profile) {
        int iRet = -1;
        if (isReaderInit()) {
            RfidParameter par = new RfidParameter();
            par.Profile = Profile;
            iRet = setInventoryParameter(par);
        }
        if (iRet != 0) {
            logError("setProfile:  " + iRet + "   " + Profile);
        } else {
            SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_Profile, Profile);
        }
        return iRet;
    }

    /**
     * Fetches the whole parameter set for one field; -1 when disconnected or when the reply is
     * empty.
     */
    public int getProfile() {
        int iRet = -1;
        if (isReaderInit()) {
            RfidParameter par = getInventoryParameter();
            if (par != null)
                iRet = par.Profile;
        }
        log("getProfile:  ret:" + iRet);
        return iRet;
    }

    /**
     * Packs the serial number, the type's low byte, the caller's hex data unchanged, and the
     * declared data length into a SET_CFG_PARAMETER command.
     */
    public int setCfgParameter(int serial_number, int type, String data, int data_len) {
        int ret = -1;
        if (isReaderInit()) {
            ConvertUtils.hexStringToBytes(data);
            String _cmd = SendToPacket.pack(new String[]{toHex2Len(serial_number), toHex2Len((byte) (type & 0xff)),
                    data, toHex2Len(data_len)});
            ret = setCMDArgForIntResult(CommandProt.SET_CFG_PARAMETER, _cmd);
        }
        return ret;
    }

    public int setInventoryMatchData(int LongMatch, List<String> MatchData) {
        return 0;
    }

    /**
     * Has no isReaderInit check of its own; getInventoryParameter returns null when disconnected,
     * which leaves -1.
     */
    public int getInventoryWithScanTime() {
        int iRet = -1;
        RfidParameter par = getInventoryParameter();
        if (par != null)
            iRet = par.ScanTime;
        log("getInventoryWithScanTime    " + iRet);
        return iRet;
    }

    public int startScanBarcode(boolean isOpen_startScan) {
        int isNotError = -1;
        String data = "";
        if (isReaderInit()) {
            if (isOpen_startScan) {
                data = "1";
            } else {
                data = "0";
            }
            isNotError = setCMDForIntResult(CommandProt.CONTROL_START_SCAN, data);
        }
        log("startScanBarcode:  ret:" + isNotError);
        return isNotError;
    }

    public int setBaudRate(int baudIndex) {
        isReaderInit();
        return -1;
    }

    public void enableLog(boolean enable) {
        LogUtils.enableLog(enable);
    }

    /**
     * Returns the reply data after "OK", or null when disconnected.
     */
    public String getReaderTemperature() {
        if (isReaderInit()) {
            return getCMDForBean(CommandProt.GET_TEMP).data;
        }
        return null;
    }

    public int setInventoryWithStartQvalue(int startQvalue, int minQvalue, int maxQvalue) {
        if (isReaderInit()) {
            if (startQvalue >= 0 && startQvalue <= 15 && minQvalue >= 0 && minQvalue < 15
                    && maxQvalue > 0 && maxQvalue <= 15 && minQvalue <= maxQvalue) {
                return 0;
            }
            return 255;
        }
        return -1;
    }

    /**
     * Overrides any context set before; the private initContext only fills the field while it is
     * still null.
     */
    public void initContext(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Fills mContext from the application context on first use, so preference reads and writes
     * have a context. An existing context is never replaced here.
     */
    private void initContext() {
        if (mContext != null) {
            return;
        }
        Context context = Applications.context();
        if (context != null) {
            mContext = context.getApplicationContext();
        } else {
            context = Applications.context();
            if (context != null) {
                mContext = context.getApplicationContext();
            }
        }
        if (mContext == null) {
            Log.v(TAG, "return  context == null ");
        }
    }

    /**
     * Accepts 0 to 15 only; anything else gives 255 without sending. On success GRIP_QValue is
     * saved, here and again inside setInventoryParameter.
     */
    public int setInventoryWithStartQvalue(int startQvalue) {
        int ret = -1;
        if (isReaderInit()) {
            if (startQvalue < 0 || startQvalue > 15) {
                ret = 255;
            } else {
                RfidParameter par = new RfidParameter();
                par.QValue = startQvalue;
                ret = setInventoryParameter(par);
            }
        }
        if (ret != 0) {
            logError("setInventoryWithQvalue:  " + ret + "   " + startQvalue);
        } else {
            SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_QValue, startQvalue);
        }
        return ret;
    }

    public int getInventoryWithStartQvalue() {
        int ret = -1;
        if (isReaderInit()) {
            RfidParameter par = getInventoryParameter();
            if (par != null) {
                ret = par.QValue;
            }
        }
        log("getInventoryWithStartQvalue:  ret:" + ret);
        return ret;
    }

    public int getInventoryWithMinQvalue() {
        if (isReaderInit()) {
            return minQvalue;
        }
        return -1;
    }

    public int getInventoryWithMaxQvalue() {
        if (isReaderInit()) {
            return maxQvalue;
        }
        return -1;
    }

    public int setLBTforJPVaule(int LBTforJPValue) {
        if (isReaderInit()) {
            this.LBTforJPValue = LBTforJPValue;
        }
        return -1;
    }

    public int getLBTforJPVaule() {
        if (isReaderInit()) {
            return LBTforJPValue;
        }
        return -1;
    }

    /**
     * Accepted only for reader types 113, 126, 112, 49 and 106; every other type gets 255. The
     * switch is kept only in this object.
     */
    public int setDYNProfEspecEnable(boolean DYNProfEspecSwitch) {
        int ret = -1;
        if (isReaderInit()) {
            if (ProtReader.mReaderType != 113
                    && ProtReader.mReaderType != 126
                    && ProtReader.mReaderType != 112
                    && ProtReader.mReaderType != 49
                    && ProtReader.mReaderType != 106) {
                return 255;
            }
            this.DYNProfEspecSwitch = DYNProfEspecSwitch;
            ret = 0;
        }
        return ret;
    }

    public int setDYNProfEspecVaule(int DYNProfEspecVal) {
        if (isReaderInit()) {
            if (DYNProfEspecVal < 0 || DYNProfEspecVal > 5) {
                return 255;
            }
            if (ProtReader.mReaderType != 113
                    && ProtReader.mReaderType != 126
                    && ProtReader.mReaderType != 112
                    && ProtReader.mReaderType != 49
                    && ProtReader.mReaderType != 106) {
                return 255;
            }
            this.DYNProfEspecVal = DYNProfEspecVal;
        }
        return -1;
    }

    public boolean getDYNProfEspecEnable() {
        boolean ret = false;
        if (isReaderInit()) {
            ret = DYNProfEspecSwitch;
        }
        return ret;
    }

    public int getDYNProfEspecVaule() {
        int ret = -1;
        if (isReaderInit()) {
            ret = DYNProfEspecVal;
        }
        return ret;
    }

    /**
     * Null gives 255. Otherwise the scene mode is applied through ProtocolConfig with the current
     * context, and its result is returned.
     */
    public int setInventoryMode(InventorySceneMode invModel) {
        int ret = -1;
        if (isReaderInit()) {
            if (invModel == null) {
                ret = 255;
            } else {
                ret = ProtocolConfig.getInstance().setInventoryMode(mContext, true, invModel, 0, 0);
            }
        }
        return ret;
    }

    public InventorySceneMode getInventoryMode() {
        if (isReaderInit())
            return getCurrentInvMode();
        return InventorySceneMode.BATTERY_LIFE;
    }

    /**
     * Reads only the stored scene mode, defaulting to BATTERY_LIFE, so it works without a
     * connection and before any mode was ever set.
     */
    public InventorySceneMode getCurrentInvMode() {
        return InventorySceneMode.fromValue(SharedPreferencesUtils.getInt(mContext, SPKey.GRIP_INVENTORY_SCENE_MODE,
                InventorySceneMode.BATTERY_LIFE.getValue()));
    }

    /**
     * Sends only the fields not equal to -100, in a fixed order, as one SET_PARAMTER command.
     * WordPtr uses eight hex digits, Rssi is first converted to a range, and the password is sent
     * only when it has exactly 8 characters. Example: QValue 4 and Session 2 send
     * hex("QV")+"04"+hex("SS")+"02" and log "QV4,SS2,". An empty set returns 255 without sending.
     */
    public int setInventoryParameter(RfidParameter par) {
        int iRet = -1;
        if (isReaderInit()) {

            StringBuilder sb = new StringBuilder();
            StringBuilder sb2 = new StringBuilder();
            // -1 marks a field that was not sent, so only sent fields are persisted after success.
            // A field sent with the value -1 is not persisted either.
            int interval_cache = -1, ivtType_cache = -1, length_cache = -1, memory_cache = -1,
                    qValue_cache = -1, scanTime_cache = -1, session_cache = -1, wordPtr_cache = -1,
                    power_cache = -1, dwellTime_cache = -1, profile_cache = -1, range_cache = -1;
            byte target_cache = -1;
            String password_cache = "";
            if (par.IvtType != -100) {
                sb.append(ByteUtils.stringToHex(F_IvtType) + toHex2Len(par.IvtType));
                sb2.append(F_IvtType + par.IvtType + ",");
                ivtType_cache = par.IvtType;
            }
            if (par.Interval != -100) {
                sb.append(ByteUtils.stringToHex(F_Interval) + toHex2Len(par.Interval));
                sb2.append(F_Interval + par.Interval + ",");
                interval_cache = par.Interval;
            }
            if (par.Length != -100) {
                sb.append(ByteUtils.stringToHex(F_Length) + toHex2Len(par.Length));
                sb2.append(F_Length + par.Length + ",");
                length_cache = par.Length;
            }
            if (par.Memory != -100) {
                sb.append(ByteUtils.stringToHex(F_Memory) + toHex2Len(par.Memory));
                sb2.append(F_Memory + par.Memory + ",");
                memory_cache = par.Memory;
            }
            if (par.QValue != -100) {
                sb.append(ByteUtils.stringToHex(F_QValue) + toHex2Len(par.QValue));
                sb2.append(F_QValue + par.QValue + ",");
                qValue_cache = par.QValue;
            }
            if (par.ScanTime != -100) {
                sb.append(ByteUtils.stringToHex(F_ScanTime) + toHex2Len(par.ScanTime));
                sb2.append(F_ScanTime + par.ScanTime + ",");
                scanTime_cache = par.ScanTime;
            }
            if (par.Session != -100) {
                sb.append(ByteUtils.stringToHex(F_Session) + toHex2Len(par.Session));
                session_cache = par.Session;
                sb2.append(F_Session + par.Session + ",");
            }
            if (par.WordPtr != -100) {
                sb.append(ByteUtils.stringToHex(F_WordPtr) + toHex8Len(par.WordPtr));
                sb2.append(F_WordPtr + par.WordPtr + ",");
                wordPtr_cache = par.WordPtr;
            }
            if (par.Power != -100) {
                sb.append(ByteUtils.stringToHex(F_Power) + toHex2Len(par.Power));
                sb2.append(F_Power + par.Power + ",");
                power_cache = par.Power;
            }
            if (par.dwellTime != -100) {
                sb.append(ByteUtils.stringToHex(F_dwellTime) + toHex2Len(par.dwellTime));
                sb2.append(F_dwellTime + par.dwellTime + ",");
                dwellTime_cache = par.dwellTime;
            }
            // TxoffTime is sent, but it has no cache variable, so it is never persisted.
            if (par.TxoffTime != -100) {
                sb.append(ByteUtils.stringToHex(F_TxoffTime) + toHex2Len(par.TxoffTime));
                sb2.append(F_TxoffTime + par.TxoffTime + ",");
            }
            if (par.Profile != -100) {
                sb.append(ByteUtils.stringToHex(F_Profile) + toHex2Len(par.Profile));
                sb2.append(F_Profile + par.Profile + ",");
                profile_cache = par.Profile;
            }
            if (par.Target != -100) {
                sb.append(ByteUtils.stringToHex(F_Target) + toHex2Len(par.Target));
                sb2.append(F_Target + par.Target + ",");
                target_cache = (byte) par.Target;
            }
            if (par.Rssi != -100) {
                int _r = URssiUtils.converRssiToRange(par.Rssi);
                sb.append(ByteUtils.stringToHex(F_Range) + toHex2Len(_r));
                sb2.append(F_Range + _r + ",");
                // The persisted RSSI is the caller's value, not the converted range that was sent;
                // getInventoryParameter reads it back from preferences.
                range_cache = par.Rssi;
            }
            if (!TextUtils.isEmpty(par.Password) && par.Password.length() == 8) {
                password_cache = par.Password;
                sb.append(ByteUtils.stringToHex(F_Password) + par.Password);
                // The log copy masks the password so that it never reaches the log.
                sb2.append(F_Password + "********" + ",");
            }
            String atCmd = sb.toString();
            logError("setInventoryParameter:  logSting: " + sb2.toString());
            if (!TextUtils.isEmpty(atCmd)) {
                iRet = setCMDArgForIntResult(CommandProt.SET_PARAMTER, atCmd);
                if (iRet != 0) {
                    logError("setInventoryParameter:  iRet:" + iRet);
                } else {
                    // The preferences are written only after the reader acknowledged the whole
                    // set, so the stored values always match settings the reader accepted.
                    if (ivtType_cache != -1) {
                        SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_IvtType, ivtType_cache);
                    }
                    if (memory_cache != -1) {
                        SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_Memory, memory_cache);
                    }
                    if (!TextUtils.isEmpty(password_cache) && password_cache.length() == 8) {
                        SharedPreferencesUtils.putString(mContext, SPKey.GRIP_Password, password_cache);
                    }
                    if (wordPtr_cache != -1) {
                        SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_WordPtr, wordPtr_cache);
                    }
                    if (length_cache != -1) {
                        SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_Length, length_cache);
                    }
                    if (session_cache != -1) {
                        SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_SESSION, session_cache);
                    }
                    if (qValue_cache != -1) {
                        SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_QValue, qValue_cache);
                    }
                    if (scanTime_cache != -1) {
                        SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_ScanTime, scanTime_cache);
                    }
                    if (interval_cache != -1) {
                        SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_Interval, interval_cache);
                    }
                    if (power_cache != -1) {
                        SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_POWER, power_cache);
                    }
                    if (dwellTime_cache != -1) {
                        SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_dwellTime, dwellTime_cache);
                    }
                    if (profile_cache != -1) {
                        SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_Profile, profile_cache);
                    }
                    if (target_cache != -1) {
                        SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_TARGET, target_cache);
                    }
                    if (range_cache != -1) {
                        SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_RSSI, range_cache);
                    }
                }
            } else {
                iRet = 255;
            }
        }
        return iRet;
    }

    /**
     * Sends the four timing fields together every time, with no -100 skipping, and does not
     * persist them. A nonzero result is only logged.
     */
    public int setInventoryParameterChnage(int interval, int dwellTime, int scanTime, int txoffTime) {
        int iRet = -1;
        if (isReaderInit()) {
            String intervalStr = ByteUtils.stringToHex(F_Interval) + toHex2Len(interval);
            String scanTimeStr = ByteUtils.stringToHex(F_ScanTime) + toHex2Len(scanTime);
            String dwellTimeStr = ByteUtils.stringToHex(F_dwellTime) + toHex2Len(dwellTime);
            String txoffTimeStr = ByteUtils.stringToHex(F_TxoffTime) + toHex2Len(txoffTime);
            String atCmd = intervalStr + scanTimeStr + dwellTimeStr + txoffTimeStr;
            iRet = setCMDArgForIntResult(CommandProt.SET_PARAMTER, atCmd);
            if (iRet != 0) {
                logError("inv cg : " + iRet);
            }
        }
        return iRet;
    }

    /**
     * The new floor reaches the reader at once, but the callback filter reloads mRssiLimit only
     * when the next inventory starts, so a running inventory keeps the old floor.
     */
    public int setInventoryRssiLimit(int rssi) {
        int iRet = -1;
        if (isReaderInit()) {
            if (isReaderInit()) {
                RfidParameter par = new RfidParameter();
                par.Rssi = rssi;
                iRet = setInventoryParameter(par);
            }
            if (iRet != 0) {
                logError("setRssiLimit:  " + iRet + "   " + rssi);
            } else {
                SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_RSSI, rssi);
            }
        }
        return iRet;
    }

    /**
     * Returns the stored floor, 0 if none, without asking the reader.
     */
    public int getInventoryRssiLimit() {
        return SharedPreferencesUtils.getInt(mContext, SPKey.GRIP_RSSI, 0);
    }

    /**
     * Parses a reply such as "IV0,SS253,QV4" item by item. Each item is matched to the first tag
     * it contains, checked in the order of the chain below. Example: that reply gives IvtType 0,
     * Session 1 and QValue 4. RG is not parsed; it is filled from the stored GRIP_RSSI. A
     * non-numeric value throws out of this method, and null means disconnected or an empty reply.
     */
    public RfidParameter getInventoryParameter() {
        if (isReaderInit()) {
            TagResult res = getCMDForBean(CommandProt.GET_PARAMTER);
            String _result = res.data;
            if (!TextUtils.isEmpty(_result)) {
                String[] dataArray = _result.split(",");
                if (dataArray != null && dataArray.length > 0) {
                    RfidParameter par = new RfidParameter();
                    for (String mString : dataArray) {
                        if (mString.contains(F_IvtType)) {
                            par.IvtType = Integer.parseInt(mString.replace(F_IvtType, ""));
                        } else if (mString.contains(F_Memory)) {
                            par.Memory = (byte) Integer.parseInt(mString.replace(F_Memory, ""));
                        } else if (mString.contains(F_Session)) {
                            par.Session = Integer.parseInt(mString.replace(F_Session, ""));
                            // Session values from 251 to 255 are reported as 1.
                            if (251 <= par.Session && par.Session <= 255) {
                                Log.v("auto", par.Session + "(s)");
                                par.Session = 1;
                            }
                        } else if (mString.contains(F_QValue)) {
                            par.QValue = Integer.parseInt(mString.replace(F_QValue, ""));
                        } else if (mString.contains(F_Target)) {
                            par.Target = Integer.parseInt(mString.replace(F_Target, ""));
                        } else if (mString.contains(F_ScanTime)) {
                            par.ScanTime = Integer.parseInt(mString.replace(F_ScanTime, ""));
                        } else if (mString.contains(F_Antenna)) {
                            par.Antenna = Integer.parseInt(mString.replace(F_Antenna, ""));
                        } else if (mString.contains(F_Interval)) {
                            par.Interval = Integer.parseInt(mString.replace(F_Interval, ""));
                        } else if (mString.contains(F_Power)) {
                            par.Power = Integer.parseInt(mString.replace(F_Power, ""));
                        } else if (mString.contains(F_dwellTime)) {
                            par.dwellTime = Integer.parseInt(mString.replace(F_dwellTime, ""));
                        } else if (mString.contains(F_WordPtr)) {
                            par.WordPtr = Integer.parseInt(mString.replace(F_WordPtr, ""));
                        } else if (mString.contains(F_Length)) {
                            par.Length = Integer.parseInt(mString.replace(F_Length, ""));
                        } else if (mString.contains(F_Profile)) {
                            par.Profile = Integer.parseInt(mString.replace(F_Profile, ""));
                        } else if (mString.contains(F_Range)) {
                            par.Rssi = SharedPreferencesUtils.getInt(mContext, SPKey.GRIP_RSSI, 0);
                        } else if (mString.contains(F_Password)) {
                            par.Password = mString.replace(F_Password, "");
                        }
                    }
                    return par;
                } else {
                    Log.e(TAG, "参数获取结果 空集合  ");
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Packs mode and serial number as two hex digits each, followed by the password as given. Any
     * Throwable while packing or sending gives 255.
     */
    public int setReaderProtectedMode(int pMode, int serialNumber, String password) {
        int iRet = -1;
        if (isReaderInit()) {
            try {
                String _data = SendToPacket.pack(new String[]{toHex2Len(pMode), toHex2Len(serialNumber), password});
                iRet = setCMDArgForIntResult(CommandProt.GEN2X_READ_PROTECT_MODE_SET, _data);
            } catch (Throwable e) {
                e.printStackTrace();
                iRet = 255;
            }
            log("setReaderProtectedMode:" + iRet);
        }
        return iRet;
    }

    /**
     * Returns the two comma-separated reply fields, or null for any other count, for an empty
     * reply or when disconnected.
     */
    public String[] getReaderProtectedMode() {
        String[] values = null;
        if (isReaderInit()) {
            TagResult r = getCMDForBean(CommandProt.GEN2X_READ_PROTECT_MODE_GET);
            String[] pars = r.data == null ? new String[0] : r.data.split(",");
            if (pars.length == 2) {

                return pars;
            }
        }
        return values;
    }

    /**
     * Packs the reserved-area password, the unlock code and the third string in that order; the
     * result is the usual set-command code.
     */
    public int protectedMode(String reservedPasswd, int unlockCode, String pro) {
        int iRet = -1;
        if (isReaderInit()) {
            String _data = SendToPacket.pack(new String[]{reservedPasswd, toHex2Len(unlockCode), pro});
            iRet = setCMDArgForIntResult(CommandProt.GEN2X_PROTECTED_MODE_SET, _data);
        }
        return iRet;
    }

    /**
     * Mask and range are multiplied by 4 before packing, so they are sent in units four times the
     * caller's. Example: pRange 3 is sent as 12 ("0C"). It returns the parsed reply number on
     * success, the reply's error code on failure, and -1 when the data is empty or not a number.
     */
    public int getShortRangeFlag(int MB, String SA, String DL, int MLen, int Mask, int pRange, String Mdata, int MaskLen) {
        int iRet = -1;
        if (isReaderInit()) {
            DataTransform.hexStringToBytes(SA);
            DataTransform.hexStringToBytes(DL);
            DataTransform.hexStringToBytes(Mdata);

            String _data = SendToPacket.pack(new String[]{toHex2Len(MB), SA, DL, toHex2Len(MLen), toHex2Len(Mask * 4),
                    toHex2Len((byte) (pRange * 4 & 0xff)), Mdata, toHex2Len(MaskLen)});
            TagResult r = setCMDArgForBeanResult(CommandProt.GEN2X_SHORT_RANGE_FLAG_GET, _data);
            String value = r.data;
            int code = r.code;
            if (code == 0) {
                if (!TextUtils.isEmpty(value)) {
                    try {
                        iRet = Integer.parseInt(r.data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    r.code = 261;
                }
            } else {
                iRet = code;
            }
        }
        return iRet;
    }

    /**
     * Same layout as getShortRangeFlag plus the flag byte at the end, with Mask and Range
     * multiplied by 4 in the same way.
     */
    public int setShortRangeFlag(int MB, String SA, String DL, int MLen, int Mask, int Range, String Mdata, int MaskLen, int rangeflag) {
        int iRet = -1;
        if (isReaderInit()) {
            DataTransform.hexStringToBytes(SA);
            DataTransform.hexStringToBytes(DL);
            DataTransform.hexStringToBytes(Mdata);

            String _data = SendToPacket.pack(new String[]{toHex2Len(MB), SA, DL, toHex2Len(MLen), toHex2Len(Mask * 4),
                    toHex2Len((byte) (Range * 4 & 0xff)), Mdata, toHex2Len(MaskLen), toHex2Len(rangeflag)});

            iRet = setCMDArgForIntResult(CommandProt.GEN2X_SHORT_RANGE_FLAG_SET, _data);
        }
        return iRet;
    }

    /**
     * The power-boost getter and setter exchange a plain number: the setter sends its argument as
     * decimal text, and the getter reads the number after "OK".
     */
    public int getPowerBoost() {
        int iRet = -1;
        if (isReaderInit()) {
            iRet = getCMDForInt(CommandProt.GEN2X_POWER_BOOST_GET);
        }
        return iRet;
    }

    public int setPowerBoost(int isPowerBoost) {
        int iRet = -1;
        if (isReaderInit()) {
            String data = isPowerBoost + "";
            iRet = setCMDForIntResult(CommandProt.GEN2X_POWER_BOOST_SET, data);
        }
        return iRet;
    }

    /**
     * Sends the query without an isReaderInit check and returns only the reply code. The six reply
     * fields are parsed only when there are exactly six.
     */
    public int getImpinjScanParam(int rssi, int tid_addr, int tid_word, int session_simplified, int mode, int tx_level) {
        TagResult res = getCMDForBean(CommandProt.GEN2X_IMPINJ_SCAN_PARAM_GET);
        String _result = res.data;
        if (res.code == 0 && !TextUtils.isEmpty(_result)) {
            String[] dataArray = _result.split(",");
            if (dataArray != null && dataArray.length == 6) {
                rssi = Integer.parseInt(dataArray[0]);
                tid_addr = Integer.parseInt(dataArray[1]);
                tid_word = Integer.parseInt(dataArray[2]);
                session_simplified = Integer.parseInt(dataArray[3]);
                mode = Integer.parseInt(dataArray[4]);
                tx_level = Integer.parseInt(dataArray[5]);
            }
        }
        return res.code;
    }

    /**
     * Expects three comma-separated fields; it logs the third. The returned value is the reply
     * code, or -1 when disconnected.
     */
    public int getImpinjScanIDParam(int appid_addr, int appid_word, String locale_info) {
        int result = -1;
        if (isReaderInit()) {
            TagResult res = getCMDForBean(CommandProt.GEN2X_IMPINJ_SCAN_ID_PARAM_GET);
            String _result = res.data;
            if (res.code == 0 && !TextUtils.isEmpty(_result)) {
                String[] dataArray = _result.split(",");
                if (dataArray != null && dataArray.length == 3) {
                    appid_addr = Integer.parseInt(dataArray[0]);
                    appid_word = Integer.parseInt(dataArray[1]);
                    Log.d(TAG, "getImpinjScanIDParam: AppID " + dataArray[2]);
                }
            }
            result = res.code;
        }
        return result;
    }

    /**
     * An empty locale string gives 255 without sending; the three numbers are packed as two hex
     * digits each, ahead of the locale text.
     */
    public int setImpinjScanIDParam(int appid_addr, int appid_word, int appid_ant, String locale_info) {
        int iRet = -1;
        if (isReaderInit()) {
            if (TextUtils.isEmpty(locale_info)) {
                return 255;
            }
            String value = SendToPacket.pack(new String[]{toHex2Len(appid_addr), toHex2Len(appid_word),
                    toHex2Len(appid_ant), locale_info});
            iRet = setCMDArgForIntResult(CommandProt.GEN2X_IMPINJ_SCAN_ID_PARAM_SET, value);
        }
        return iRet;
    }

    /**
     * Packs all seven values as two hex digits each; any Throwable during packing or sending gives
     * 255.
     */
    public int setImpinjScanParam(int rssi, int tid_addr, int tid_word, int session_simplified, int mode, int tx_level, int locale) {
        int iRet = -1;
        if (isReaderInit()) {
            try {
                String _data = SendToPacket.pack(new String[]{toHex2Len(rssi), toHex2Len(tid_addr), toHex2Len(tid_word),
                        toHex2Len(session_simplified), toHex2Len(mode), toHex2Len(tx_level), toHex2Len(locale)});
                iRet = setCMDArgForIntResult(CommandProt.GEN2X_IMPINJ_SCAN_PARAM_SET, _data);
            } catch (Throwable e) {
                e.printStackTrace();
                iRet = 255;
            }
            log("setImpinjScanParam:" + iRet);
        }
        return iRet;
    }

    /**
     * The profile's decimal text is converted by DataTransform.convertToHexFormat before it is
     * sent as the argument.
     */
    public int setExtProfile(int extProfile) {
        int iRet = -1;
        if (isReaderInit()) {
            String _data = DataTransform.convertToHexFormat(extProfile + "");
            iRet = setCMDArgForIntResult(CommandProt.GEN2X_PROFILE_SET, _data);
        }
        return iRet;
    }

    public int getExtProfile() {
        int iRet = -1;
        if (isReaderInit()) {
            iRet = getCMDForInt(CommandProt.GEN2X_PROFILE_GET);
            Log.d(TAG, "getExtProfile: " + iRet);
        }
        return iRet;
    }

    public int setSerialRFIDEnable(int code) {
        int iRet = -1;
        if (isReaderInit()) {
            iRet = setCMDForIntResult(CommandProt.RFID_ENABLE, code + "");
        }
        log("setSerialRFIDEnable:  ret:" + iRet);
        return iRet;
    }

    /**
     * Requires StartFre > 0, FreNum from 1 to 60 and FreSpace > 0, or returns -2. Apart from the
     * single-channel case (FreSpace 1, FreNum 1), FreSpace must be a multiple of 125 and is sent
     * divided by 125. Example: 250 is sent as 2, while 300 returns 255. StartFre is sent as eight
     * hex digits.
     */
    public int setCustomRegion(int flags_value, int band, int FreSpace, int FreNum, int StartFre) {
        int iRet = -1;
        if (isReaderInit()) {
            Log.i(TAG, "setCustomRegion flags:" + flags_value + "  band:" + band + " FreSpace:" + FreSpace
                    + "  FreNum:" + FreNum + "  StartFre:" + StartFre);
            try {
                if (StartFre > 0 && FreNum > 0 && FreSpace > 0 && FreNum <= 60) {
                    if (FreSpace == 1 && FreNum == 1) {

                    } else {
                        if (FreSpace % 125 != 0) {
                            Log.i(TAG, "setCustomRegion The parameter needs to be an integer multiple of 125");
                            return 255;
                        } else {
                            FreSpace = FreSpace / 125;
                        }
                    }
                } else {
                    Log.i(TAG, "setCustomRegion:  parameters is invalid");
                    return -2;
                }
                String _data = SendToPacket.pack(new String[]{toHex2Len(flags_value), toHex2Len(band), toHex2Len(FreSpace),
                        toHex2Len(FreNum), toHex8Len(StartFre)});
                iRet = setCMDArgForIntResult(CommandProt.SET_CUSTOM_REGION, _data);
                log("setCustomRegion:     " + band + "  " + StartFre + "   " + FreSpace + "   " + FreNum + "    iRet:" + iRet);
            } catch (Throwable e) {
                e.printStackTrace();
                iRet = 255;
            }
        }
        return iRet;
    }

    /**
     * Expects three hex fields for spacing, count and start frequency, and undoes the division by
     * 125 unless it is the single-channel case. Example: "2,4,E0A3D" gives spacing 250, 4 channels
     * and start 920125. It returns null for any other reply or when disconnected.
     */
    public CustomRegionBean getCustomRegion() {
        if (isReaderInit()) {
            CustomRegionBean par = null;
            try {
                TagResult r = getCMDForBean(CommandProt.GET_CUSTOM_REGION);

                String _data = r.data;
                if (!TextUtils.isEmpty(_data)) {
                    String[] resSplit = _data.split(",");
                    if (resSplit != null && resSplit.length == 3) {
                        par = new CustomRegionBean();
                        par.FreSpace = new int[]{Integer.parseInt(resSplit[0], 16)};
                        par.FreNum = new int[]{Integer.parseInt(resSplit[1], 16)};
                        par.StartFre = new int[]{Integer.parseInt(resSplit[2], 16)};
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                if (par == null) {
                    log("getCustomRegion fail:" + (-1));
                    return null;
                }
                Log.i(TAG, "getCustomRegion parameters:" + par.FreSpace[0] + " " + par.FreNum[0] + " " + par.StartFre[0]);
                if (par.FreNum[0] == 1 && par.FreSpace[0] == 1) {
                } else {
                    par.FreSpace[0] = 125 * par.FreSpace[0];
                }
                return par;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Looks up the band's frequency limits. A band with no entry, or with a negative upper index,
     * returns 255 without sending. Otherwise flags 0, the band and the upper and lower indexes are
     * sent.
     */
    public int SetWorkRegion(int region) {
        FBInfo fb;
        int iRet = -1;
        if (isReaderInit()) {
            int mMaxfre = 0, mMinfre = 0;
            fb = FBCalculationUtils.getfb(region);
            if (fb != null) {
                mMaxfre = fb.maxfre;
                if (mMaxfre >= 0) {
                    mMinfre = fb.minfre;
                    iRet = SetWorkRegion((byte) 0, (byte) region, (byte) mMaxfre, (byte) mMinfre);
                } else {
                    iRet = 255;
                }
            } else {
                iRet = 255;
            }
        }
        return iRet;
    }

    /**
     * The country must be a key of the frequency-band table, or the result stays 255. Its region
     * record supplies the band, which also needs an upper frequency above 0. Only on success are
     * the power limit, country, band and maximum power saved, and getWorkRegion later uses those
     * stored values.
     */
    public int SetWorkRegion(String country) {
        log("SetWorkRegion():   CNTY == " + country);
        int iRet = -1;
        if (isReaderInit()) {
            iRet = 255;
            if (!TextUtils.isEmpty(country) && FBCalculationUtils.GetFrequencyBand().containsKey(country)) {
                String json = FBCalculationUtils.GetRegionInformation(country);
                log("SetWorkRegion(String):       KEY_CNTY : " + country);
                log("SetWorkRegion(String):       json : " + json);
                RegionInfo regionInfo = FBCalculationUtils.readLine(json);
                if (regionInfo != null) {
                    int band = regionInfo.region_enum;
                    FBInfo fbinfo = FBCalculationUtils.getfb(band);
                    if (fbinfo != null && FBCalculationUtils.formatDouble2(fbinfo.maxFreq) > 0.0) {
                        iRet = SetWorkRegion((byte) 0, (byte) band, (byte) fbinfo.maxfre, (byte) fbinfo.minfre);
                        if (iRet == 0) {
                            mPowerLimit = regionInfo.max_power_dbm;
                            if (mContext != null) {
                                SharedPreferencesUtils.putString(mContext, SPKey.KEY_CNTY, country);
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
        }
        log("SetWorkRegion(String):   iRet == " + iRet);
        return iRet;
    }

    /**
     * Sends all four values as two hex digits each in one SET_WORK_REGION command; an exception
     * while packing leaves -1.
     */
    public int SetWorkRegion(byte mFlags, byte mBand, byte mFreq, byte mFreq2) {
        int iRet = -1;
        if (isReaderInit()) {
            log("SetWorkRegion():   flag == " + mFlags + "   band == " + mBand + "   MaxFre == " + mFreq + "  MinFre == " + mFreq2);
            try {
                String _data = SendToPacket.pack(new String[]{toHex2Len(mFlags), toHex2Len(mBand), toHex2Len(mFreq), toHex2Len(mFreq2)});
                iRet = setCMDArgForIntResult(CommandProt.SET_WORK_REGION, _data);
                log("SetWorkRegion():   iRet : " + iRet);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return iRet;
    }

    /**
     * Parses "bandN,MaxFreN,MinFreN" and adds the band's frequencies when a table entry exists.
     * The country name is filled from preferences only when the stored band equals the reported
     * one; otherwise it is "" with a null code. The maximum power comes from preferences (-1 if
     * missing). A parse error is caught and the partly filled object returned; an empty reply
     * gives null.
     */
    public WorkRegion getWorkRegion() {
        WorkRegion mWorkRegion = null;
        if (isReaderInit()) {
            try {
                TagResult r = getCMDForBean(CommandProt.GET_WORK_REGION);
                String resSplit = r.data;
                log("GetWorkRegion():   resSplit == " + resSplit);
                if (!TextUtils.isEmpty(resSplit)) {
                    String[] para = resSplit.split(",");
                    mWorkRegion = new WorkRegion();
                    int mBand = 0, mMaxfre, mMinfre;
                    FBInfo fbinfo;
                    if (para != null && para.length == 3) {
                        mBand = Integer.parseInt(para[0].replace("band", ""));
                        mWorkRegion.setBand(mBand);
                        mMaxfre = Integer.parseInt(para[1].replace("MaxFre", ""));
                        mWorkRegion.setMaxfre(mMaxfre);
                        mMinfre = Integer.parseInt(para[2].replace("MinFre", ""));
                        mWorkRegion.setMinfre(mMinfre);
                        fbinfo = FBCalculationUtils.getfb(mBand);
                        if (fbinfo != null) {
                            mWorkRegion.setMinFreq(fbinfo.minFreq);
                            double maxFreq = FBCalculationUtils.formatDouble2(fbinfo.maxFreq);
                            mWorkRegion.setMaxFreq(maxFreq);
                        }
                    }
                } else {
                    mWorkRegion = null;
                }
                if (mContext != null && mWorkRegion != null) {
                    String regionSP = SharedPreferencesUtils.getString(mContext, SPKey.KEY_CNTY, "");
                    int mBandSP = SharedPreferencesUtils.getInt(mContext, SPKey.KEY_BAND, 0);
                    int mPowerLimitSP = SharedPreferencesUtils.getInt(mContext, SPKey.KEY_MAX_POWER, -1);

                    if (mBandSP == mWorkRegion.getBand()) {
                        mWorkRegion.setRegion(regionSP);
                        mWorkRegion.setCountryCode(CountryCode.fromCode(regionSP));
                    } else {
                        mWorkRegion.setRegion("");
                        mWorkRegion.setCountryCode(null);
                    }
                    mWorkRegion.setMaxPower(mPowerLimitSP);
                } else {
                    log("getWorkRegion()    mContext == null  ");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mWorkRegion;
    }

    /**
     * Returns the number after "OK" from GET_CHECK_ANT, or -1 when disconnected.
     */
    public int getCheckAnt(byte[] check_ant) {
        if (isReaderInit()) {
            int iRet = getCMDForInt(CommandProt.GET_CHECK_ANT);
            return iRet;
        }
        return -1;
    }

    public int setCheckAnt(int check_ant) {
        int iRet = -1;
        if (isReaderInit()) {
            iRet = setCMDForIntResult(CommandProt.SET_CHECK_ANT, check_ant + "");
        }
        log("setCheckAnt:  iRet:" + iRet);
        return iRet;
    }

    public int measureReturnLoss(byte[] freq) {
        if (isReaderInit()) {
            byte mFreq = 0;
            log("measureReturnLoss()   iRet:  -1   " + mFreq);
        }
        return -1;
    }

    /**
     * Gate called by nearly every public method. It refreshes isConnected from TransManager on
     * each call, and fills the context even when the reader is disconnected.
     */
    public boolean isReaderInit() {
        boolean isInit = isConnected = TransManager.getInstance().isConnect();
        if (!isInit) {
            log("isReaderInit() isConnected == false");
        }
        initContext();
        return isInit;
    }

    /**
     * Reports the local offline flag; the inventory entry points check it before touching the
     * reader.
     */
    private boolean isOfflineTrans() {
        if (mOfflineMode) {
            log("isOfflineTrans()");
        }
        return mOfflineMode;
    }

    /**
     * The order matters. Pending replies and seen-tag maps are cleared even if the connection
     * check then fails. Any pending end-of-inventory message is removed so that an earlier stop's
     * delayed StopReadCallBack cannot end this new session. inventorying becomes true only after
     * INVENTORY is acknowledged.
     */
    public int startInventory() {
        if (isOfflineTrans()) {
            return errorOffline;
        }
        // Clears every pending command reply in CacheData, not only inventory ones, so a command
        // waiting on another thread at this moment times out.
        CacheData.clearMap();
        clearData();
        log("startInventory() ");
        if (!isReaderInit()) {
            return -1;
        }
        mRssiLimit = SharedPreferencesUtils.getInt(mContext, SPKey.GRIP_RSSI, 0);
        if (mHandler != null) {
            mHandler.removeMessages(MSG_DELAY_CLEAR_INV_FILED);
        }
        ProtocolConfig.getInstance().clearInventoryChangeConfig();
        int iRet = setCMDForIntResult(CommandProt.INVENTORY, "");
        if (iRet == 0) {
            inventorying = true;
        }
        log("startInventory()  ret : " + iRet);
        return iRet;
    }

    /**
     * Like startInventory, but on success in BATTERY_LIFE mode on a module that is not short, it
     * hands the seen-EPC map to ProtocolConfig with true and starts the 5-second loop.
     */
    public int startRead() {
        if (isOfflineTrans()) {
            return errorOffline;
        }
        CacheData.clearMap();

        clearData();
        int iRet = -1;
        if (isReaderInit()) {
            mRssiLimit = SharedPreferencesUtils.getInt(mContext, SPKey.GRIP_RSSI, 0);
            iRet = setCMDForIntResult(CommandProt.INVENTORY, "");
            if (iRet == 0) {
                inventorying = true;
                if (getCurrentInvMode() == InventorySceneMode.BATTERY_LIFE && DevType.isShortModule(ProtReader.mReaderType) == false) {
                    ProtocolConfig.getInstance().setInventoryIngChangeConfig(map, true);
                    mHandler.removeMessages(MSG_5000ms);
                    mHandler.sendEmptyMessageDelayed(MSG_5000ms, MSG_5000ms);
                }
            }
        }
        log("StartRead() ret : " + iRet);
        return iRet;
    }

    // 停止盘点
    public int stopInventory() {
        if (isOfflineTrans()) {
            return errorOffline;
        }
        int iRet = -1;
        if (isReaderInit()) {
            iRet = setCMDForIntResult(CommandProt.STOP_INVENTORY, "");
            if (iRet != 0) {
                iRet = setCMDForIntResult(CommandProt.STOP_INVENTORY, "");
            }
            if (iRet == 0) {
                inventorying = false;
                mHandler.sendEmptyMessageDelayed(MSG_DELAY_CLEAR_INV_FILED, 100);
            }
            log("stopInventory()  ret : " + iRet);
        }
        return iRet;
    }

    /**
     * Ends a session: it cancels any pending end message, clears the battery-life map (not the
     * duplicate map) and tells the tag callback that the inventory ended. A Throwable from the
     * callback is swallowed.
     */
    public void StopReadCallBack() {
        mHandler.removeMessages(MSG_DELAY_CLEAR_INV_FILED);
        inventorying = false;
        log(" StopReadCallBack() ");
        map.clear();
        try {
            if (mIRfidCallback != null) {
                mIRfidCallback.onInventoryTagEnd();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public int getTagQueting() {
        return 0;
    }

    public int setTagQueting(int MaxQvalue, int MinQvalue) {
        return 0;
    }

    public int inventoryOnce(int invTime, int QValue, int SessionValue, int TargetValue, int ModelValue,
                             int scanTime) {
        if (isOfflineTrans()) {
            return errorOffline;
        }
        if (isReaderInit()) {
            log("InventoryOnce():-1");
        }
        return -1;
    }

    public int inventoryOnceMix(int SA, int Length, int Memory, int EPC, int ScanLen, byte[] bytesMask, int inventoryTimes, String dataMaskStr) {
        if (isOfflineTrans()) {
            return errorOffline;
        }
        if (isReaderInit()) {
            try {
                ConvertUtils.hexStringToBytes(dataMaskStr);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            log("InventoryOnce():-1");
        }
        return -1;
    }

    /**
     * Loads the RSSI floor and clears the seen-tag maps before checking the connection. It leaves
     * inventorying unchanged, since it starts no continuous inventory.
     */
    public int inventorySingle() {
        if (isOfflineTrans()) {
            return errorOffline;
        }
        mRssiLimit = SharedPreferencesUtils.getInt(mContext, SPKey.GRIP_RSSI, 0);
        clearData();
        int iRet = -1;
        if (isReaderInit()) {
            try {
                iRet = setCMDForIntResult(CommandProt.INVENTORY_SINGLE, "");
            } catch (Throwable e) {
                e.printStackTrace();
            }
            log("inventorySingle():" + iRet);
            return iRet;
        }
        return -1;
    }

    // 开始盲读
    public int startInventoryLed(int ledMode, List<String> matchData) {
        log("startInventoryLed()");
        if (isOfflineTrans()) {
            return errorOffline;
        }
        int iRet = -1;
        clearData();
        if (isReaderInit()) {
            iRet = startInvLed(ledMode, matchData, 0);
        }
        return iRet;
    }

    public int startInventoryLedMix(int ledMode, List<String> matchData) {
        if (isOfflineTrans()) {
            return errorOffline;
        }
        int iRet = -1;
        clearData();
        if (isReaderInit()) {
            iRet = startInvLed(ledMode, matchData, 1);
        }
        return iRet;
    }

    /**
     * With no match data it sends one packet with flag 1, count 0 and an empty entry. With N
     * entries it sends N packets carrying count N, and only the last has flag 1. Example: 3
     * entries send flags 0, 0, 1. The result is that of the last packet, and a failure on an
     * earlier one does not stop the loop.
     */
    private int startInvLed(int ledMode, List<String> matchData, int isMix) {
        int iRet = -1;
        if (isReaderInit()) {
            if (matchData == null || matchData.size() <= 0) {
                String cmd = SendToPacket.pack(new String[]{toHex2Len(1), toHex2Len(isMix), toHex2Len(0), toHex2Len(ledMode), ""});
                iRet = setCMDArgForIntResult(CommandProt.START_INTENTORY_LED, cmd);
                log("startInventoryLed:  iRet:" + iRet);
            } else {
                for (int i = 0; i < matchData.size(); i++) {
                    int flag = i == (matchData.size() - 1) ? 0x1 : 0x0;
                    String cmd = SendToPacket.pack(new String[]{toHex2Len(flag), toHex2Len(isMix), toHex2Len(matchData.size()),
                            toHex2Len(ledMode), matchData.get(i)});
                    iRet = setCMDArgForIntResult(CommandProt.START_INTENTORY_LED, cmd);
                    log("startInventoryLed:  iRet:" + iRet);
                }
            }
        }
        return iRet;
    }

    // 停止盲读
    public int stopInventoryLed() {
        if (isOfflineTrans()) {
            return errorOffline;
        }
        int iRet = -1;
        if (isReaderInit()) {
            iRet = setCMDForIntResult(CommandProt.STOP_INTENTORY_LED, "");
            if (iRet != 0) {
                iRet = setCMDForIntResult(CommandProt.STOP_INTENTORY_LED, "");
            }
        }
        if (iRet == 0) {
            mHandler.sendEmptyMessageDelayed(MSG_DELAY_CLEAR_INV_FILED, 100);
        }
        log("stopInventoryLed:  ret : " + iRet);
        return iRet;
    }

    /**
     * 扫描某个TID的标签，并点亮LED
     */
    public int lightUpLedTag(String TID, String passwordStr, int ledMode) {
        if (isReaderInit()) {

            String cmd = SendToPacket.pack(new String[]{TID, passwordStr, toHex2Len(ledMode)});
            int iRet = setCMDArgForIntResult(CommandProt.LIGHT_UP_LED_TAG, cmd);
            log("lightUpLedTag:  iRet:" + iRet);
            return iRet;
        }
        return -1;
    }

    /**
     * Only changes the local offline flag; no command is sent.
     */
    public int setOfflineMode(boolean isOfflineMode) {
        mOfflineMode = isOfflineMode;
        return 0;
    }

    /**
     * An empty password gives 255. The length field is the EPC's byte count divided by 2, that is,
     * its length in words. Example: a 24-digit EPC is 12 bytes, so 6 is sent. An EPC that does not
     * convert counts as 0, and a Throwable leaves 255.
     */
    public int killTag(String selectEpcStr, String passwordStr) {
        if (isReaderInit()) {
            if (TextUtils.isEmpty(passwordStr)) {
                log("killTag:  255    isEmpty");
                return 255;
            }
            int iRet = 255;
            try {
                byte[] datalenBuff = ConvertUtils.hexStringToBytes(selectEpcStr);
                ConvertUtils.hexStringToBytes(passwordStr);

                int lenData = datalenBuff != null ? datalenBuff.length / 2 : 0;

                String cmd = SendToPacket.pack(new String[]{toHex2Len(lenData), selectEpcStr, passwordStr});

                iRet = setCMDArgForIntResult(CommandProt.KILL_TAG, cmd);
                log("killTag:" + iRet);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return iRet;
        }
        return -1;
    }

    /**
     * The TID must be non-empty hex whose length is a multiple of 4, or 255 is returned. Its word
     * count is the length divided by 4; example: 24 digits send 6.
     */
    public int killTagByTid(String selectEpcStr, String passwordStr) {
        if (isReaderInit()) {
            int iRet = 255;
            if (TextUtils.isEmpty(selectEpcStr)) {
                log("killTagByTid:  255    isEmpty");
                return 255;
            }
            int lenData = selectEpcStr.length();
            if (lenData % 4 != 0) {
                log("killTagByTid:  255    lenData == " + lenData);
                return 255;
            }
            int wordLenToRead = lenData / 4;
            try {
                ConvertUtils.hexStringToBytes(selectEpcStr);
                ConvertUtils.hexStringToBytes(passwordStr);
                String cmd = SendToPacket.pack(new String[]{toHex2Len(wordLenToRead), selectEpcStr, passwordStr});
                iRet = setCMDArgForIntResult(CommandProt.KILL_TAG_BY_TID, cmd);
                log("killTagByTid():" + iRet);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return iRet;
        }
        return -1;
    }

    /**
     * The beep range setter and getter exchange a plain number: the setter sends decimal text, and
     * the getter reads the number after "OK".
     */
    public int setBeepRange(int range) {
        CommandProt cmdType = CommandProt.SET_BEEP_VOLUME_RANGE;

        int iRet = -1;
        if (isReaderInit()) {
            iRet = setCMDForIntResult(cmdType, String.valueOf(range));
        }
        log("setBeepRange:  ret:" + iRet);
        return iRet;
    }

    public int getBeepRange() {

        int iRet = -1;
        if (isReaderInit()) {
            iRet = getCMDForInt(CommandProt.GET_BEEP_VOLUME_RANGE);
        }
        log("getBeepRange:  ret:" + iRet);
        return iRet;
    }

    /**
     * Needs a password, data whose length is a multiple of 4 (whole 16-bit words) and a word
     * address up to 255, or returns 255. Example: "12345678" is 2 words. An EPC longer than 60 hex
     * digits cannot be sent whole, so its first 60 digits become a mask for maskWriteTag, starting
     * at word 8 of bank 1.
     */
    public int writeTag(String epcStr, String password, int bank, int wordAdd, String wirteDataStr) {
        if (isReaderInit()) {
            int iRet = -1;
            if (TextUtils.isEmpty(password) || TextUtils.isEmpty(wirteDataStr)) {
                log("writeTag:  255    isEmpty");
                return 255;
            }
            if (wordAdd > 0xff) {
                return 255;
            }

            int lenData = wirteDataStr.length();
            try {
                if (lenData % 4 != 0) {
                    iRet = 255;
                    log("writeTag:  255    lenData == " + lenData);
                    return 255;
                }
                if (!TextUtils.isEmpty(epcStr) && epcStr.length() > 60) {
                    String epcSelect = epcStr.substring(0, 60);
                    iRet = maskWriteTag((byte) (lenData / 4 & 0xff), wirteDataStr, bank, wordAdd, password, 0x1, 0x8, 0xF * 4, epcSelect);
                } else {
                    String cmd = SendToPacket.pack(new String[]{wirteDataStr, epcStr, toHex2Len(bank), toHex2Len(wordAdd), password});
                    iRet = setCMDArgForIntResult(CommandProt.WRITE, cmd);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                log("writeTag:" + iRet + "   Throwable:" + e.getMessage());
            }
            return iRet;
        }
        return -1;
    }

    /**
     * 修改标签EPC
     */
    public int writeEpc(String epcStr, String passwordStr) {
        if (isReaderInit()) {
            int iRet = 255;
            if (TextUtils.isEmpty(epcStr)) {
                log("writeEpc:  " + iRet + "    isEmpty");
                return iRet;
            }
            int lenData = epcStr.length();
            if (lenData % 4 != 0) {
                log("writeEpc:  " + iRet + "    lenData == " + lenData);
                return iRet;
            }

            try {
                String cmd = SendToPacket.pack(new String[]{epcStr, passwordStr});
                iRet = setCMDArgForIntResult(CommandProt.WRITE_EPC_STRING, cmd);
                log("writeEpc:" + iRet);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return iRet;
        }
        return -1;
    }

    /**
     * Same command as writeEpc but without the length and empty checks.
     */
    public int writeEpcString(String epcStr, String passwordStr) {
        if (isReaderInit()) {
            String cmd = SendToPacket.pack(new String[]{epcStr, passwordStr});
            int iRet = setCMDArgForIntResult(CommandProt.WRITE_EPC_STRING, cmd);
            log("writeEpcString:" + iRet);
            return iRet;
        }
        return -1;
    }

    /**
     * 锁住、解锁标签
     */
    public int lockTag(String selectEpcStr, String password, int bank, int option_value) {
        if (isReaderInit()) {
            int iRet = 255;
            try {
                byte[] datalenBuff = ConvertUtils.hexStringToBytes(selectEpcStr);
                ConvertUtils.hexStringToBytes(password);
                String lockPassword = SendToPacket.pack(new String[]{
                        toHex2Len(datalenBuff != null ? (int) (byte) (datalenBuff.length / 2) : 0), selectEpcStr,
                        toHex2Len(bank), toHex2Len(option_value), password});
                iRet = setCMDArgForIntResult(CommandProt.LOCK_TAG, lockPassword);
            } catch (Throwable e) {
                e.printStackTrace();
                iRet = 255;
            }
            log("lockTag:" + iRet);
            return iRet;
        }
        return -1;
    }

    /**
     * Same TID rules as killTagByTid: non-empty, length a multiple of 4, with the length divided
     * by 4 sent as the word count.
     */
    public int lockbyTID(String TIDStr, int Bank, int option_value, String password) {
        if (isReaderInit()) {
            int iRet = 255;
            if (TextUtils.isEmpty(TIDStr)) {
                log("lockbyTID:  " + iRet + "    isEmpty");
                return iRet;
            }
            int lenData = TIDStr.length();
            if (lenData % 4 != 0) {
                log("lockbyTID:  " + iRet + "    lenData == " + lenData);
                return iRet;
            }
            int wordLenToLock = lenData / 4;
            try {
                String lockPassword = SendToPacket.pack(new String[]{toHex2Len(wordLenToLock), TIDStr, toHex2Len(Bank),
                        toHex2Len(option_value), password});

                iRet = setCMDArgForIntResult(CommandProt.LOCK_TAG_BY_TID, lockPassword);
                log("lockbyTID():" + iRet);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return iRet;
        }
        return -1;
    }

    /**
     * Sends the offline acknowledgement without waiting for a reply, trying up to three writes.
     * The result is that of the last write.
     */
    public int answerOfflineDataTrans() {
        int iRet = -1;
        if (isReaderInit()) {
            String atCmd = CMDPkg.GetCMDFlag(CommandProt.OFFLINE_ANSWER_TRANS.getCmd(), EnumType.ToFlag.TO_FLAG_NONE);
            iRet = writeBle(atCmd);
            if (iRet != 0) {
                iRet = writeBle(atCmd);
                if (iRet != 0)
                    iRet = writeBle(atCmd);
            }
        }
        log("answerOfflineDataTrans()  ret:" + iRet);
        return iRet;
    }

    /**
     * The offline settings getters and setters below exchange plain numbers: setters send decimal
     * text, and getters read the number after "OK".
     */
    public int getOfflineTransferDelay() {
        int ret = -1;
        if (isReaderInit()) {
            ret = getCMDForInt(CommandProt.OFFLINE_TRANSFER_DELAY_GET);
        }
        log("getOfflineTransferDelay:  ret:" + ret);
        return ret;
    }

    public int setOfflineTransferDelay(int _data) {
        int ret = -1;
        if (isReaderInit()) {
            String data = _data + "";
            ret = setCMDForIntResult(CommandProt.OFFLINE_TRANSFER_DELAY, data);
        }
        log("setOfflineTransferDelay:  ret:" + ret);
        return ret;
    }

    public int getOfflineTransferClearData() {
        int ret = -1;
        if (isReaderInit()) {
            ret = getCMDForInt(CommandProt.OFFLINE_TRANSFER_CLEAR_DATA_GET);
        }
        log("getOfflineTransferClearData:  ret:" + ret);
        return ret;
    }

    public int setOfflineTransferClearData(int _data) {
        int ret = -1;
        if (isReaderInit()) {
            String data = _data + "";
            ret = setCMDForIntResult(CommandProt.OFFLINE_TRANSFER_CLEAR_DATA, data);
        }
        log("setOfflineTransferClearData:  ret:" + ret);
        return ret;
    }

    public int offlineStartTransferScan() {
        int ret = -1;
        if (isReaderInit()) {
            String data = 2 + "";
            ret = setCMDForIntResult(CommandProt.OFFLINE_START_TRANSFER_SCAN, data);
        }
        log("offlineStartTransferScan:  ret:" + ret);
        return ret;
    }

    public int offlineStartTransferRFID() {
        int ret = -1;
        if (isReaderInit()) {
            ret = setCMDForIntResult(CommandProt.OFFLINE_START_TRANSFER_RFID, "1");
        }
        log("offlineStartTransferRFID:  ret:" + ret);
        return ret;
    }

    public int offlineManaulClearScanData() {
        int ret = -1;
        if (isReaderInit()) {
            ret = setCMDForIntResult(CommandProt.OFFLINE_HAND_CLEAR_SCAN_DATA, "1");
        }
        log("offlineManaulClearScanData:  ret:" + ret);
        return ret;
    }

    /**
     * Uses the same clear command as offlineManaulClearScanData, with argument "2" in place of
     * "1".
     */
    public int offlineManaulClearRFIDData() {
        int ret = -1;
        if (isReaderInit()) {
            ret = setCMDForIntResult(CommandProt.OFFLINE_HAND_CLEAR_SCAN_DATA, "2");
        }
        log("offlineManaulClearRFIDData:  ret:" + ret);
        return ret;
    }

    public int getOfflineModeOpen() {
        int ret = -1;
        if (isReaderInit()) {
            ret = getCMDForInt(CommandProt.OFFLINE_MODE_OPEN_GET);
        }
        log("getOfflineModeOpen:  ret:" + ret);
        return ret;
    }

    public int setOfflineModeOpen(int open) {
        int ret = -1;
        if (isReaderInit()) {
            ret = setCMDForIntResult(CommandProt.OFFLINE_MODE_OPEN, "" + open);
        }
        log("setOfflineModeOpen:  ret:" + ret);
        return ret;
    }

    /**
     * Expects exactly two comma-separated numbers, converted by StringTool.stringToDouble2; any
     * other reply, an empty reply or no connection gives null.
     */
    public double[] getOfflineQueryMem() {
        if (isReaderInit()) {
            log("offlineQueryMem");
            try {
                String data = getCMDForBean(CommandProt.OFFLINE_QUERY_MEM).data;
                log("offlineQueryMem   resSplit : " + data);
                if (!TextUtils.isEmpty(data)) {
                    String[] values = data.split(",");
                    if (values != null && values.length == 2) {
                        return new double[]{com.obrovik.usdk.util.StringTool.stringToDouble2(values[0]),
                                com.obrovik.usdk.util.StringTool.stringToDouble2(values[1])};
                    }
                    return null;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Expects exactly two integers. A non-numeric field is caught, and the array is returned as
     * filled so far; other shapes give null.
     */
    public int[] getOfflineQueryNum() {
        int[] nums = null;
        if (isReaderInit()) {
            log("offlineQueryNum");
            try {
                String data = getCMDForBean(CommandProt.OFFLINE_QUERY_NUM).data;
                log("offlineQueryNum   resSplit : " + data);
                if (!TextUtils.isEmpty(data)) {
                    String[] values = data.split(",");
                    if (values != null && values.length == 2) {
                        nums = new int[2];
                        nums[0] = Integer.parseInt(values[0]);
                        nums[1] = Integer.parseInt(values[1]);
                    }
                    return nums;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return nums;
    }

    /**
     * Clears the seen-tag maps first, then returns the reply code of SCAN_RFID, or -1 when
     * disconnected.
     */
    public int scanRfid() {
        if (isOfflineTrans()) {
            return errorOffline;
        }
        int ret = -1;
        clearData();
        if (isReaderInit()) {
            log("ScanRfid() ");
            mRssiLimit = SharedPreferencesUtils.getInt(mContext, SPKey.GRIP_RSSI, 0);
            TagResult r = getCMDForBean(CommandProt.SCAN_RFID);
            ret = r.code;
        }
        return ret;
    }

    /**
     * Writes configuration item 0x0b with serial 1 and the fixed four bytes 01 00 20 00; any
     * Throwable gives 255.
     */
    public int clearCfgMask() {
        int ret = -1;
        if (isReaderInit()) {
            try {
                int mEbMb = 1;
                int mStart = 0x0b;
                byte[] mValue = new byte[]{0x01, 0x00, 0x20, 0x00};
                String data = ByteUtil.bytes2HexString(mValue);
                String bytesStr = SendToPacket.pack(new String[]{toHex2Len(mEbMb), toHex2Len(mStart), data, toHex2Len(4)});
                ret = setCMDArgForIntResult(CommandProt.SET_CFG_PARAMETER, bytesStr);
            } catch (Throwable e) {
                e.printStackTrace();
                log("clearCfgMask()   Throwable: " + e.getMessage());
                ret = 255;
            }
        }
        return ret;
    }

    /**
     * lenByte must be positive and even, or 255. The start is wordAddr * 4, split big-endian into
     * two bytes, and the mask length is lenByte * 4 bits, of which (bits + 7) / 8 bytes of mask
     * are copied. Example: wordAddr 2 and lenByte 8 give start 00 08, 32 bits and 4 mask bytes,
     * declared length 8. A mask shorter than that throws and returns 255.
     */
    public int setCfgMask(int bank, int wordAddr, int lenByte, String mask) {
        int ret = -1;
        if (isReaderInit()) {
            try {
                if (lenByte <= 0 || lenByte % 2 != 0) {
                    return 255;
                }
                int mEbMb = bank;
                int mStart = wordAddr * 4;
                int mMl = lenByte * 4;
                byte[] mm = ByteUtil.hexStringToBytes(mask);
                byte[] mValue = new byte[4 + mm.length];
                mValue[0] = (byte) mEbMb;
                mValue[1] = (byte) (mStart >> 8);
                mValue[2] = (byte) (mStart & 0xff);
                mValue[3] = (byte) mMl;
                byte bl = (byte) ((mMl + 7) / 8);//byte类型
                System.arraycopy(mm, 0, mValue, 4, bl);
                String bytesStr = SendToPacket.pack(new String[]{toHex2Len(1), toHex2Len(11),
                        ByteUtil.bytes2HexString(mValue), toHex2Len(4 + bl)});
                ret = setCMDArgForIntResult(CommandProt.SET_CFG_PARAMETER, bytesStr);
                log("setCfgMask: "
                        + mValue[0] + "," + mValue[1] + "," + mValue[2] + "," + mValue[3]
                        + "," + Arrays.toString(mm) + "  iRet == " + ret);
            } catch (Throwable e) {
                e.printStackTrace();
                log("setCfgMask()   Throwable: " + e.getMessage());
                ret = 255;
            }
        }
        return ret;
    }

    /**
     * lenByte must be positive and even, or 255; the address and length are multiplied by 4 before
     * they are packed ahead of the mask.
     */
    public int addMask(int bank, int wordAddr, int lenByte, String mask) {
        if (isReaderInit()) {
            try {
                if (lenByte > 0 && lenByte % 2 == 0) {
                    String cmd = SendToPacket.pack(new String[]{toHex2Len(bank), toHex2Len(wordAddr * 4),
                            toHex2Len(lenByte * 4), mask});
                    return setCMDArgForIntResult(CommandProt.ADD_MASK, cmd);
                }
                return 255;
            } catch (Throwable e) {
                e.printStackTrace();
                return -1;
            }
        }
        return -1;
    }

    /**
     * Sends CLEAR_MASK without arguments, or returns -1 when disconnected.
     */
    public int clearMask() {
        return isReaderInit() ? setCMDForIntResult(CommandProt.CLEAR_MASK, "") : -1;
    }

    /**
     * Reads configuration item 8. The first byte of the second parsed segment is returned as a
     * signed byte. Example: segment "05" gives 5. Any failure gives -1.
     */
    public int getFocus() {
        if (isReaderInit()) {
            int mStart = 0x08;
            String bytesStr = SendToPacket.pack(new String[]{toHex2Len(mStart)});
            TagResult result = setCMDArgForBeanResult(CommandProt.GET_CFG_PARAMETER, bytesStr);
            String _result = result.data;
            if (!TextUtils.isEmpty(_result) && result.code == 0) {
                try {
                    List<String> list = DecryUtils.parseHexString(_result);
                    byte[] f = null;
                    for (int i = 0; i < list.size(); i++) {
                        String segment = list.get(i);
                        LogUtils.v(TAG, "segment : " + segment);
                        try {
                            String data = new String(ByteUtils.hexStr2Bytes(segment));
                            LogUtils.v(TAG, "segment : " + segment + "    vvl : " + data);
                            if (i == 0) {
                                Integer.parseInt(segment);
                            } else if (i == 1) {
                                f = ByteUtils.hexStr2Bytes(segment);
                            }
                            if (f != null && f.length > 0) {
                                byte r = f[0];
                                log("getFocus:  f : " + r);
                                return r;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "解析错误: " + e.getMessage());
                }
            }
            log("getFocus:   -1");
        }
        return -1;
    }

    /**
     * Writes configuration item 8 as a single byte with serial 0 and declared length 1; only the
     * low byte of the value is kept.
     */
    public int setFocus(int value) {
        int ret = -1;
        if (isReaderInit()) {
            int mEbMb = 0;
            int mMl = 0x08;
            int mTail = 0x01;
            String bytesStr = SendToPacket.pack(new String[]{toHex2Len(mEbMb), toHex2Len(mMl),
                    ByteUtil.bytes2HexString(new byte[]{(byte) value}), toHex2Len(mTail)});
            ret = setCMDArgForIntResult(CommandProt.SET_CFG_PARAMETER, bytesStr);
        }
        return ret;
    }

    /**
     * The power-off and factory-reset commands send "1" as their argument and return the
     * set-command code.
     */
    public int modePowerOff() {
        int r = -1;
        if (isReaderInit()) {
            r = setCMDForIntResult(CommandProt.CONTROL_POWER_OFF, "1");
        }
        log("getVersionRFID:  ret:" + r);
        return r;
    }

    public int modeResetFactory() {
        int r = -1;
        if (isReaderInit()) {
            r = setCMDForIntResult(CommandProt.RESET_FACTORY, "1");
        }
        log("getVersionRFID:  ret:" + r);
        return r;
    }

    /**
     * Writes the default of each inventory field to preferences first, then pushes them with
     * setSharePreParameter, so the device and the stored copy change together. When disconnected,
     * the preferences are left untouched.
     */
    public int resetConfigToDefaults() {
        int ret = -1;
        if (isReaderInit()) {
            SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_IvtType, DefParameterProt.IvtType_Def);
            SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_Memory, DefParameterProt.Memory_Def);
            SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_WordPtr, DefParameterProt.WordPtr_Def);
            SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_Length, DefParameterProt.Length_Def);
            SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_ScanTime, DefParameterProt.ScanTime_Def);
            SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_Interval, DefParameterProt.Interval_Def);
            SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_dwellTime, DefParameterProt.dwellTime_Def);
            SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_RSSI, DefParameterProt.RSSI_Def);
            SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_POWER, DefParameterProt.Power_Def);
            SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_TARGET, DefParameterProt.Target_Def);
            SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_SESSION, DefParameterProt.Session_Def);
            SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_QValue, DefParameterProt.QValue_Def);
            SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_Profile, DefParameterProt.Profile_Def);
            SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_RSSI, DefParameterProt.RSSI_Def);
            SharedPreferencesUtils.putString(mContext, SPKey.GRIP_Password, DefParameterProt.Password_Def);
            ret = setSharePreParameter();
        }
        return ret;
    }

    /**
     * Rebuilds the full parameter set from preferences, each field falling back to its default.
     * Power falls back to the module's maximum for the current reader type. Everything is sent as
     * one SET_PARAMTER command. The reconnection handler and resetConfigToDefaults both use it.
     */
    public int setSharePreParameter() {
        RfidParameter par = new RfidParameter();
        par.Session = SharedPreferencesUtils.getInt(mContext, SPKey.GRIP_SESSION, DefParameterProt.Session_Def);
        par.Interval = SharedPreferencesUtils.getInt(mContext, SPKey.GRIP_Interval, DefParameterProt.Interval_Def);
        par.dwellTime = SharedPreferencesUtils.getInt(mContext, SPKey.GRIP_dwellTime, DefParameterProt.dwellTime_Def);
        par.ScanTime = SharedPreferencesUtils.getInt(mContext, SPKey.GRIP_ScanTime, DefParameterProt.ScanTime_Def);
        par.QValue = SharedPreferencesUtils.getInt(mContext, SPKey.GRIP_QValue, DefParameterProt.QValue_Def);
        par.IvtType = SharedPreferencesUtils.getInt(mContext, SPKey.GRIP_IvtType, DefParameterProt.IvtType_Def);
        par.Memory = SharedPreferencesUtils.getInt(mContext, SPKey.GRIP_Memory, DefParameterProt.Memory_Def);
        par.WordPtr = SharedPreferencesUtils.getInt(mContext, SPKey.GRIP_WordPtr, DefParameterProt.WordPtr_Def);
        par.Length = SharedPreferencesUtils.getInt(mContext, SPKey.GRIP_Length, DefParameterProt.Length_Def);
        par.Profile = SharedPreferencesUtils.getInt(mContext, SPKey.GRIP_Profile, DefParameterProt.Profile_Def);
        par.Target = SharedPreferencesUtils.getInt(mContext, SPKey.GRIP_TARGET, DefParameterProt.Target_Def);
        par.Rssi = SharedPreferencesUtils.getInt(mContext, SPKey.GRIP_RSSI, DefParameterProt.RSSI_Def);
        par.Power = SharedPreferencesUtils.getInt(mContext, SPKey.GRIP_POWER, DevType.getModuleMaxPower(ProtReader.mReaderType));
        par.Password = SharedPreferencesUtils.getString(mContext, SPKey.GRIP_Password, DefParameterProt.Password_Def);
        return setInventoryParameter(par);
    }

    // 用于上报扫描到的数据
    public void registerBarcodeCallback(BarcodeCallback callbackScanInventory) {

        if (callbackScanInventory != null) {
            mBarcodeCallback = callbackScanInventory;
        }
    }

    public int sendCommand(byte[] cmd) {
        if (!isReaderInit()) {
            return -1;
        }
        log("sendCommand:" + StringTool.byteArrayToString(cmd, 0, cmd.length));

        isReaderInit();
        return -1;
    }

    /**
     * The reply's first byte is a length L, and the content runs from hex digit 2 to digit 2L. Its
     * first byte is the raw RSSI and the EPC starts at digit 8. Example: "0A32..." gives L = 10,
     * content of 18 digits, and RSSI 0x32 = 50 before dBm conversion. A reply shorter than L
     * declares throws out of this method.
     */
    public Tag6C FindEPC(String epc) {
        Tag6C tag = null;
        if (isReaderInit()) {
            if (TextUtils.isEmpty(epc)) {
                log("FindEPC   epc:  " + epc);
                return null;
            }
            String cmd = SendToPacket.pack(new String[]{epc});
            String resSplit = setCMDArgForBeanResult(CommandProt.FIND_EPC, cmd).data;
            log("FindEPC:  resSplit : " + resSplit);
            if (!TextUtils.isEmpty(resSplit)) {
                String content = resSplit.substring(2, Integer.parseInt(resSplit.substring(0, 2), 16) * 2);
                int rssi = Integer.parseInt(content.substring(0, 2), 16);
                String epcId = content.substring(8);
                tag = new Tag6C();
                tag.epcId = epcId;
                tag.memId = "";
                tag.rssi = URssiUtils.converDbm(rssi);
            }
        }
        return tag;
    }

    /**
     * Same length prefix as FindEPC. The content holds RSSI (2 digits), 4 digits that are skipped,
     * the frequency in kHz (8 digits), the phase (4 digits), and then the EPC.
     */
    public Tag6C FindEPC2(String epc) {
        Tag6C tag = null;
        if (isReaderInit()) {
            if (TextUtils.isEmpty(epc)) {
                log("FindEPC2   epc:  " + epc);
                return null;
            }
            String cmd = SendToPacket.pack(new String[]{epc});
            String resSplit = setCMDArgForBeanResult(CommandProt.FIND_EPC2, cmd).data;
            log("FindEPC2:  resSplit : " + resSplit);
            if (!TextUtils.isEmpty(resSplit)) {
                String content = resSplit.substring(2, Integer.parseInt(resSplit.substring(0, 2), 16) * 2);
                int rssi = Integer.parseInt(content.substring(0, 2), 16);
                content.substring(2, 6);
                String freq = content.substring(6, 14);
                String phase = content.substring(14, 18);
                String epcId = content.substring(18);
                tag = new Tag6C();
                tag.epcId = epcId;
                tag.memId = "";
                tag.rssi = URssiUtils.converDbm(rssi);
                tag.FreqKhz = Integer.parseInt(freq, 16);
                tag.phase = Integer.parseInt(phase, 16);
            }
        }
        return tag;
    }

    public Tag6C FindEPC2ByMask(int bank, int wordAddr, int lenByte, String mask) {
        if (isReaderInit()) {
            if (TextUtils.isEmpty(mask)) {
                log("FindEPC2ByMask   data:  " + mask);
                return null;
            }
            String cmd = SendToPacket.pack(new String[]{toHex2Len(bank), toHex2Len(wordAddr * 4), toHex2Len(lenByte * 4), mask});
            setCMDArgForBeanResult(CommandProt.FIND_EPC2_MASK, cmd);
        }
        return null;
    }

    public Tag6C FindEPCByMask(int bank, int wordAddr, int lenByte, String mask) {
        if (isReaderInit()) {
            if (TextUtils.isEmpty(mask)) {
                log("FindEPCByMask   data:  " + mask);
                return null;
            }
            String cmd = SendToPacket.pack(new String[]{toHex2Len(bank), toHex2Len(wordAddr * 4), toHex2Len(lenByte * 4), mask});
            setCMDArgForBeanResult(CommandProt.FIND_EPC_MASK, cmd);
        }
        return null;
    }

    /**
     * Same reply layout as FindEPC, with the TID as the search argument.
     */
    public Tag6C FindTID(String tid) {
        Tag6C tag = null;
        if (isReaderInit()) {
            if (TextUtils.isEmpty(tid)) {
                log("FindTID   epc:  " + tid);
                return null;
            }
            String cmd = SendToPacket.pack(new String[]{tid});
            String resSplit = setCMDArgForBeanResult(CommandProt.FIND_TID, cmd).data;
            log("FindTID:  resSplit : " + resSplit);
            if (!TextUtils.isEmpty(resSplit)) {
                String content = resSplit.substring(2, Integer.parseInt(resSplit.substring(0, 2), 16) * 2);
                int rssi = Integer.parseInt(content.substring(0, 2), 16);
                String epcId = content.substring(8);
                tag = new Tag6C();
                tag.epcId = epcId;
                tag.memId = "";
                tag.rssi = URssiUtils.converDbm(rssi);
            }
        }
        return tag;
    }

    /**
     * Returns the cached type whenever it is positive. Otherwise it queries the reader and, on a
     * two-field reply, caches 113. In every other path, including no connection, it returns 113.
     */
    public int GetReaderType() {
        if (!isReaderInit()) {
            return 113;
        }
        int readerType = ProtReader.mReaderType;
        if (readerType > 0) {
            return readerType;
        }
        String data = getCMDForBean(CommandProt.GET_READER_TYPE).data;
        log("GetReaderType  " + data);
        if (!TextUtils.isEmpty(data)) {
            String[] parts = data.split(",");
            if (parts != null && parts.length == 2) {
                String type = parts[1];
                if (!type.equals("TYPE7")) {
                    type.equals("TYPE5");
                }
                type.equals("TYPE3");
                ProtReader.mReaderType = 113;
            }
        }
        return 113;
    }

    /**
     * Builds a 6-byte challenge from SecureRandom. The first byte keeps only its low 2 bits and
     * has bit 2 set, so it lies from 4 to 7; example: 0xAD becomes 0x05. The password must be 8
     * characters, or 255 is returned. On success the challenge is returned with the reply data
     * after its first byte; otherwise -1.
     */
    public AuthRes authenticate(String epc, String password) {
        AuthRes res = new AuthRes(-1, "", "");
        if (isReaderInit()) {
            try {
                Random random = new SecureRandom();
                byte[] challenge = new byte[6];
                for (int i = 0; i < 6; i++) {
                    challenge[i] = (byte) random.nextInt(256);
                }
                challenge[0] = (byte) ((challenge[0] & 3) | 4);
                String challengeHex = ConvertUtils.bytesToHexString(challenge, 0, 6);
                if (password == null || password.length() != 8) {
                    res.setCode(255);
                    return res;
                }
                ConvertUtils.hexStringToBytes(password);
                // The fixed fields precede the challenge; 48 is the challenge length in bits (6
                // bytes × 8).
                String cmd = SendToPacket.pack(new String[]{epc, toHex2Len(1), toHex2Len(1), toHex2Len(1), toHex2Len(48),
                        ByteUtil.bytes2HexString(challenge), password});
                TagResult result = setCMDArgForBeanResult(CommandProt.AUTH_TAG, cmd);
                int code = result.code;
                if (code != 0) {
                    res.setCode(code);
                    return res;
                }
                String data = result.data;
                if (!TextUtils.isEmpty(data) && data.length() > 2) {
                    String response = data.substring(2);
                    res.setCode(0);
                    res.setRandom(challengeHex);
                    res.setResponse(response);
                    return res;
                }
            } catch (Throwable e) {
                e.toString();
            }
        }
        return res;
    }

    public int enableRF(boolean enable) {
        isReaderInit();
        return -1;
    }

    /**
     * The first field is the EPC's byte count divided by 2, followed by EPC, bank, word address,
     * word count and password.
     */
    public int eraseTag(String epc, String password, int bank, int wordAddr, int wordCnt) {
        int iRet = -1;
        if (isReaderInit()) {
            byte[] epcBytes = ConvertUtils.hexStringToBytes(epc);
            ConvertUtils.hexStringToBytes(password);
            String cmd = SendToPacket.pack(new String[]{toHex2Len(epcBytes != null ? (int) (byte) (epcBytes.length / 2) : 0), epc,
                    toHex2Len(bank), toHex2Len(wordAddr), toHex2Len(wordCnt), password});
            iRet = setCMDArgForIntResult(CommandProt.ERASE_TAG, cmd);
            log("eraseTag:  iRet:" + iRet);
        }
        return iRet;
    }

    /**
     * Returns the address of the connected device as TransManager reports it, or "" when
     * disconnected.
     */
    public String getBleAddress() {
        if (isReaderInit()) {
            return TransManager.getInstance().getPrinterDevices().getMacAddress();
        }
        log("getVersionBLE:  ret:-1");
        return "";
    }

    /**
     * Dwell time and the other single-field getters fetch the whole parameter set, and the setters
     * send only their field; on a failed set the stored value is left as it was.
     */
    public int getDwellTime() {
        int dwellTime = -1;
        if (isReaderInit()) {
            RfidParameter par = getInventoryParameter();
            if (par != null)
                dwellTime = par.dwellTime;
        }
        log("getDwellTime:  ret:" + dwellTime);
        return dwellTime;
    }

    public int setDwellTime(int dwellTime) {
        int iRet = -1;
        if (isReaderInit()) {
            RfidParameter par = new RfidParameter();
            par.dwellTime = dwellTime;
            iRet = setInventoryParameter(par);
        }
        if (iRet != 0) {
            logError("setDwellTime:  " + iRet + "   " + dwellTime);
        } else {
            SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_dwellTime, dwellTime);
        }
        return iRet;
    }

    /**
     * Returns null when disconnected, not an object with code -1. A two-field reply
     * "version,TYPEn" sets the version without "V" and code 0; types other than 3, 5, 7 and 9
     * leave the type unset.
     */
    public ExVersionInfo getEx10Version() {
        ExVersionInfo info = new ExVersionInfo();
        info.code = -1;
        if (!isReaderInit()) {
            return null;
        }
        String data = getCMDForBean(CommandProt.GET_READER_TYPE).data;
        if (!TextUtils.isEmpty(data)) {
            String[] parts = data.split(",");
            if (parts != null && parts.length == 2) {
                String version = parts[0];
                if (!TextUtils.isEmpty(version)) {
                    info.versionInfo = version.replace("V", "");
                }
                String type = parts[1];
                if (type.equals("TYPE7")) {
                    info.type = 7;
                } else if (type.equals("TYPE5")) {
                    info.type = 5;
                } else if (type.equals("TYPE3")) {
                    info.type = 3;
                } else if (type.equals("TYPE9")) {
                    info.type = 9;
                }
                info.code = 0;
            }
        }
        return info;
    }

    /**
     * Expects "region-start-end" in decimal. Any other shape returns null, and a parse failure
     * returns the partly filled object.
     */
    public RfidDate getFrequencyRegion() {
        RfidDate date = null;
        if (isReaderInit()) {
            log("getFrequencyRegion");
            try {
                String data = getCMDForBean(CommandProt.GET_FREQUENCY).data;
                if (!TextUtils.isEmpty(data)) {
                    String[] parts = data.split("-");
                    if (parts != null && parts.length == 3) {
                        date = new RfidDate();
                        date.setbtRegion((byte) Integer.parseInt(parts[0]));
                        date.setbtFrequencyStart((byte) Integer.parseInt(parts[1]));
                        date.setbtFrequencyEnd((byte) Integer.parseInt(parts[2]));
                    }
                    return date;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    /**
     * Sends the three values as decimal text joined by "-"; for example, region 1 with channels 0
     * to 49 sends "1-0-49".
     */
    public int setFrequencyRegion(int region, int startRegion, int endRegion) {
        int iRet = -1;
        if (isReaderInit()) {
            log("setFrequencyRegion btRegion:" + region + ", btStartRegion:" + startRegion + ", btEndRegion:" + endRegion);
            try {
                String data = region + "-" + startRegion + "-" + endRegion;
                Log.v(TAG, "setStandFrequency() : " + data);
                iRet = setCMDForIntResult(CommandProt.SET_FREQUENCY, region + "-" + startRegion + "-" + endRegion);
                log("setFrequencyRegion:" + iRet);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return iRet;
    }

    /**
     * Returns "00000000" whenever the reader is disconnected or reports no password.
     */
    public String getInventoryWithPassword() {
        if (isReaderInit()) {
            RfidParameter par = getInventoryParameter();
            if (par != null && !TextUtils.isEmpty(par.Password)) {
                return par.Password;
            }
        }
        return "00000000";
    }

    /**
     * setInventoryParameter sends only passwords of exactly 8 characters. Any other length leaves
     * nothing to send, so 255 is returned and nothing is stored.
     */
    public int setInventoryWithPassword(String password) {
        if (isReaderInit()) {
            RfidParameter par = new RfidParameter();
            par.Password = password;
            int iRet = setInventoryParameter(par);
            if (iRet != 0) {
                logError("setInventoryWithPassword:  " + iRet);
            } else {
                SharedPreferencesUtils.putString(mContext, SPKey.GRIP_Password, password);
            }
            return iRet;
        }
        return -1;
    }

    public int setInventoryWithScanTime(int scanTime) {
        int iRet = -1;
        if (isReaderInit()) {
            RfidParameter par = new RfidParameter();
            par.ScanTime = scanTime;
            iRet = setInventoryParameter(par);
        }
        if (iRet != 0) {
            logError("setInventoryWithScanTime:  " + iRet + "   " + scanTime);
        } else {
            SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_ScanTime, scanTime);
        }
        return iRet;
    }

    /**
     * Returns -2 when connected but the target is missing or outside 0 to 2, and -1 when
     * disconnected.
     */
    public int getInventoryWithTarget() {
        if (isReaderInit()) {
            RfidParameter par = getInventoryParameter();
            if (par != null) {
                int target = par.Target;
                if (target != -100 && target >= 0 && target <= 2) {
                    return target;
                }
            }
            return -2;
        }
        return -1;
    }

    public int setInventoryWithTarget(int target) {
        if (isReaderInit()) {
            RfidParameter par = new RfidParameter();
            par.Target = target;
            int iRet = setInventoryParameter(par);
            if (iRet != 0) {
                logError("setInventoryWithTarget:  " + iRet + "   " + target);
            } else {
                SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_TARGET, target);
            }
            return iRet;
        }
        return -1;
    }

    public KeyEventListener getKeyEventListener() {
        return mKeyEventListener;
    }

    public void setKeyEventListener(KeyEventListener mKeyEventListener) {
        this.mKeyEventListener = mKeyEventListener;
    }

    /**
     * Built only from cached values, with no reader contact; fields stay unset or -1 until
     * getFirmwareVersion and GetReaderType have filled them.
     */
    public ParterInfo getParterInfo() {
        ParterInfo info = new ParterInfo();
        info.firmare = ProtReader.mfirmareString;
        info.power = mPowerInt;
        info.readerType = ProtReader.mReaderType;
        log("getParterInfo() " + info.firmare + "   " + info.power + "   " + info.readerType);
        return info;
    }

    public int getQValue() {
        int iRet = -1;
        if (isReaderInit()) {
            RfidParameter par = getInventoryParameter();
            if (par != null)
                iRet = par.QValue;
        }
        log("getQValue:  ret:" + iRet);
        return iRet;
    }

    public int setQValue(int qValue) {
        int iRet = -1;
        if (isReaderInit()) {
            RfidParameter par = new RfidParameter();
            par.QValue = qValue;
            iRet = setInventoryParameter(par);
        }
        if (iRet != 0) {
            logError("setQValue:  " + iRet + "   " + qValue);
        } else {
            SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_QValue, qValue);
        }
        return iRet;
    }

    /**
     * IvtType 0 is EPC and 2 is FASTTID. IvtType 1 chooses the bank from Memory 0 to 3 and copies
     * the start and length onto the enum constant itself, so every holder of that constant sees
     * them. Other combinations give null, and a failed read gives EPC.
     */
    public QueryMemBank getQueryMode() {
        log("getQueryMode");
        RfidParameter par = getInventoryParameter();
        if (par == null) {
            return QueryMemBank.EPC;
        }
        int ivtType = par.IvtType;
        QueryMemBank bank;
        if (ivtType == 0) {
            bank = QueryMemBank.EPC;
        } else {
            if (ivtType == 1) {
                int memory = par.Memory;
                if (memory == 1) {
                    bank = QueryMemBank.EPC_EPC;
                    bank.setStartAddress(par.WordPtr);
                    bank.setReadLength(par.Length);
                    return bank;
                }
                if (memory == 2) {
                    bank = QueryMemBank.EPC_TID;
                    bank.setStartAddress(par.WordPtr);
                    bank.setReadLength(par.Length);
                    return bank;
                }
                if (memory == 3) {
                    bank = QueryMemBank.EPC_USER;
                    bank.setStartAddress(par.WordPtr);
                    bank.setReadLength(par.Length);
                    return bank;
                }
                if (memory == 0) {
                    bank = QueryMemBank.EPC_RESERVED;
                    bank.setStartAddress(par.WordPtr);
                    bank.setReadLength(par.Length);
                    return bank;
                }
            } else if (ivtType == 2) {
                return QueryMemBank.FASTTID;
            }
            bank = null;
        }
        return bank;
    }

    /**
     * Converts the bank into IvtType, Memory, WordPtr and Length. Outside FULL_INVENTORY and
     * BALANCED_PERFORMANCE, a mixed read with a stored session above 3 is sent with S1. In those
     * two modes, a mixed read forces S1 only when par.Session is above 3, and any other read type
     * sends session 253. On success, bank ordinal, start and length are saved.
     */
    public int setQueryMemoryBank(QueryMemBank bank, int startAddress, int length) {
        if (!isReaderInit()) {
            return -1;
        }
        RfidParameter par = new RfidParameter();
        if (bank == QueryMemBank.EPC_TID) {
            log("setQueryMode()  \u6df7\u5408\u67e5\u8be2TID");
            par.IvtType = 1;
            par.Memory = 2;
            par.WordPtr = startAddress;
            par.Length = length;
        } else if (bank == QueryMemBank.EPC) {
            log("setQueryMode()  \u67e5\u8be2EPC");
            par.IvtType = 0;
        } else if (bank == QueryMemBank.FASTTID) {
            log("setQueryMode()  FastID");
            par.IvtType = 2;
        } else if (bank == QueryMemBank.EPC_USER) {
            par.IvtType = 1;
            par.Memory = 3;
            par.WordPtr = startAddress;
            par.Length = length;
        } else if (bank == QueryMemBank.EPC_EPC) {
            par.IvtType = 1;
            par.Memory = 1;
            par.WordPtr = startAddress;
            par.Length = length;
        } else if (bank == QueryMemBank.EPC_RESERVED) {
            par.IvtType = 1;
            par.Memory = 0;
            par.WordPtr = startAddress;
            par.Length = length;
        }
        int session = SharedPreferencesUtils.getInt(mContext, SPKey.GRIP_SESSION, DefParameterProt.Session_Def);
        InventorySceneMode currentInvMode = getCurrentInvMode();
        if (currentInvMode != InventorySceneMode.FULL_INVENTORY
                && currentInvMode != InventorySceneMode.BALANCED_PERFORMANCE) {
            if (session > 3 && par.IvtType == 1) {
                par.Session = SESSION.S1;
            }
        } else if (par.IvtType == 1) {
            if (par.Session > 3) {
                par.Session = SESSION.S1;
            }
        } else {
            par.Session = 253;
        }
        int iRet = setInventoryParameter(par);
        if (iRet == 0) {
            SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_INVENTORY_MEM_BANK, bank.ordinal());
            SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_INVENTORY_MEM_BANK_STARTADDRESS, startAddress);
            SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_INVENTORY_MEM_BANK_LENGTH, length);
        } else {
            logError("setQueryMode  " + bank.ordinal() + "  " + iRet);
        }
        return iRet;
    }

    public int getScanInterval() {
        int iRet = -1;
        if (isReaderInit()) {
            RfidParameter par = getInventoryParameter();
            if (par != null)
                iRet = par.Interval;
        }
        log("getScanInterval:  ret:" + iRet);
        return iRet;
    }

    public int setScanInterval(int interval) {
        int iRet = -1;
        if (isReaderInit()) {
            RfidParameter par = new RfidParameter();
            par.Interval = interval;
            iRet = setInventoryParameter(par);
        }
        if (iRet != 0) {
            logError("setScanInterval:  " + iRet + "   " + interval);
        } else {
            SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_Interval, interval);
        }
        return iRet;
    }

    /**
     * Session values from 251 to 255 are reported as 1.
     */
    public int getSession() {
        int iRet = -1;
        if (isReaderInit()) {
            RfidParameter par = getInventoryParameter();
            if (par != null) {
                iRet = par.Session;
                if (251 <= iRet && iRet <= 255) {
                    Log.v("auto", iRet + "(s)");
                    iRet = 1;
                }
            }
        }
        log("getSession:  ret:" + iRet);
        return iRet;
    }

    public int setSession(int session) {
        int iRet = -1;
        if (isReaderInit()) {
            RfidParameter par = new RfidParameter();
            par.Session = session;
            iRet = setInventoryParameter(par);
        }
        if (iRet != 0) {
            logError("setSession:  " + iRet + "   " + session);
        } else {
            SharedPreferencesUtils.putInt(mContext, SPKey.GRIP_SESSION, session);
        }
        return iRet;
    }

    public int getSleepTime() {
        int ret = -1;
        if (isReaderInit()) {
            ret = getCMDForInt(CommandProt.GET_SLEEP_TIME);
        }
        log("getSleepTime:  ret:" + ret);
        return ret;
    }

    public int setSleepTime(int time) {
        int ret = -1;
        if (isReaderInit()) {
            ret = setCMDForIntResult(CommandProt.SET_SLEEP_TIME, String.valueOf(time));
        }
        log("setSleepTime:  ret:" + ret);
        return ret;
    }

    /**
     * Looked up from the current reader type only; no command is sent.
     */
    public int getSupportMaxOutputPower() {
        return DevType.getModuleMaxPower(ProtReader.mReaderType);
    }

    /**
     * Takes effect for tags delivered after the call, and the seen keys are cleared only when the
     * next inventory starts.
     */
    public void isDuplicateData(boolean mIsDuplicate) {
        this.mIsDuplicate = mIsDuplicate;
        log("isDuplicateData() : " + this.mIsDuplicate);
    }

    /**
     * The sleep flag is only stored here and read back; no command is sent.
     */
    public boolean isSleepON() {
        return SLEEP_ON;
    }

    public void setSleepON(boolean sleepOn) {
        SLEEP_ON = sleepOn;
    }

    public void setTestListener(TestListener mTestListener) {
        this.mTestListener = mTestListener;
    }

    /**
     * The word address and word count are multiplied by 4 before packing; the other fields go in
     * the order of the arguments.
     */
    public int marginRead(int bank, String address, int bitLen, int maskBank, int maskAddr, String maskData,
                          String password, int memBank, int wordAddr, int wordCnt, String data) {
        if (!isReaderInit()) {
            return -1;
        }
        DataTransform.hexStringToBytes(address);
        DataTransform.hexStringToBytes(maskData);
        DataTransform.hexStringToBytes(password);
        DataTransform.hexStringToBytes(data);
        String cmd = SendToPacket.pack(new String[]{toHex2Len(bank), address, toHex2Len(bitLen), toHex2Len(maskBank),
                toHex2Len(maskAddr), maskData, password, toHex2Len(memBank), toHex2Len(wordAddr * 4),
                toHex2Len(wordCnt * 4), data});
        return setCMDArgForIntResult(CommandProt.GEN2X_MARGIN_READ_SET, cmd);
    }

    /**
     * maskLen must be positive and even, and the password must convert to bytes, or 255 is
     * returned. The mask start is maskAddr * 4 as two big-endian bytes, and the mask length is
     * maskLen * 4 cut to a byte. Example from readTag: maskAddr 8 and maskLen 60 give 00 20 and
     * 240.
     */
    public TagResult maskReadTag(int bank, int wordAddr, int wordCnt, String password, int maskBank, int maskAddr,
                                 int maskLen, String mask) {
        TagResult result = new TagResult();
        if (isReaderInit()) {
            if (maskLen > 0 && maskLen % 2 == 0) {
                if (ConvertUtils.hexStringToBytes(password) == null) {
                    log("maskReadTag: 2 iRet:255");
                    result.setCode(255);
                    return result;
                }
                byte[] readBuff = new byte[wordCnt * 2];
                int maskStart = maskAddr * 4;
                byte[] maskStartBytes = {(byte) (maskStart >> 8), (byte) maskStart};
                ByteUtil.hexStringToBytes2(mask);
                String cmd = SendToPacket.pack(new String[]{toHex2Len(255), "00", toHex2Len(bank), toHex2Len(wordAddr),
                        toHex2Len(wordCnt), password, toHex2Len((byte) maskBank), ByteUtil.bytes2HexString(maskStartBytes),
                        toHex2Len((maskLen * 4) & 0xff), mask});
                result = setCMDArgForBeanResult(CommandProt.MASK_READ_TAG, cmd);
            } else {
                log("maskReadTag: 1 iRet:255");
                result.setCode(255);
            }
        }
        return result;
    }

    /**
     * Same mask rules as maskReadTag, and the data must also convert to bytes, or 255 is returned.
     */
    public int maskWriteTag(int wordLen, String writeData, int bank, int wordAddr, String password, int maskBank,
                            int maskAddr, int maskLen, String mask) {
        if (isReaderInit()) {
            if (maskLen > 0 && maskLen % 2 == 0) {
                if (ConvertUtils.hexStringToBytes(password) == null) {
                    return 255;
                }
                if (ConvertUtils.hexStringToBytes(writeData) == null) {
                    return 255;
                }
                byte[] status = new byte[1];
                int maskStart = maskAddr * 4;
                byte[] maskStartBytes = {(byte) (maskStart >> 8), (byte) maskStart};
                ByteUtil.hexStringToBytes2(mask);
                String cmd = SendToPacket.pack(new String[]{toHex2Len(wordLen), toHex2Len(255), "", toHex2Len(bank),
                        toHex2Len(wordAddr), writeData, password, toHex2Len((byte) maskBank),
                        ByteUtil.bytes2HexString(maskStartBytes), toHex2Len((maskLen * 4) & 0xff), mask});
                int iRet = setCMDArgForIntResult(CommandProt.MASK_WRITE_TAG, cmd);
                log("maskWriteTag():" + iRet + "   " + status[0]);
                return iRet;
            }
            return 255;
        }
        return -1;
    }

    /**
     * A word address above 255 returns null. Otherwise the data after "OK" is returned on success,
     * and "" on failure or when disconnected.
     */
    public String readDataByTid(String tid, int bank, int wordAddr, int wordCnt, String password) {
        String data = "";
        if (isReaderInit()) {
            if (wordAddr > 255) {
                return null;
            }
            try {
                ConvertUtils.hexStringToBytes(password);
                String cmd = SendToPacket.pack(new String[]{tid, toHex2Len(bank), toHex2Len(wordAddr), toHex2Len(wordCnt), password});
                TagResult result = setCMDArgForBeanResult(CommandProt.READ_DATA_BY_TID, cmd);
                if (result.code == 0) {
                    data = result.data;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * A word address above 255 returns 255, and the word count is cut to its low byte; for
     * example, 300 becomes 44. An EPC longer than 60 hex digits is matched through maskReadTag on
     * its first 60 digits from word 8 of bank 1.
     */
    public TagResult readTag(String epc, int memBank, int wordAdd, int wordCnt, String password) {
        TagResult result = new TagResult();
        log("readTag\uff1a  btMemBank:" + memBank + ", btWordAdd:" + wordAdd + ", epc:" + epc + ", btWordCnt:" + wordCnt);
        if (isReaderInit()) {
            if (wordAdd > 255) {
                result.setCode(255);
                return result;
            }
            byte cnt = (byte) (wordCnt & 0xff);
            try {
                if (!TextUtils.isEmpty(epc) && epc.length() > 60) {
                    return maskReadTag(memBank, wordAdd, cnt, password, 1, 8, 60, epc.substring(0, 60));
                }
                String cmd = SendToPacket.pack(new String[]{epc, toHex2Len(memBank), toHex2Len(wordAdd), toHex2Len(cnt), password});
                result = setCMDArgForBeanResult(CommandProt.READ, cmd);
            } catch (Throwable e) {
                e.printStackTrace();
                log("readTag:   Throwable:" + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Sends the word address as two big-endian bytes, so it is not limited to 255. A long EPC
     * becomes a mask (bank 1, start 00 20, 240 bits) with an empty EPC field; a short one is sent
     * with its word count and empty mask fields.
     */
    public TagResult readTagExt(String epc, int memBank, int wordAdd, int wordCnt, String password) {
        TagResult result = new TagResult();
        log("readTagExt\uff1a  btMemBank:" + memBank + ", btWordAdd:" + wordAdd + ", epc:" + epc + ", btWordCnt:" + wordCnt);
        if (isReaderInit()) {
            byte[] epcBytes = ConvertUtils.hexStringToBytes(epc);
            ConvertUtils.hexStringToBytes(password);
            byte epcLen = epcBytes != null ? (byte) (epcBytes.length / 2) : (byte) 0;
            try {
                if (!TextUtils.isEmpty(epc) && epc.length() > 60) {
                    String epcSelect = epc.substring(0, 60);
                    byte[] maskStart = {(byte) 0, (byte) 32};
                    byte[] wordAddBytes = {(byte) (wordAdd >> 8), (byte) wordAdd};
                    String cmd = SendToPacket.pack(new String[]{toHex2Len(255), "", toHex2Len(memBank),
                            ByteUtil.bytes2HexString(wordAddBytes), toHex2Len((byte) (wordCnt & 0xff)), password,
                            toHex2Len(1), ConvertUtils.bytesToHexString(maskStart), toHex2Len(240), epcSelect});
                    result = setCMDArgForBeanResult(CommandProt.READ_TAG_EXT, cmd);
                } else {
                    byte[] wordAddBytes = {(byte) (wordAdd >> 8), (byte) wordAdd};
                    String cmd = SendToPacket.pack(new String[]{toHex2Len(epcLen), epc, toHex2Len(memBank),
                            ByteUtil.bytes2HexString(wordAddBytes), toHex2Len((byte) (wordCnt & 0xff)), password,
                            toHex2Len(0), "", toHex2Len(0), ""});
                    result = setCMDArgForBeanResult(CommandProt.READ_TAG_EXT, cmd);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                log("readTagExt:   Throwable:" + e.getMessage());
            }
        }
        return result;
    }

    /**
     * The mode is packed as two hex digits; offline mode returns -101 without sending.
     */
    public int startSceneMode(int mode) {
        if (isOfflineTrans()) {
            return errorOffline;
        }
        int iRet = -1;
        if (isReaderInit()) {
            String cmd = SendToPacket.pack(new String[]{toHex2Len(mode)});
            iRet = setCMDArgForIntResult(CommandProt.START_SCENE_MODE, cmd);
        }
        return iRet;
    }

    /**
     * Tries STOP_SCENE_MODE twice if needed; on success the end callback is posted 100 ms later,
     * as after stopInventory.
     */
    public int stopSceneMode() {
        if (isOfflineTrans()) {
            return errorOffline;
        }
        int iRet = -1;
        if (isReaderInit()) {
            iRet = setCMDForIntResult(CommandProt.STOP_SCENE_MODE, "");
            if (iRet != 0) {
                iRet = setCMDForIntResult(CommandProt.STOP_SCENE_MODE, "");
            }
            log("stopSceneMode()   iRet:  " + iRet);
            if (iRet == 0) {
                mHandler.sendEmptyMessageDelayed(MSG_DELAY_CLEAR_INV_FILED, 100);
            }
        }
        return iRet;
    }

    /**
     * TID, password and data are required, the word address may not exceed 255, and the data
     * length must be a multiple of 4, or 255 is returned. The packet order here is TID, bank,
     * address, password, then data.
     */
    public int writeTagByTid(String tid, int bank, int wordAddr, String password, String writeData) {
        if (isReaderInit()) {
            if (!TextUtils.isEmpty(tid) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(writeData)) {
                if (wordAddr > 255) {
                    return 255;
                }
                int lenWrite = writeData.length();
                if (lenWrite % 4 != 0) {
                    log("writeTagByTid:  255    lenData == " + lenWrite);
                    return 255;
                }
                ConvertUtils.hexStringToBytes(password);
                String cmd = SendToPacket.pack(new String[]{tid, toHex2Len(bank), toHex2Len(wordAddr), password, writeData});
                int iRet = setCMDArgForIntResult(CommandProt.WRITE_TAG_BY_TID, cmd);
                log("writeTagByTid:" + iRet + "   lenWrite == " + lenWrite);
                return iRet;
            }
            return 255;
        }
        return -1;
    }

    /**
     * Prefixes the new EPC with the PC word from ConvertUtils.getPC and writes both to bank 1 from
     * word 1. The new EPC's length must be a multiple of 4; for example, 24 digits make 6 words.
     */
    public int writeTagEpc(String selectEpc, String password, String writeEpc) {
        if (isReaderInit()) {
            if (!TextUtils.isEmpty(selectEpc) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(writeEpc)) {
                int lenWrite = writeEpc.length();
                if (lenWrite % 4 != 0) {
                    log("writeTagEpc:  255    lenWrite == " + lenWrite);
                    return 255;
                }
                String writeDataAct = ConvertUtils.getPC(writeEpc) + writeEpc;
                log("writeTagEpc:  writeDataAct :" + writeDataAct + "    selectEpc == " + selectEpc);
                String cmd = SendToPacket.pack(new String[]{writeDataAct, selectEpc, toHex2Len(1), toHex2Len(1), password});
                int iRet = setCMDArgForIntResult(CommandProt.WRITE, cmd);
                log("writeTagEpc:" + iRet);
                return iRet;
            }
            log("writeTagEpc:  255    isEmpty");
            return 255;
        }
        return -1;
    }

    /**
     * Same PC-prefixed EPC write as writeTagEpc, but the tag is selected by TID.
     */
    public int writeTagEpcByTid(String tid, String password, String writeEpc) {
        if (isReaderInit()) {
            if (!TextUtils.isEmpty(tid) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(writeEpc)) {
                if (writeEpc.length() % 4 != 0) {
                    log("writeTagEpcByTid:  255    lenData == " + writeEpc.length());
                    return 255;
                }
                String writeDataAct = ConvertUtils.getPC(writeEpc) + writeEpc;
                ConvertUtils.hexStringToBytes(password);
                String cmd = SendToPacket.pack(new String[]{tid, toHex2Len(1), toHex2Len(1), password, writeDataAct});
                return setCMDArgForIntResult(CommandProt.WRITE_TAG_BY_TID, cmd);
            }
            log("writeTagEpcByTid:  255    isEmpty");
            return 255;
        }
        return -1;
    }

    /**
     * Same checks as writeTag, but the word address is sent as two big-endian bytes. A long EPC
     * becomes a mask (bank 1, start 00 20, 240 bits); a short one is sent with its word count and
     * empty mask fields.
     */
    public int writeTagExt(String epcStr, String password, int bank, int wordAdd, String writeData) {
        int iRet = -1;
        if (isReaderInit()) {
            if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(writeData)) {
                int lenData = writeData.length();
                try {
                    if (lenData % 4 != 0) {
                        iRet = 255;
                        log("writeTagExt:  255    lenData == " + lenData);
                        return 255;
                    }
                    if (!TextUtils.isEmpty(epcStr) && epcStr.length() > 60) {
                        String epcSelect = epcStr.substring(0, 60);
                        byte[] maskStart = {(byte) 0, (byte) 32};
                        byte wordLen = (byte) (lenData / 4 & 0xff);
                        byte[] wordAddBytes = {(byte) (wordAdd >> 8), (byte) wordAdd};
                        String cmd = SendToPacket.pack(new String[]{toHex2Len(wordLen), toHex2Len(255), "", toHex2Len(bank),
                                ByteUtil.bytes2HexString(wordAddBytes), writeData, password, toHex2Len(1),
                                ByteUtil.bytes2HexString(maskStart), toHex2Len(240), epcSelect});
                        iRet = setCMDArgForIntResult(CommandProt.WRITE_TAG_EXT, cmd);
                    } else {
                        int wordLen = lenData / 4;
                        byte[] epcBytes = ConvertUtils.hexStringToBytes(epcStr);
                        ConvertUtils.hexStringToBytes(password);
                        byte epcLen = epcBytes != null ? (byte) (epcBytes.length / 2) : (byte) 0;
                        byte[] wordAddBytes = {(byte) (wordAdd >> 8), (byte) wordAdd};
                        ConvertUtils.hexStringToBytes(writeData);
                        String cmd = SendToPacket.pack(new String[]{toHex2Len((byte) (wordLen & 0xff)), toHex2Len(epcLen),
                                epcStr, toHex2Len(bank), ByteUtil.bytes2HexString(wordAddBytes), writeData, password,
                                toHex2Len(0), "", toHex2Len(0), ""});
                        iRet = setCMDArgForIntResult(CommandProt.WRITE_TAG_EXT, cmd);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    log("writeTagExt:" + iRet + "   Throwable:" + e.getMessage());
                }
                return iRet;
            }
            log("writeTagExt:  255    isEmpty");
            return 255;
        }
        return -1;
    }

}
