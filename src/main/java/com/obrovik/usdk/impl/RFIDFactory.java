/*
 * Declares the operations an RFID reader backend must provide: opening and closing a BLE or
 * serial-port link, running continuous, single and LED inventories, and reading, writing, locking,
 * killing and erasing tags chosen by EPC, TID or a mask. It also covers ISO 18000-6B tag access
 * and getting or setting reader parameters such as power, profile, session, Q value, frequency
 * region and scene mode. Most operations report their outcome as an int or a result object rather
 * than by throwing, and tag EPCs, TIDs and access passwords are passed as strings. The interface
 * holds no state or code, so each implementation decides how calls reach the hardware and what the
 * returned codes mean.
 */
package com.obrovik.usdk.impl;

import android.content.Context;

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
import com.obrovik.usdk.listener.DataCallback;
import com.obrovik.usdk.listener.InitListener;
import com.obrovik.usdk.rfid.aidl.IRfidCallback;
import com.obrovik.usdk.rfid.aidl.RfidDate;

import java.util.ArrayList;
import java.util.List;

public interface RFIDFactory {
    /**
     * Returns nothing, so the result of the BLE connection reaches the caller only through the
     * given InitListener, unlike connectSerialPort, which returns a boolean directly.
     */
    public void connectBLE(Context context, String address, InitListener listener);

    public boolean connectSerialPort();

    public boolean disConnect();

    public void enableLog(boolean enable);

    public int scanRfid();

    public int startRead();

    /**
     * The memory bank is a raw int here, while setQueryMemoryBank takes the QueryMemBank enum, so
     * callers must supply the numeric bank value themselves.
     */
    public int startInventory(int memBank);

    public int stopInventory();

    /**
     * The epcs list names the tags this LED inventory works with; stopInventoryLed is the matching
     * stop call, as stopInventory is for startInventory.
     */
    public int startInventoryLed(int bank, List<String> epcs);

    public int stopInventoryLed();

    public int inventorySingle();

    /**
     * Returns the 6B tags as an ArrayList, while iso180006BInventorySingle returns a single Tag6B.
     */
    public ArrayList<Tag6B> iso180006BInventory();

    public Tag6B iso180006BInventorySingle();

    /**
     * The 6B methods address a tag by the address string rather than by an EPC; the read returns
     * its data as a String, while the write, lock and lock-query calls return an int.
     */
    public String iso180006BReadTag(String address, int startAddress, int lenght);

    public int iso180006BWriteTag(String address, int startAddress, int lenght, String data);

    public int iso180006BLockTag(String address, int startAddress);

    public int iso180006BQueryLockTag(String address, int startAddress, int dataLenght);

    /**
     * readTag and readTagExt share one parameter list and both return a TagResult; readDataByTid
     * takes the same bank, address, length and password but selects by TID and returns a plain
     * String.
     */
    public TagResult readTag(String epc, int memBank, int address, int length, String accessPassword);

    /**
     * Despite its get prefix this takes write-style arguments (data, bank, address, length) plus a
     * timeout and a mask bank, and returns an int; setShortRangeFlag takes a different parameter
     * set.
     */
    public int getShortRangeFlag(int timeout, String epcId, String accessPassword, int memBank, int address, int length, String data, int maskmembank);

    public TagResult readTagExt(String epc, int memBank, int address, int length, String accessPassword);

    public int protectedMode(String epc, int lockBank, String accessPassword);

    public int killTag(String epc, String password);

    public int killTagByTid(String tid, String password);

    /**
     * lockTag and lockbyTID take the same values in different orders: lockbyTID puts the password
     * last, after lockMembbank and lockType, so positional arguments must not be copied between
     * them.
     */
    public int lockTag(String epc, String password, int lockMembbank, int lockType);

    public int lockbyTID(String tid, int lockMembbank, int lockType, String password);

    /**
     * writeTag and writeTagExt share one signature; writeTagByTid reorders the same values to
     * password, membank, address, data, tid.
     */
    public int writeTag(String epc, String password, int writeMembank, int writeAddr, String data);

    public int setShortRangeFlag(int mode, String password, String epc, int writeMemBank, int writeAddr, int writeDatalength, String writeData, int epcLength, int marginTime);

    public int writeTagExt(String epc, String password, int writeMembank, int writeAddr, String data);

    /**
     * writeEpc and writeEpcString take no EPC or TID to select a tag, only a password and data,
     * unlike writeTagEpc and writeTagEpcByTid.
     */
    public int writeEpc(String password, String data);

    public int writeEpcString(String password, String data);

    public int writeTagEpc(String epc, String accessPassword, String epcData);

    public int writeTagEpcByTid(String tid, String accessPassword, String epcData);

    public int lightUpLedTag(String epc, String password, int durationMs);

    /**
     * All six arguments are plain ints, so a swapped membank, address or wordLen still compiles;
     * inventoryOnceMix replaces the last one with match bytes, an explicit match length and a
     * password.
     */
    public int inventoryOnce(int membank, int address, int wordLen, int outime, int antid, int time);

    public int inventoryOnceMix(int membank, int address, int wordLen, int outime, int antid, byte[] inventorymatchData, int inventorymatchDatalength, String password);

    /**
     * Takes eleven positional arguments, four of them strings (password, matchEpc, matchData,
     * matchTid), so argument order must follow this declaration exactly.
     */
    public int marginRead(int mode, String password, int matchEpcLength, int membank, int address, String matchEpc, String matchData, int offset, int matchRssi, int loop, String matchTid);

    /**
     * The first values describe the bank, address, length and data to write, and the four match
     * values pick the tag; maskReadTag uses the same split for reads.
     */
    public int maskWriteTag(int membank, String password, int address, int length, String writeData, int matchMembank, int matchAddress, int matchLength, String matchData);

    public String readDataByTid(String tid, int membank, int address, int length, String accessPassword);

    public int writeTagByTid(String password, int membank, int address, String writeData, String tid);

    public TagResult maskReadTag(int membank, int address, int length, String accessPassword, int matchMembank, int matchAddress, int matchLength, String matchData);

    public int startInventoryLedMix(int membank, List<String> matchEpcs);

    public int inventoryExtMix(int membank, int address, int length, int time, String matchData);

    public int setRange(int range);

    public int getRange();

    public int setTagQueting(int mode, int value);

    public int getTagQueting();

    /**
     * Frequencies go in as three ints, while getFrequencyRegion returns an RfidDate rather than
     * those ints.
     */
    public int setFrequencyRegion(int startF, int endF, int spacingF);

    public RfidDate getFrequencyRegion();

    public String getFirmwareVersion();

    public ExVersionInfo getEx10Version();

    public String getReaderTemperature();

    public String getDeviceId();

    public int moduleReboot();

    public String[] getReaderProtectedMode();

    /**
     * The reader password is an int here and adminPassword a String, unlike the tag methods, which
     * take String passwords.
     */
    public int setReaderProtectedMode(int password, int bool, String adminPassword);

    /**
     * The caller allocates antsStatus and passes it in; the method returns an int, not the array.
     */
    public int getCheckAnt(byte[] antsStatus);

    public int setCheckAnt(int checkStatus);

    public int sendCommand(byte[] data);

    public int setProfile(int profile);

    public int getProfile();

    public int setExtProfile(int mode);

    public int getExtProfile();

    public int setBaudRate(int baudrate);

    public int setOutputPower(int outputPower);

    public int getOutputPower();

    public int getSupportMaxOutputPower();

    public boolean isLive();

    public int setImpinjScanIDParam(int id, int qtCtrl, int size, String word);

    public int getImpinjScanIDParam(int id, int qtCtrl, String word);

    public int setImpinjScanParam(int id, int qtCtrl, int size, int action, int target, int memoryBank, int matchLen);

    public int getImpinjScanParam(int id, int qtCtrl, int action, int target, int memoryBank, int matchLen);

    public int setInventoryMatchData(int inventoryMode, List<String> matchData);

    public void isDuplicateData(boolean isReset);

    public int setQueryMemoryBank(QueryMemBank memBank, int ptr, int len);

    public QueryMemBank getQueryMemoryBank();

    public AuthRes authenticate(String csi, String message);

    public int setInventoryParameter(RfidParameter rfidParameter);

    public boolean supportSettingInvParamter();

    public RfidParameter getInventoryParameter();

    public void unregisterCallback(IRfidCallback iRfidCallback, int reqId);

    public void registerCallback(IRfidCallback iRfidCallback, int reqId);

    public void addDataCallback(DataCallback dataCallback);

    public boolean isConnected();

    public int measureReturnLoss(byte[] data);

    public int getPowerBoost();

    public int setPowerBoost(int power);

    public int setScanInterval(int time);

    public int getScanInterval();

    public int getInventoryRssiLimit();

    public boolean isSupportInventoryRssiLimit();

    public int setInventoryRssiLimit(int rssiLimit);

    public int setInventoryWithSession(int session);

    public int setInventoryWithScanTime(int scantime);

    public int setInventoryWithStartQvalue(int startQValue);

    /**
     * Overload of the single-argument setter that also takes minimum and maximum Q values,
     * matching getInventoryWithMinQvalue and getInventoryWithMaxQvalue.
     */
    public int setInventoryWithStartQvalue(int startQValue, int minQValue, int maxQValue);

    public int setInventoryWithTarget(int targetValue);

    public int setInventoryWithPassword(String passwordValue);

    public int getInventoryWithSession();

    public int getInventoryWithScanTime();

    public int getInventoryWithStartQvalue();

    public int getInventoryWithMinQvalue();

    public int getInventoryWithMaxQvalue();

    public int getInventoryWithTarget();

    public String getInventoryWithPassword();

    public int enableRF(boolean enable);

    public ParterInfo getParterInfo();

    public boolean isProt();

    public boolean isReaderInit();

    public int getModuleType();

    public int getLBTforJPVaule();

    public int getFocus();

    public int setFocus(int value);

    public InventorySceneMode getInventoryMode();

    public int setDYNProfEspecEnable(boolean enable);

    public boolean getDYNProfEspecEnable();

    public int setDYNProfEspecVaule(int value);

    public int getDYNProfEspecVaule();

    /**
     * Interface methods are implicitly public, so this declaration without the modifier has the
     * same visibility as its neighbours.
     */
    int setLBTforJPVaule(int value);

    public int startSceneMode(int time);

    public int stopSceneMode();

    public int setInventorySceneMode(InventorySceneMode mode);

    public int eraseTag(String epc, String password, int membank, int wordpt, int count);

    public Tag6C FindEPC(String epc);

    public Tag6C FindTID(String tid);

    public Tag6C FindEPCByMask(int membank, int ptr, int dataLen, String match);

    public Tag6C FindEPC2(String epc);

    public Tag6C FindEPC2ByMask(int membank, int ptr, int dataLen, String match);

    public int GetReaderType();

    public int setCfgParameter(int option, int mode, String data,int len);

    /**
     * data and len are caller-supplied arrays, so the implementation can write results into them
     * while the int return carries a separate value.
     */
    public int getCfgParameter(int option, byte[] data,int[] len);

    public int getDwellTime();

    public int setDwellTime( int mode);

    public int clearMask();

    public int addMask(int membank, int ptr, int dataLen, String match);

    public int clearCfgMask();

    public int setCfgMask(int membank, int ptr, int dataLen, String match);

    public int resetConfigToDefaults();

    public WorkRegion getWorkRegion();

    /**
     * SetWorkRegion is overloaded three ways, taking four bytes, one int or a String, and Java
     * picks by argument types, so passing a single byte widens it and selects the int form.
     */
    public int SetWorkRegion(byte region,byte bandchannel,byte startc,byte endc);

    public int SetWorkRegion(int region);

    public CustomRegionBean getCustomRegion();

    /**
     * getCustomRegion returns a CustomRegionBean, while this setter takes five separate ints with
     * dwell last.
     */
    public int setCustomRegion(int start, int center, int counts, int interval_frequency, int dwell);

    public int SetWorkRegion(String customRegion);
}
