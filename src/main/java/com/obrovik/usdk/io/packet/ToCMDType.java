/*
 * Turns decoded reader replies into side effects. pullCMD splits a raw receive buffer into
 * ResultBean frames, and dealCMD routes each TO_CMD frame by matching its res03 text against
 * CommandProt command strings. Most replies are cut down to a payload by the private addCacheData
 * helpers and stored in CacheData under the command's enum ordinal, where the caller that issued
 * the command can pick them up. The remaining replies (key state, battery, manual power and sleep,
 * offline transfer) go instead to listeners or flags on the ProtocolReaderManager singleton.
 * Get-style replies are split on '?' and set-style replies on '!'.
 */
package com.obrovik.usdk.io.packet;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.obrovik.usdk.io.bean.ResultBean;
import com.obrovik.usdk.io.queue.CacheData;
import com.obrovik.usdk.io.rfid.ByteUtil;
import com.obrovik.usdk.io.rfid.ProtocolReaderManager;
import com.obrovik.usdk.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless dispatcher apart from the static main-thread Handler; every method is static and works
 * on the ResultBean it is given.
 */
public class ToCMDType {
    /**
     * Message code for the scan-key event that dealCMD posts to mHandler.
     */
    private static final int MSG_KEYCODE = 0;
    private static final int MSG_BATTERY = 1;
    /**
     * Bound to the main looper, so handleMessage, and the key listener it calls, runs on the UI
     * thread no matter which thread called dealCMD. Being static, it lives as long as the class.
     */
    @SuppressLint("HandlerLeak")
    private static Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only MSG_KEYCODE is acted on; any other what-code falls through to default and is
            // ignored.
            switch (msg.what) {
                case MSG_KEYCODE:
                    if (ProtocolReaderManager.getInstance().getKeyEventListener() != null) {
                        // The listener is fetched again here because it may have been cleared
                        // after the message was posted. The key code passed is this constant, and
                        // arg1 is not read. arg2 carries the state, where 1 means true and
                        // anything else means false.
                        ProtocolReaderManager.getInstance().getKeyEventListener().event(523, msg.arg2 == 1);
                    }
                    break;
                default:
                    break;
            }
        }

    };


    /**
     * Routes one parsed reply to its handler. The frame's res03 text is tested against each
     * command string in turn, and only the first branch whose string it contains runs. Every
     * failure inside is caught at the end, so a bad frame never escapes to the caller.
     */
    public static void dealCMD(ResultBean resultBean) {
        try {
            // A null bean is ignored. A bean with a null type would throw on equals below, and the
            // outer catch would then swallow that.
            if (resultBean == null) {

                return;
            }
            // Only frames tagged TO_CMD are command replies. Other frame types are left to other
            // handlers and dropped here.
            if (!resultBean.type.equals(EnumType.ToType.TO_CMD)) {

                return;
            }
            String res03 = resultBean.res03;

            // The chain uses contains, not equals, and stops at the first hit. A reply whose text
            // also contains a command string tested earlier is therefore routed to that earlier
            // branch. Keep this in mind when inserting or reordering branches.
            if (res03.contains(CommandProt.CONTROL_TEST_MODEL.getCmd())) {
                addCacheDataSet(CommandProt.CONTROL_TEST_MODEL, resultBean);
            } else if (res03.contains(CommandProt.CONTROL_LED_POWER_GREEN.getCmd())) {
                addCacheDataSet(CommandProt.CONTROL_LED_POWER_GREEN, resultBean);
            } else if (res03.contains(CommandProt.CONTROL_LED_POWER_RED.getCmd())) {
                addCacheDataSet(CommandProt.CONTROL_LED_POWER_RED, resultBean);
            } else if (res03.contains(CommandProt.CONTROL_LED_MODEL_GREEN.getCmd())) {
                addCacheDataSet(CommandProt.CONTROL_LED_MODEL_GREEN, resultBean);
            } else if (res03.contains(CommandProt.CONTROL_LED_MODEL_RED.getCmd())) {
                addCacheDataSet(CommandProt.CONTROL_LED_MODEL_RED, resultBean);
            } else if (res03.contains(CommandProt.CONTROL_LED_DECODE_GREEN.getCmd())) {
                addCacheDataSet(CommandProt.CONTROL_LED_DECODE_GREEN, resultBean);
            } else if (res03.contains(CommandProt.CONTROL_LED_DECODE_RED.getCmd())) {
                addCacheDataSet(CommandProt.CONTROL_LED_DECODE_RED, resultBean);
            } else if (res03.contains(CommandProt.CONTROL_START_SCAN.getCmd())) {
                addCacheDataSet(CommandProt.CONTROL_START_SCAN, resultBean);
            } else if (res03.contains(CommandProt.CONTROL_START_RFID.getCmd())) {
                addCacheDataSet(CommandProt.CONTROL_START_RFID, resultBean);
            } else if (res03.contains(CommandProt.CONTROL_BEEP.getCmd())) {
                addCacheDataSet(CommandProt.CONTROL_BEEP, resultBean);
            } else if (res03.contains(CommandProt.RESET_FACTORY.getCmd())) {
                addCacheDataSet(CommandProt.RESET_FACTORY, resultBean);
            } else if (res03.contains(CommandProt.CONTROL_POWER_OFF.getCmd())) {
                addCacheDataSet(CommandProt.CONTROL_POWER_OFF, resultBean);
            } else if (res03.contains(CommandProt.CONTROL_VERSION_RFID.getCmd())) {
                addCacheDataGet(CommandProt.CONTROL_VERSION_RFID, resultBean);
            } else if (res03.contains(CommandProt.CONTROL_VERSION_SYSTEM.getCmd())) {
                addCacheDataGet(CommandProt.CONTROL_VERSION_SYSTEM, resultBean);
            } else if (res03.contains(CommandProt.CONTROL_VERSION_BLE.getCmd())) {
                addCacheDataGet(CommandProt.CONTROL_VERSION_BLE, resultBean);
            } else if (res03.contains(CommandProt.CONTROL_GET_SN.getCmd())) {
                addCacheDataGet(CommandProt.CONTROL_GET_SN, resultBean);
            } else if (res03.contains(CommandProt.CONTROL_GET_SCAN_VERSION.getCmd())) {
                addCacheDataGet(CommandProt.CONTROL_GET_SCAN_VERSION, resultBean);
            } else if (res03.contains(CommandProt.CONTROL_GET_SCAN_SN.getCmd())) {
                addCacheDataGet(CommandProt.CONTROL_GET_SCAN_SN, resultBean);
            } else if (res03.contains(CommandProt.CONTROL_GET_RFID_SN.getCmd())) {
                addCacheDataGet(CommandProt.CONTROL_GET_RFID_SN, resultBean);
            } else if (res03.contains(CommandProt.CONTROL_SCAN_OR_RFID_MODE.getCmd())) {
                addCacheDataSet(CommandProt.CONTROL_SCAN_OR_RFID_MODE, resultBean);
            } else if (res03.contains(CommandProt.CONTROL_KEYBOARD_POWER.getCmd())) {
                // Keeps only the text after the last '!'. For "...!OK1" the result is "OK1". If
                // there is no '!', lastIndexOf gives -1, so substring(0) keeps the whole string.
                res03 = res03.substring(res03.lastIndexOf("!") + 1);
                if (ProtocolReaderManager.getInstance().getKeyEventListener() != null) {
                    // OK1 is tested before OK0. A tail holding neither fires no event, and the key
                    // code is passed straight through to the listener.
                    if (res03.contains("OK1"))
                        ProtocolReaderManager.getInstance().getKeyEventListener().event(530, true);
                    else if (res03.contains("OK0"))
                        ProtocolReaderManager.getInstance().getKeyEventListener().event(530, false);
                }
            } else if (res03.contains(CommandProt.CONTROL_KEYBOARD_MODEL.getCmd())) {
                // Same tail-and-flag handling as the branch above, with its own key code.
                res03 = res03.substring(res03.lastIndexOf("!") + 1);
                if (ProtocolReaderManager.getInstance().getKeyEventListener() != null) {
                    if (res03.contains("OK1"))
                        ProtocolReaderManager.getInstance().getKeyEventListener().event(532, true);
                    else if (res03.contains("OK0"))
                        ProtocolReaderManager.getInstance().getKeyEventListener().event(532, false);
                }
            } else if (res03.contains(CommandProt.CONTROL_KEYBOARD_BLE.getCmd())) {
                // Same tail-and-flag handling as the two branches above, with its own key code.
                res03 = res03.substring(res03.lastIndexOf("!") + 1);
                if (ProtocolReaderManager.getInstance().getKeyEventListener() != null) {
                    if (res03.contains("OK1"))
                        ProtocolReaderManager.getInstance().getKeyEventListener().event(531, true);
                    else if (res03.contains("OK0"))
                        ProtocolReaderManager.getInstance().getKeyEventListener().event(531, false);
                }
            } else if (res03.contains(CommandProt.CONTROL_KEYBOARD_SCAN.getCmd())) {
                // Unlike the other keyboard branches, this one delivers its event on the main
                // thread through mHandler rather than calling the listener directly.
                res03 = res03.substring(res03.lastIndexOf("!") + 1);
                if (ProtocolReaderManager.getInstance().getKeyEventListener() != null) {
                    // Defaults to true, so a tail with neither OK1 nor OK0 still posts an event
                    // reporting the key as on.
                    boolean isOpen = true;
                    if (res03.contains("OK1")) {
                        isOpen = true;
                    } else if (res03.contains("OK0")) {
                        isOpen = false;
                    }

                    // key events are delivered on the main thread
                    if (mHandler != null) {
                        // obtainMessage reuses a pooled Message. The state travels in arg2 as 1 or
                        // 0, and handleMessage reads only that field.
                        Message msg = mHandler.obtainMessage(MSG_KEYCODE);
                        msg.arg1 = 523;
                        msg.arg2 = isOpen ? 1 : 0;
                        mHandler.sendMessage(msg);
                    }
                }
            } else if (res03.contains(CommandProt.BATTERY_IS_CHANGE_CALLBACK.getCmd())) {
                // Battery-change notices report 1 for OK1 and 0 for OK0 to the battery listener.
                // Any other tail reports nothing.
                res03 = res03.substring(res03.lastIndexOf("!") + 1);
                if (ProtocolReaderManager.getInstance().getBatteryGripListener() != null) {
                    if (res03.contains("OK1"))
                        ProtocolReaderManager.getInstance().getBatteryGripListener().isChange(1);
                    else if (res03.contains("OK0"))
                        ProtocolReaderManager.getInstance().getBatteryGripListener().isChange(0);
                }
            } else if (res03.contains(CommandProt.BATTERY_PERCENT_CALLBACK.getCmd())) {
                // The same cut-after-last-'!' step isolates the status text before the level is
                // read.
                res03 = res03.substring(res03.lastIndexOf("!") + 1);
                if (ProtocolReaderManager.getInstance().getBatteryGripListener() != null) {
                    if (res03.contains("OK")) {
                        // Takes the digits after the last "OK". For a tail of "OK85" the level is
                        // "85" and the result is 85.
                        String level = res03.substring(res03.lastIndexOf("OK") + 2);
                        int batteryPrecent;
                        try {
                            batteryPrecent = Integer.parseInt(level);
                        } catch (Exception e) {
                            // An empty or non-numeric level, for example a bare "OK", becomes -50.
                            // The listener is still called with that value, so it must treat -50
                            // as unreadable.
                            batteryPrecent = -50;
                            Log.e("TAG", "Exception batteryPrecent : " + res03 + "   Ex :" + e.getMessage());
                        }
                        ProtocolReaderManager.getInstance().getBatteryGripListener().level(batteryPrecent);
                    }
                }
            } else if (res03.contains(CommandProt.CONTROL_MAUANL_POWER_OFF.getCmd())) {
                Log.v("TAG", "turn off ");
                // A manual power-off reports 1 to the boot listener, while the power-on branch
                // below reports 0.
                if (ProtocolReaderManager.getInstance().getBootGripListener() != null) {
                    ProtocolReaderManager.getInstance().getBootGripListener().shutdown(1);
                }
            } else if (res03.contains(CommandProt.CONTROL_MAUANL_POWER_ON.getCmd())) {
                Log.v("TAG", "turn on ");
                if (ProtocolReaderManager.getInstance().getBootGripListener() != null) {
                    ProtocolReaderManager.getInstance().getBootGripListener().shutdown(0);
                }
                // Runs on every power-on reply, even when no boot listener is registered.
                ProtocolReaderManager.getInstance().setSharePreParameter();
            } else if (res03.contains(CommandProt.CONTROL_MAUANL_SLEEP.getCmd())) {
                Log.v("TAG", "sle");
                // Unlike the keyboard branches, this one searches the whole res03, not the text
                // after '!'. OK0 wins if both appear, and neither leaves the sleep flag unchanged.
                if (res03.contains("OK0"))
                    ProtocolReaderManager.getInstance().setSleepON(false);
                else if (res03.contains("OK1"))
                    ProtocolReaderManager.getInstance().setSleepON(true);
            } else if (res03.contains(CommandProt.BATTERY_ELECTRIC_QUANTITY.getCmd())) {
                // Battery queries are get-style replies, so the cached value is whatever follows
                // the first '?'.
                addCacheDataGet(CommandProt.BATTERY_ELECTRIC_QUANTITY, resultBean);
            } else if (res03.contains(CommandProt.BATTERY_VOLTAGE.getCmd())) {
                addCacheDataGet(CommandProt.BATTERY_VOLTAGE, resultBean);
            } else if (res03.contains(CommandProt.BATTERY_ELECTRIC_CURRENT.getCmd())) {
                addCacheDataGet(CommandProt.BATTERY_ELECTRIC_CURRENT, resultBean);
            } else if (res03.contains(CommandProt.BATTERY_IS_CHANGE.getCmd())) {
                addCacheDataGet(CommandProt.BATTERY_IS_CHANGE, resultBean);
            } else if (res03.contains(CommandProt.BATTERY_INFO.getCmd())) {
                addCacheDataGet(CommandProt.BATTERY_INFO, resultBean);
            } else if (res03.contains(CommandProt.RFID_ENABLE.getCmd())) {
                addCacheDataSet(CommandProt.RFID_ENABLE, resultBean);
            } else if (res03.contains(CommandProt.BATTERY_TEMP.getCmd())) {
                addCacheDataGet(CommandProt.BATTERY_TEMP, resultBean);
            } else if (res03.contains(CommandProt.SET_POWER.getCmd())) {
                addCacheDataSet(CommandProt.SET_POWER, resultBean);
            } else if (res03.contains(CommandProt.GET_POWER.getCmd())) {
                addCacheDataGet(CommandProt.GET_POWER, resultBean);
            } else if (res03.contains(CommandProt.SET_FREQUENCY.getCmd())) {
                addCacheDataSet(CommandProt.SET_FREQUENCY, resultBean);
            } else if (res03.contains(CommandProt.GET_FREQUENCY.getCmd())) {
                addCacheDataGet(CommandProt.GET_FREQUENCY, resultBean);
            } else if (res03.contains(CommandProt.GET_INFO.getCmd())) {
                // GET_INFO caches its payload through the hex-preserving get variant instead of
                // the plain text split.
                addCacheDataGet_Format(CommandProt.GET_INFO, resultBean);
            } else if (res03.contains(CommandProt.GET_TEMP.getCmd())) {
                addCacheDataGet(CommandProt.GET_TEMP, resultBean);
            } else if (res03.contains(CommandProt.READ.getCmd())) {
                // Tag-data reads use the hex-preserving set variant, so a successful result is
                // cached as "OK" plus hex text.
                addCacheDataSet_Format(CommandProt.READ, resultBean);
            } else if (res03.contains(CommandProt.WRITE.getCmd())) {
                addCacheDataSet(CommandProt.WRITE, resultBean);
            } else if (res03.contains(CommandProt.GET_PARAMTER.getCmd())) {
                addCacheDataGet(CommandProt.GET_PARAMTER, resultBean);
            } else if (res03.contains(CommandProt.SET_PARAMTER.getCmd())) {
                addCacheDataSet(CommandProt.SET_PARAMTER, resultBean);
            } else if (res03.contains(CommandProt.INVENTORY.getCmd())) {
                addCacheDataSet(CommandProt.INVENTORY, resultBean);
            } else if (res03.contains(CommandProt.STOP_INVENTORY.getCmd())) {
                addCacheDataSet(CommandProt.STOP_INVENTORY, resultBean);
            } else if (res03.contains(CommandProt.UPGRADES_MCU.getCmd())) {
                // Firmware-upgrade replies are cached whole, with no splitting, so the reader of
                // the cache sees the full res03 text.
                addCacheDataSet_org(CommandProt.UPGRADES_MCU, resultBean);
            } else if (res03.contains(CommandProt.UPGRADES_RFID.getCmd())) {
                addCacheDataSet_org(CommandProt.UPGRADES_RFID, resultBean);
            } else if (res03.contains(CommandProt.KILL_TAG.getCmd())) {
                addCacheDataSet(CommandProt.KILL_TAG, resultBean);
            } else if (res03.contains(CommandProt.LOCK_TAG.getCmd())) {
                addCacheDataSet(CommandProt.LOCK_TAG, resultBean);
            } else if (res03.contains(CommandProt.WRITE_TAG_EXT.getCmd())) {
                addCacheDataSet(CommandProt.WRITE_TAG_EXT, resultBean);
            } else if (res03.contains(CommandProt.READ_TAG_EXT.getCmd())) {
                addCacheDataSet_Format(CommandProt.READ_TAG_EXT, resultBean);
            } else if (res03.contains(CommandProt.GET_READER_TYPE.getCmd())) {
                addCacheDataGet(CommandProt.GET_READER_TYPE, resultBean);
            } else if (res03.contains(CommandProt.WRITE_EPC_STRING.getCmd())) {
                addCacheDataSet(CommandProt.WRITE_EPC_STRING, resultBean);
            } else if (res03.contains(CommandProt.WRITE_TAG_BY_TID.getCmd())) {
                addCacheDataSet(CommandProt.WRITE_TAG_BY_TID, resultBean);
            } else if (res03.contains(CommandProt.SCAN_RFID.getCmd())) {
                addCacheDataSet(CommandProt.SCAN_RFID, resultBean);
            } else if (res03.contains(CommandProt.SET_CUSTOM_REGION.getCmd())) {
                addCacheDataSet(CommandProt.SET_CUSTOM_REGION, resultBean);
            } else if (res03.contains(CommandProt.GET_CUSTOM_REGION.getCmd())) {
                addCacheDataGet(CommandProt.GET_CUSTOM_REGION, resultBean);
            } else if (res03.contains(CommandProt.ADD_MASK.getCmd())) {
                addCacheDataSet(CommandProt.ADD_MASK, resultBean);
            } else if (res03.contains(CommandProt.CLEAR_MASK.getCmd())) {
                addCacheDataSet(CommandProt.CLEAR_MASK, resultBean);
            } else if (res03.contains(CommandProt.READ_DATA_BY_TID.getCmd())) {
                addCacheDataSet_Format(CommandProt.READ_DATA_BY_TID, resultBean);
            } else if (res03.contains(CommandProt.KILL_TAG_BY_TID.getCmd())) {
                addCacheDataSet(CommandProt.KILL_TAG_BY_TID, resultBean);
            } else if (res03.contains(CommandProt.LOCK_TAG_BY_TID.getCmd())) {
                addCacheDataSet(CommandProt.LOCK_TAG_BY_TID, resultBean);
            } else if (res03.contains(CommandProt.INVENTORY_SINGLE.getCmd())) {
                addCacheDataSet(CommandProt.INVENTORY_SINGLE, resultBean);
            } else if (res03.contains(CommandProt.START_INTENTORY_LED.getCmd())) {
                addCacheDataSet(CommandProt.START_INTENTORY_LED, resultBean);
            } else if (res03.contains(CommandProt.STOP_INTENTORY_LED.getCmd())) {
                addCacheDataSet(CommandProt.STOP_INTENTORY_LED, resultBean);
            } else if (res03.contains(CommandProt.MASK_READ_TAG.getCmd())) {
                addCacheDataSet_Format(CommandProt.MASK_READ_TAG, resultBean);
            } else if (res03.contains(CommandProt.MASK_WRITE_TAG.getCmd())) {
                addCacheDataSet(CommandProt.MASK_WRITE_TAG, resultBean);
            } else if (res03.contains(CommandProt.LIGHT_UP_LED_TAG.getCmd())) {
                addCacheDataSet(CommandProt.LIGHT_UP_LED_TAG, resultBean);
            } else if (res03.contains(CommandProt.FIND_EPC.getCmd())) {
                addCacheDataSet_Format(CommandProt.FIND_EPC, resultBean);
            } else if (res03.contains(CommandProt.FIND_EPC2.getCmd())) {
                addCacheDataSet_Format(CommandProt.FIND_EPC2, resultBean);
            } else if (res03.contains(CommandProt.FIND_EPC_MASK.getCmd())) {
                addCacheDataSet(CommandProt.FIND_EPC_MASK, resultBean);
            } else if (res03.contains(CommandProt.FIND_EPC2_MASK.getCmd())) {
                addCacheDataSet(CommandProt.FIND_EPC2_MASK, resultBean);
            } else if (res03.contains(CommandProt.FIND_TID.getCmd())) {
                addCacheDataSet_Format(CommandProt.FIND_TID, resultBean);
            } else if (res03.contains(CommandProt.SET_CHECK_ANT.getCmd())) {
                addCacheDataSet(CommandProt.SET_CHECK_ANT, resultBean);
            } else if (res03.contains(CommandProt.GET_CHECK_ANT.getCmd())) {
                addCacheDataGet(CommandProt.GET_CHECK_ANT, resultBean);
            } else if (res03.contains(CommandProt.PROTECTED_MODE.getCmd())) {
                addCacheDataSet(CommandProt.PROTECTED_MODE, resultBean);
            } else if (res03.contains(CommandProt.SET_CFG_PARAMETER.getCmd())) {
                addCacheDataSet(CommandProt.SET_CFG_PARAMETER, resultBean);
            } else if (res03.contains(CommandProt.GET_CFG_PARAMETER.getCmd())) {
                // Takes the segment between the first and second '?'. A reply with no '?' throws
                // ArrayIndexOutOfBoundsException here, which the outer catch swallows, and nothing
                // is cached.
                String data = res03.split("\\?")[1];
                // On success, the payload is re-read from the hex form of the frame and cached as
                // "OK" followed by hex text. A failure reply caches the plain-text segment
                // instead.
                if (data.contains("OK")) {

                    String temp = resultBean.res03Hex;


                    // A fixed hex marker. The payload is taken as everything after its first
                    // occurrence in res03Hex.
                    String temp_last = "5246444346503F4F4B";
                    int index = temp.indexOf(temp_last);
                    String data_last = temp.substring(index + temp_last.length());
                    // Stored in the same ordinal-keyed slot that the plain path uses, so the
                    // reader must check for the "OK" prefix to tell the two forms apart.
                    CacheData.add(CommandProt.GET_CFG_PARAMETER.ordinal(), "OK" + data_last);

                } else
                    CacheData.add(CommandProt.GET_CFG_PARAMETER.ordinal(), data);

            } else if (res03.contains(CommandProt.START_SCENE_MODE.getCmd())) {
                addCacheDataSet(CommandProt.START_SCENE_MODE, resultBean);
            } else if (res03.contains(CommandProt.STOP_SCENE_MODE.getCmd())) {
                addCacheDataSet(CommandProt.STOP_SCENE_MODE, resultBean);
            } else if (res03.contains(CommandProt.SET_WORK_REGION.getCmd())) {
                addCacheDataSet(CommandProt.SET_WORK_REGION, resultBean);
            } else if (res03.contains(CommandProt.GET_WORK_REGION.getCmd())) {
                addCacheDataGet(CommandProt.GET_WORK_REGION, resultBean);
            } else if (res03.contains(CommandProt.ERASE_TAG.getCmd())) {
                addCacheDataSet(CommandProt.ERASE_TAG, resultBean);
            } else if (res03.contains(CommandProt.AUTH_TAG.getCmd())) {
                // Same pattern as GET_CFG_PARAMETER, but split on '!' and located by its own fixed
                // hex marker.
                String data = res03.split("!")[1];
                if (data.contains("OK")) {

                    String temp = resultBean.res03Hex;

                    String temp_last = "524644415554214F4B";
                    int index = temp.indexOf(temp_last);
                    String data_last = temp.substring(index + temp_last.length());
                    // A successful auth caches "OK" plus the hex text of the bytes after the
                    // marker.
                    CacheData.add(CommandProt.AUTH_TAG.ordinal(), "OK" + data_last);

                } else
                    CacheData.add(CommandProt.AUTH_TAG.ordinal(), data);
            } else if (res03.contains(CommandProt.OFFLINE_QUERY_NUM.getCmd())) {
                addCacheDataGet(CommandProt.OFFLINE_QUERY_NUM, resultBean);
            } else if (res03.contains(CommandProt.OFFLINE_QUERY_MEM.getCmd())) {
                addCacheDataGet(CommandProt.OFFLINE_QUERY_MEM, resultBean);
            } else if (res03.contains(CommandProt.OFFLINE_MODE_OPEN.getCmd())) {
                addCacheDataSet(CommandProt.OFFLINE_MODE_OPEN, resultBean);
            } else if (res03.contains(CommandProt.OFFLINE_TRANSFER_CLEAR_DATA.getCmd())) {
                addCacheDataSet(CommandProt.OFFLINE_TRANSFER_CLEAR_DATA, resultBean);
            } else if (res03.contains(CommandProt.OFFLINE_TRANSFER_DELAY.getCmd())) {
                addCacheDataSet(CommandProt.OFFLINE_TRANSFER_DELAY, resultBean);
            } else if (res03.contains(CommandProt.OFFLINE_MODE_OPEN_GET.getCmd())) {
                addCacheDataGet(CommandProt.OFFLINE_MODE_OPEN_GET, resultBean);
            } else if (res03.contains(CommandProt.OFFLINE_TRANSFER_CLEAR_DATA_GET.getCmd())) {
                addCacheDataGet(CommandProt.OFFLINE_TRANSFER_CLEAR_DATA_GET, resultBean);
            } else if (res03.contains(CommandProt.OFFLINE_TRANSFER_DELAY_GET.getCmd())) {
                addCacheDataGet(CommandProt.OFFLINE_TRANSFER_DELAY_GET, resultBean);
            } else if (res03.contains(CommandProt.OFFLINE_START_TRANSFER_RFID.getCmd())) {
                addCacheDataSet(CommandProt.OFFLINE_START_TRANSFER_RFID, resultBean);
            } else if (res03.contains(CommandProt.OFFLINE_START_TRANSFER_SCAN.getCmd())) {
                addCacheDataSet(CommandProt.OFFLINE_START_TRANSFER_SCAN, resultBean);
            } else if (res03.contains(CommandProt.OFFLINE_HAND_CLEAR_SCAN_DATA.getCmd())) {
                addCacheDataSet(CommandProt.OFFLINE_HAND_CLEAR_SCAN_DATA, resultBean);
            } else if (res03.contains(CommandProt.OFFLINE_START_OR_STOP_TRANS.getCmd())) {
                // Only flips the offline flag on the manager. The command string followed directly
                // by "1" turns it on and followed by "0" turns it off. Anything else changes
                // nothing.
                if (res03.contains(CommandProt.OFFLINE_START_OR_STOP_TRANS.getCmd() + "1"))
                    ProtocolReaderManager.getInstance().setOfflineMode(true);
                else if (res03.contains(CommandProt.OFFLINE_START_OR_STOP_TRANS.getCmd() + "0"))
                    ProtocolReaderManager.getInstance().setOfflineMode(false);
            } else if (res03.contains(CommandProt.SET_SLEEP_TIME.getCmd())) {
                // Sleep and power-off timers follow the usual set/get split. The set branch caches
                // the text after '!', and the get branch caches the text after '?'.
                addCacheDataSet(CommandProt.SET_SLEEP_TIME, resultBean);
            } else if (res03.contains(CommandProt.GET_SLEEP_TIME.getCmd())) {
                addCacheDataGet(CommandProt.GET_SLEEP_TIME, resultBean);
            } else if (res03.contains(CommandProt.SET_POWER_OFF_TIME.getCmd())) {
                addCacheDataSet(CommandProt.SET_POWER_OFF_TIME, resultBean);
            } else if (res03.contains(CommandProt.GET_POWER_OFF_TIME.getCmd())) {
                addCacheDataGet(CommandProt.GET_POWER_OFF_TIME, resultBean);
            } else if (res03.contains(CommandProt.SET_BEEP_VOLUME_RANGE.getCmd())) {
                addCacheDataSet(CommandProt.SET_BEEP_VOLUME_RANGE, resultBean);
            } else if (res03.contains(CommandProt.GET_BEEP_VOLUME_RANGE.getCmd())) {
                addCacheDataGet(CommandProt.GET_BEEP_VOLUME_RANGE, resultBean);
            } else if (res03.contains(CommandProt.GEN2X_PROTECTED_MODE_SET.getCmd())) {
                // The Gen2X settings come in set/get pairs handled by the plain helpers. Their
                // payloads are cached as text, with no hex re-read.
                addCacheDataSet(CommandProt.GEN2X_PROTECTED_MODE_SET, resultBean);
            } else if (res03.contains(CommandProt.GEN2X_PROFILE_SET.getCmd())) {
                addCacheDataSet(CommandProt.GEN2X_PROFILE_SET, resultBean);
            } else if (res03.contains(CommandProt.GEN2X_PROFILE_GET.getCmd())) {
                addCacheDataGet(CommandProt.GEN2X_PROFILE_GET, resultBean);
            } else if (res03.contains(CommandProt.GEN2X_POWER_BOOST_SET.getCmd())) {
                addCacheDataSet(CommandProt.GEN2X_POWER_BOOST_SET, resultBean);
            } else if (res03.contains(CommandProt.GEN2X_POWER_BOOST_GET.getCmd())) {
                addCacheDataGet(CommandProt.GEN2X_POWER_BOOST_GET, resultBean);
            } else if (res03.contains(CommandProt.GEN2X_TAG_FOCUS_SET.getCmd())) {
                addCacheDataSet(CommandProt.GEN2X_TAG_FOCUS_SET, resultBean);
            } else if (res03.contains(CommandProt.GEN2X_TAG_FOCUS_GET.getCmd())) {
                addCacheDataGet(CommandProt.GEN2X_TAG_FOCUS_GET, resultBean);
            } else if (res03.contains(CommandProt.GEN2X_READ_PROTECT_MODE_SET.getCmd())) {
                addCacheDataSet(CommandProt.GEN2X_READ_PROTECT_MODE_SET, resultBean);
            } else if (res03.contains(CommandProt.GEN2X_READ_PROTECT_MODE_GET.getCmd())) {
                addCacheDataGet(CommandProt.GEN2X_READ_PROTECT_MODE_GET, resultBean);
            } else if (res03.contains(CommandProt.GEN2X_IMPINJ_SCAN_PARAM_SET.getCmd())) {
                addCacheDataSet(CommandProt.GEN2X_IMPINJ_SCAN_PARAM_SET, resultBean);
            } else if (res03.contains(CommandProt.GEN2X_IMPINJ_SCAN_PARAM_GET.getCmd())) {
                addCacheDataGet(CommandProt.GEN2X_IMPINJ_SCAN_PARAM_GET, resultBean);
            } else if (res03.contains(CommandProt.GEN2X_IMPINJ_SCAN_ID_PARAM_SET.getCmd())) {
                addCacheDataSet(CommandProt.GEN2X_IMPINJ_SCAN_ID_PARAM_SET, resultBean);
            } else if (res03.contains(CommandProt.GEN2X_IMPINJ_SCAN_ID_PARAM_GET.getCmd())) {
                addCacheDataGet(CommandProt.GEN2X_IMPINJ_SCAN_ID_PARAM_GET, resultBean);
            } else if (res03.contains(CommandProt.GEN2X_SHORT_RANGE_FLAG_SET.getCmd())) {
                addCacheDataSet(CommandProt.GEN2X_SHORT_RANGE_FLAG_SET, resultBean);
            } else if (res03.contains(CommandProt.GEN2X_SHORT_RANGE_FLAG_GET.getCmd())) {
                addCacheDataGet(CommandProt.GEN2X_SHORT_RANGE_FLAG_GET, resultBean);
            } else if (res03.contains(CommandProt.GEN2X_MARGIN_READ_SET.getCmd())) {
                addCacheDataSet(CommandProt.GEN2X_MARGIN_READ_SET, resultBean);
            } else if (res03.contains(CommandProt.GEN2X_PROTECTED_MODE_SET.getCmd())) {
                addCacheDataSet(CommandProt.GEN2X_PROTECTED_MODE_SET, resultBean);
            }


        } catch (Exception e) {
            // Any exception from the branches lands here, such as a reply missing the '!' or '?'
            // that a helper indexes past, or a null field. It is printed and the frame is dropped
            // without caching anything.
            e.printStackTrace();
        }

    }


    /**
     * 解析 data，有剩余内容时继续解析
     */
    public static List<ResultBean> pullCMD(boolean isBle, String result) {
        // Parses frames one after another from the same buffer. Each parse may leave
        // remainingContent, which becomes the input of the next round.
        ResultBean resultBean;
        boolean isContinue;
        List<ResultBean> list = new ArrayList<>();
        String tempData = result;
        long time = System.currentTimeMillis();
        do {
            isContinue = false;

            // Returns null when no frame can be decoded from the current text. That ends the loop.
            resultBean = DecryUtils.parseProtocolData(isBle, tempData);

            if (resultBean != null) {
                // Beans are appended in the order their frames occur in the buffer.
                list.add(resultBean);

                // Leftover text restarts the loop on just that tail. For example, a buffer holding
                // two complete frames yields two beans after two rounds.
                if (!TextUtils.isEmpty(resultBean.remainingContent)) {
                    isContinue = true;
                    tempData = resultBean.remainingContent;
                    LogUtils.v("TAG", "pullCMD()  isContinue  ");
                } else {
                    tempData = "";
                }
            } else {
                // Once a parse fails, the loop stops and any text still unparsed is dropped rather
                // than returned.
                tempData = "";
            }

        } while (isContinue);

        long time1 = System.currentTimeMillis();


        // May be empty when the first parse fails, and it is never null.
        return list;
    }

    /**
     * Caches res03 exactly as received. Callers that need the full reply, such as the upgrade
     * branches, use this helper.
     */
    private static void addCacheDataSet_org(CommandProt commandProt, ResultBean resultBean) {
        CacheData.add(commandProt.ordinal(), resultBean.res03);
    }

    /**
     * Get-style reply whose success payload must keep its raw bytes. The text after '?' decides
     * success, but the cached value comes from the hex form.
     */
    private static void addCacheDataGet_Format(CommandProt commandProt, ResultBean resultBean) {
        // Builds the search marker by hex-encoding the command text followed by "OK", so it can be
        // found inside res03Hex.
        String temp_last = ByteUtil.str2HexStr(commandProt.getCmd() + "OK");
        // The segment between the first and second '?' only decides between the success and
        // failure paths.
        String data = resultBean.res03.split("\\?")[1];
        if (data.contains("OK")) {
            String temp = resultBean.res03Hex;
            int index = temp.indexOf(temp_last);
            // Everything in the hex string after the first occurrence of the marker is kept, as
            // hex text.
            String data_last = temp.substring(index + temp_last.length());

            // Success is cached as "OK" plus hex. Failure is cached as the plain segment, so
            // readers must branch on the "OK" prefix.
            CacheData.add(commandProt.ordinal(), "OK" + data_last);
        } else {
            CacheData.add(commandProt.ordinal(), data);
        }
    }

    /**
     * Same as addCacheDataGet_Format, but the reply separates command and status with '!'.
     */
    private static void addCacheDataSet_Format(CommandProt commandProt, ResultBean resultBean) {
        String temp_last = ByteUtil.str2HexStr(commandProt.getCmd() + "OK");
        // Only the segment between the first and second '!' is examined. Any further '!' in the
        // reply cuts that segment short.
        String data = resultBean.res03.split("!")[1];
        if (data.contains("OK")) {
            String temp = resultBean.res03Hex;
            int index = temp.indexOf(temp_last);
            String data_last = temp.substring(index + temp_last.length());
            CacheData.add(commandProt.ordinal(), "OK" + data_last);
        } else {
            CacheData.add(commandProt.ordinal(), data);
        }
    }

    /**
     * Caches the segment between the first and second '?' as text. For "X?OK12" that is "OK12",
     * and for "X?OK1?2" it is only "OK1".
     */
    private static void addCacheDataGet(CommandProt commandProt, ResultBean resultBean) {
        // The '?' is escaped because split takes a regular expression. With no '?', index 1 does
        // not exist, and the exception reaches dealCMD's catch.
        String data = resultBean.res03.split("\\?")[1];
        CacheData.add(commandProt.ordinal(), data);
    }

    /**
     * Set-style counterpart of addCacheDataGet. It caches the text between the first and second
     * '!', so for "X!OK" the cached value is "OK".
     */
    private static void addCacheDataSet(CommandProt commandProt, ResultBean resultBean) {
        // Keys are enum ordinals, so reordering CommandProt constants changes which slot a reply
        // lands in. Readers must look up with the same ordinal.
        String data = resultBean.res03.split("!")[1];
        CacheData.add(commandProt.ordinal(), data);
    }
}
