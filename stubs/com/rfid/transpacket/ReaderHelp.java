package com.rfid.transpacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the royalRay UHF reader library (vendor library driving the module on a serial
 * port; not available). Results are status codes: 0 success, else an error.
 * <ul>
 * <li>Inventory: StartRead delivers each tag of {@link TagSource} (what the user gave) to the
 * callback on a reader thread; StopRead ends the inventory with StopReadCallBack.
 * InventorySingle_G2 and ScanRfid deliver them once, on the calling thread.</li>
 * <li>Settings the SDK writes (parameters, power, region, profile, configuration words...) are
 * kept and read back as written; before any write they read as zero.</li>
 * <li>Module identity: reader type and firmware come from the system properties
 * {@code rfid.reader.type} (default 0x71) and {@code rfid.reader.firmware} ("major.minor",
 * default 2.0).</li>
 * <li>Tag memory access (read, write, lock, kill, 6B access) is not simulated: it answers
 * {@link #NO_TAG}; FindEPC/FindTID find a given tag only among the input tags.</li>
 * </ul>
 */
public class ReaderHelp {
    /** The module's answer when no tag could be operated on. */
    public static final int NO_TAG = 0xFB;
    /** The answer while the reader is not connected. */
    public static final int NOT_CONNECTED = 0x30;

    private volatile boolean connected;
    private volatile TagCallback callback;
    private volatile Thread reading;
    private ReaderParameter parameter = new ReaderParameter();
    private final Map<String, byte[]> settings = new HashMap<>();
    private final List<MaskClass> masks = new ArrayList<>();

    public int Connect(String port, int baudRate, int logSwitch) {
        connected = true;
        return 0;
    }

    public int DisConnect() {
        StopRead();
        connected = false;
        return 0;
    }

    public boolean isConnect() {
        return connected;
    }

    public void SetCallBack(TagCallback callback) {
        this.callback = callback;
    }

    public int StartRead() {
        if (!connected) {
            return NOT_CONNECTED;
        }
        if (reading != null) {
            return 0;
        }
        final List<ReadTag> tags = TagSource.read();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                TagCallback cb = callback;
                for (ReadTag tag : tags) {
                    if (reading != Thread.currentThread()) {
                        return;
                    }
                    if (cb != null) {
                        cb.tagCallback(tag);
                    }
                }
            }
        }, "ReaderHelp-read");
        reading = t;
        t.start();
        return 0;
    }

    public int StopRead() {
        Thread t = reading;
        if (t == null) {
            return 0;
        }
        reading = null;
        try {
            t.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        TagCallback cb = callback;
        if (cb != null) {
            cb.StopReadCallBack();
        }
        return 0;
    }

    public int InventorySingle_G2() {
        return deliverOnce();
    }

    public int ScanRfid() {
        return deliverOnce();
    }

    public int InventoryOnce(byte runTime, byte runNum, byte qValue, byte session, byte target, byte scanTime,
                             byte ant) {
        return deliverOnce();
    }

    private int deliverOnce() {
        if (!connected) {
            return NOT_CONNECTED;
        }
        TagCallback cb = callback;
        for (ReadTag tag : TagSource.read()) {
            if (cb != null) {
                cb.tagCallback(tag);
            }
        }
        return 0;
    }

    public synchronized ReaderParameter GetInventoryPatameter() {
        return parameter;
    }

    public synchronized int SetInventoryPatameter(ReaderParameter p) {
        if (p != null) {
            parameter = p;
        }
        return 0;
    }

    public int GetReaderType() {
        return Integer.decode(System.getProperty("rfid.reader.type", "0x71"));
    }

    public int GetReaderInformation(byte[] version, byte[] power, byte[] band, byte[] maxFre, byte[] minFre) {
        if (!connected) {
            return NOT_CONNECTED;
        }
        String[] fw = System.getProperty("rfid.reader.firmware", "2.0").split("\\.");
        version[0] = (byte) Integer.parseInt(fw[0]);
        version[1] = (byte) (fw.length > 1 ? Integer.parseInt(fw[1]) : 0);
        power[0] = (byte) parameter.Power;
        byte[] region = get("WorkRegion", 3);
        band[0] = region[0];
        maxFre[0] = region[1];
        minFre[0] = region[2];
        return 0;
    }

    public int GetEx10Version(byte[] version, byte[] chipType) {
        return fill("Ex10Version", version, chipType);
    }

    public int SetRfPower(byte power) {
        parameter.Power = power & 0x7F;
        return 0;
    }

    public int SetWorkRegion(byte flag, byte band, byte maxFre, byte minFre) {
        return put("WorkRegion", band, maxFre, minFre);
    }

    public int GetWorkRegion(byte[] band, byte[] maxFre, byte[] minFre) {
        return fill("WorkRegion", band, maxFre, minFre);
    }

    public int SetRegion(byte band, byte maxFre, byte minFre) {
        return put("WorkRegion", band, maxFre, minFre);
    }

    public int SetCustomRegion(byte flag, int band, int freSpace, int freNum, int startFre) {
        customRegion = new int[]{band, freSpace, freNum, startFre};
        return 0;
    }

    private int[] customRegion = new int[4];

    public int GetCustomRegion(int[] band, int[] freSpace, int[] freNum, int[] startFre) {
        band[0] = customRegion[0];
        freSpace[0] = customRegion[1];
        freNum[0] = customRegion[2];
        startFre[0] = customRegion[3];
        return 0;
    }

    /** The region table line of a country, as the SDK reads it. */
    public String GetRegionInformation(String country) {
        return com.obrovik.usdk.rfid.util.FBCalculationUtils.GetRegionInformation(country);
    }

    public int SetProfile(byte profile) {
        return put("Profile", profile);
    }

    public int GetProfile(byte[] profile) {
        return fill("Profile", profile);
    }

    public int SetExtProfile(byte flag, int profile) {
        extProfile = profile;
        return 0;
    }

    private int extProfile;

    public int GetExtProfile(int[] profile) {
        profile[0] = extProfile;
        return 0;
    }

    public int SetCfgParameter(byte opt, byte address, byte[] data, int len) {
        byte[] copy = new byte[len];
        System.arraycopy(data, 0, copy, 0, Math.min(len, data.length));
        settings.put("Cfg" + address, copy);
        return 0;
    }

    public int GetCfgParameter(byte address, byte[] data, int[] len) {
        byte[] v = settings.get("Cfg" + address);
        if (v == null) {
            len[0] = 0;
            return 0;
        }
        System.arraycopy(v, 0, data, 0, Math.min(v.length, data.length));
        len[0] = v.length;
        return 0;
    }

    public int SetCheckAnt(byte check) {
        return put("CheckAnt", check);
    }

    public int GetCheckAnt(byte[] check) {
        return fill("CheckAnt", check);
    }

    public int SetPowerBoost(byte flag, byte boost) {
        return put("PowerBoost", boost);
    }

    public int GetPowerBoost(byte[] boost) {
        return fill("PowerBoost", boost);
    }

    public int SetPowerOffset(byte level, byte offset) {
        return put("PowerOffset", (byte) 1, offset);
    }

    public int GetPowerOffset(byte[] written, byte[] offset) {
        return fill("PowerOffset", written, offset);
    }

    public int SetTagFocus(byte flag, byte focus) {
        return put("TagFocus", focus);
    }

    public int GetTagFocus(byte[] focus) {
        return fill("TagFocus", focus);
    }

    public int SetTagQueting(byte flag, byte enable) {
        return put("TagQueting", enable);
    }

    public int GetTagQueting(byte[] enable) {
        return fill("TagQueting", enable);
    }

    public int SetReaderProtectedMode(byte flag, byte mode, byte[] password) {
        put("ProtectedPwd", password);
        return put("ProtectedMode", mode);
    }

    public int GetReaderProtectedMode(byte[] mode, byte[] password) {
        fill("ProtectedPwd", password);
        return fill("ProtectedMode", mode);
    }

    public int SetImpinjScanParam(byte flag, byte interval, byte rssiSnr, byte freqThreshold, byte a, byte b,
                                  byte c) {
        return put("ImpinjScan", interval, rssiSnr, freqThreshold, a, b, c);
    }

    public int GetImpinjScanParam(byte[] interval, byte[] rssiSnr, byte[] freqThreshold, byte[] a, byte[] b,
                                  byte[] c) {
        return fill("ImpinjScan", interval, rssiSnr, freqThreshold, a, b, c);
    }

    public int SetImpinjScanIDParam(byte flag, byte interval, byte phases, byte[] prefix) {
        put("ImpinjScanIDPrefix", prefix);
        return put("ImpinjScanID", interval, phases);
    }

    public int GetImpinjScanIDParam(byte[] interval, byte[] phases, byte[] prefix) {
        fill("ImpinjScanIDPrefix", prefix);
        return fill("ImpinjScanID", interval, phases);
    }

    public int SetShortRangeFlag(byte mem, byte[] pwd, byte[] fe, byte wordAdd, byte[] mask, byte maskLen,
                                 byte[] data, byte flag, byte enable, byte[] err) {
        return put("ShortRange", flag, enable);
    }

    public int GetShortRangeFlag(byte mem, byte[] pwd, byte[] fe, byte wordAdd, byte[] mask, byte maskLen,
                                 byte[] data, byte flag, byte[] enable, byte[] err) {
        return fill("ShortRange", new byte[1], enable);
    }

    public int SetBaudRate(int baudRate) {
        return 0;
    }

    public void SetLogSwitch(int logSwitch) {
    }

    public int RFControll(byte on) {
        return put("RF", on);
    }

    public int AddMaskList(MaskClass mask) {
        masks.add(mask);
        return 0;
    }

    public int ClearMaskList() {
        masks.clear();
        return 0;
    }

    public int SetInventoryMatchData(byte flag, ArrayList<MaskClass> list) {
        masks.clear();
        if (list != null) {
            masks.addAll(list);
        }
        return 0;
    }

    public int StartInventoryLed(int memBank, ArrayList<MaskClass> list, int type) {
        SetInventoryMatchData((byte) 0, list);
        return StartRead();
    }

    public int StopInventoryLed() {
        return StopRead();
    }

    public int StartSceneMode(byte scene) {
        put("SceneMode", scene);
        return StartRead();
    }

    public int StopSceneMode() {
        return StopRead();
    }

    public int InventoryMix_G2(byte qValue, byte session, byte maskMem, byte maskAdr, byte maskLen, byte[] mask,
                               byte readMem, byte[] readAdr) {
        return deliverOnce();
    }

    public int InventoryExtMix(int memBank, int sa1, int l1, int sa2, byte[] mask, byte[] data) {
        return deliverOnce();
    }

    /** The input tag with this EPC, or null when it is not in the field. */
    public ReadTag FindEPC(String epc) {
        for (ReadTag t : TagSource.read()) {
            if (t.epcId.equalsIgnoreCase(epc)) {
                return t;
            }
        }
        return null;
    }

    public ReadTag FindEPC2(String epc) {
        return FindEPC(epc);
    }

    /** The first input tag whose EPC (hex) holds the mask. */
    public ReadTag FindEPC(byte memBank, int bitAddress, int bitLength, byte[] mask) {
        StringBuilder hex = new StringBuilder();
        for (byte b : mask) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        for (ReadTag t : TagSource.read()) {
            if (t.epcId.contains(hex)) {
                return t;
            }
        }
        return null;
    }

    public ReadTag FindEPC2(byte memBank, int bitAddress, int bitLength, byte[] mask) {
        return FindEPC(memBank, bitAddress, bitLength, mask);
    }

    /** The input tag whose data (the memory the input gives) is this TID. */
    public ReadTag FindTID(String tid) {
        for (ReadTag t : TagSource.read()) {
            if (tid != null && tid.equalsIgnoreCase(t.memId)) {
                return t;
            }
        }
        return null;
    }

    public String GetDeviceID() {
        return System.getProperty("rfid.reader.id", "");
    }

    public String GetRFIDTempreture() {
        return System.getProperty("rfid.reader.temperature", "");
    }

    public int MeasureReturnLoss(byte[] returnLoss, byte ant, byte[] response) {
        return NO_TAG;
    }

    public int ReadData_G2(byte enum1, byte[] epc, byte mem, byte wordPtr, byte num, byte[] pwd, byte maskMem,
                           byte[] maskAdr, byte maskLen, byte[] maskData, byte[] data, byte[] err) {
        return NO_TAG;
    }

    public int ExtReadData_G2(byte enum1, byte[] epc, byte mem, byte[] wordPtr, byte num, byte[] pwd, byte maskMem,
                              byte[] maskAdr, byte maskLen, byte[] maskData, byte[] data, byte[] err) {
        return NO_TAG;
    }

    public int WriteData_G2(byte wNum, byte eNum, byte[] epc, byte mem, byte wordPtr, byte[] data, byte[] pwd,
                            byte maskMem, byte[] maskAdr, byte maskLen, byte[] maskData, byte[] err) {
        return NO_TAG;
    }

    public int WriteData_G2(String data, String epc, byte mem, byte wordPtr, String pwd) {
        return NO_TAG;
    }

    public int WriteData_G2(String data, String epc, byte mem, int wordPtr, String pwd) {
        return NO_TAG;
    }

    public int ExtWriteData_G2(byte wNum, byte eNum, byte[] epc, byte mem, byte[] wordPtr, byte[] data, byte[] pwd,
                               byte maskMem, byte[] maskAdr, byte maskLen, byte[] maskData, byte[] err) {
        return NO_TAG;
    }

    public int WriteEPC_G2(byte wNum, byte[] pwd, byte[] epc, byte[] err) {
        return NO_TAG;
    }

    public int WriteEPC_G2(String epc, String pwd) {
        return NO_TAG;
    }

    public int MarginRead_G2(byte eNum, byte[] epc, byte mem, int wordPtr, byte num, byte[] data, byte[] pwd,
                             byte maskMem, byte[] maskAdr, byte maskLen, byte[] maskData, byte[] err) {
        return NO_TAG;
    }

    public int Lock_G2(byte eNum, byte[] epc, byte select, byte protect, byte[] pwd, byte[] err) {
        return NO_TAG;
    }

    public int LockbyTID(byte tNum, byte[] tid, byte select, byte protect, byte[] pwd, byte[] err) {
        return NO_TAG;
    }

    public int Kill_G2(byte eNum, byte[] epc, byte[] pwd, byte[] err) {
        return NO_TAG;
    }

    public int KillbyTID(byte tNum, byte[] tid, byte[] pwd, byte[] err) {
        return NO_TAG;
    }

    public int BlockErase_G2(byte eNum, byte[] epc, byte mem, byte wordPtr, byte num, byte[] pwd, byte[] err) {
        return NO_TAG;
    }

    public int Authenticate_G2(String epc, byte a, byte b, byte c, byte d, byte[] e, byte[] f, byte[] g, byte[] h,
                               int[] len) {
        return NO_TAG;
    }

    public int Protected_mode_G2(String epc, byte mode, byte[] pwd, int[] err) {
        return NO_TAG;
    }

    public String ReadDataByTID(String tid, byte mem, byte wordPtr, byte num, byte[] pwd) {
        return null;
    }

    public int WriteDataByTID(String tid, byte mem, byte wordPtr, byte[] pwd, String data) {
        return NO_TAG;
    }

    public int LedOn_kx2005x(String pwd, String tid, byte time) {
        return NO_TAG;
    }

    public int InventorySingle_6B(byte[] uid) {
        return NO_TAG;
    }

    public int InventoryMutiple_6B(byte condition, byte address, byte mask, byte[] data, byte[] uids, int[] count) {
        count[0] = 0;
        return NO_TAG;
    }

    public int ReadData_6B(byte address, byte[] uid, byte num, byte[] data) {
        return NO_TAG;
    }

    public int WriteData_6B(byte address, byte[] uid, byte num, byte[] data) {
        return NO_TAG;
    }

    public int Lock_6B(byte address, byte[] uid) {
        return NO_TAG;
    }

    public int CheckLock_6B(byte address, byte[] uid, byte[] state) {
        return NO_TAG;
    }

    /** Firmware files cannot be written to a module that is not there: always refused. */
    public int UpdateReaderFirmware(String port, int baudRate, UpdateCallback callback, String path, byte[] data,
                                    int type) {
        return NOT_CONNECTED;
    }

    public int UpdateEx10ChipFirmware(UpdateCallback callback, byte[] data) {
        return NOT_CONNECTED;
    }

    private int put(String key, byte... values) {
        settings.put(key, values.clone());
        return 0;
    }

    private byte[] get(String key, int size) {
        byte[] v = settings.get(key);
        return v != null ? v : new byte[size];
    }

    private int fill(String key, byte[]... outs) {
        byte[] v = settings.get(key);
        if (v == null) {
            return 0;
        }
        if (outs.length == 1) {
            System.arraycopy(v, 0, outs[0], 0, Math.min(v.length, outs[0].length));
            return 0;
        }
        for (int i = 0; i < outs.length && i < v.length; i++) {
            outs[i][0] = v[i];
        }
        return 0;
    }
}
