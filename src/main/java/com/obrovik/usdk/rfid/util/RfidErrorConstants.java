/*
 * Maps the integer status codes returned by the UHF reader, its tags and this SDK to readable
 * messages. A static initializer fills one SparseArray with either English or Chinese texts. The
 * language is chosen by DevType.isPDASystemEN when the class first loads, and getDescription only
 * reads from that table afterwards. Because the table is built once, a change in the device
 * setting is not seen until the process restarts. Codes without an entry still get a message,
 * built by TextUtils2 from the code with an "Unknown error (" prefix and a ")" suffix.
 */
package com.obrovik.usdk.rfid.util;

import android.util.SparseArray;

import com.renvorio.doforms.android.utilities.TextUtils2;
import com.obrovik.usdk.util.DevType;

/**
 * UHF reader error code mapping.
 */
public class RfidErrorConstants {
    // SDK-specific custom error codes
    public static final int SDK_UNINITIALIZED = -1;
    /**
     * The SDK's own codes are negative, so they stay apart from the reader and tag codes below,
     * which are all zero or positive.
     */
    public static final int DEVICE_DISCONNECTED = -101;
    public static final int SEND_CMD_FAILED = -102;

    // Reader and tag error codes
    public static final int SUCCESS = 0x00; // Operation successful
    /**
     * Codes 0x01 to 0x14 cover tag-level outcomes such as missing tags, password checks, locking
     * and read protection. 0x06 to 0x08 have no constant, so getDescription reports them as
     * unknown.
     */
    public static final int TAG_NOT_FOUND = 0x01; // No tag in field
    public static final int INSUFFICIENT_POWER = 0x02; // Insufficient power
    public static final int MEMORY_ERROR = 0x03; // Memory out-of-bounds or unsupported PC
    public static final int MEMORY_LOCKED = 0x04; // Memory locked
    public static final int ACCESS_PWD_ERROR = 0x05; // Access password incorrect
    public static final int KILL_PWD_ERROR = 0x09; // Kill password incorrect
    public static final int INVALID_KILL_PWD = 0x0A; // Invalid kill password (all zeros)
    public static final int UNSUPPORTED_CMD = 0x0B; // Unsupported command
    public static final int INVALID_ACCESS_PWD = 0x0C; // Invalid access password (all zeros)
    public static final int READ_PROTECTED = 0x0D; // Already read-protected
    public static final int NOT_READ_PROTECTED = 0x0E; // Not read-protected
    public static final int GENERIC_ERROR = 0x0F; // Non-specific tag error
    public static final int WRITE_FAILED = 0x10; // Write failed
    public static final int LOCK_FAILED = 0x11; // Lock failed
    public static final int ALREADY_LOCKED = 0x12; // Already locked
    public static final int PARAM_SAVE_FAILED = 0x13; // Param save failed (volatile until power-off)
    public static final int ADJUST_FAILED = 0x14; // Adjustment failed
    /**
     * 0xF8 to 0xFF form a second block covering antenna, communication, tag-presence and
     * command-format failures.
     */
    public static final int ANTENNA_ERROR = 0xF8; // Antenna detection error
    public static final int CMD_EXEC_FAILED = 0xF9; // Command execution error
    public static final int COMMUNICATION_FAILURE = 0xFA; // Communication unstable
    public static final int NO_TAG = 0xFB; // No workable tag
    public static final int TAG_ERROR = 0xFC; // Tag returned error
    public static final int INVALID_CMD_LENGTH = 0xFD; // Invalid command length
    public static final int ILLEGAL_CMD = 0xFE; // Illegal command
    public static final int PARAM_ERROR = 0xFF; // Parameter error
    /**
     * 0x104 and 0x105 lie above one byte, so they stay distinct from every value in the 0x00–0xFF
     * blocks. The table still groups them with the custom SDK errors.
     */
    public static final int INVALID_INVENTORY_MODE = 0x104; // Invalid inventory mode
    public static final int UNSUPPORTED_FEATURE = 0x105; // Unsupported feature
    /**
     * 0x30 sits in the gap between the tag-level block and 0xF8, and it has its own entry in both
     * languages.
     */
    public static final int COMMUNICATION_ERROR = 0x30; // RF communication error
    /**
     * Keyed by the int codes above. It is written only in the static block and read only by
     * getDescription, so no entry is added or changed after class loading.
     */
    private static final SparseArray<String> ERROR_DESCRIPTIONS = new SparseArray<>();

    static {

        // This branch is decided once, when the class is initialised. Both branches put the same
        // set of keys, so only the message language differs, never which codes are known.
        if (DevType.isPDASystemEN()) {
            ERROR_DESCRIPTIONS.put(SUCCESS, "Operation successful");
            ERROR_DESCRIPTIONS.put(TAG_NOT_FOUND, "No RFID tag detected in field");
            ERROR_DESCRIPTIONS.put(INSUFFICIENT_POWER, "Tag power insufficient for memory write operation");
            ERROR_DESCRIPTIONS.put(MEMORY_ERROR, "Memory out-of-bounds or unsupported PC value");
            ERROR_DESCRIPTIONS.put(MEMORY_LOCKED, "Memory bank permanently locked, write prohibited");
            ERROR_DESCRIPTIONS.put(ACCESS_PWD_ERROR, "Access password incorrect");
            ERROR_DESCRIPTIONS.put(KILL_PWD_ERROR, "Kill password incorrect");
            ERROR_DESCRIPTIONS.put(INVALID_KILL_PWD, "Kill password cannot be all zeros");
            ERROR_DESCRIPTIONS.put(UNSUPPORTED_CMD, "Tag does not support this command");
            ERROR_DESCRIPTIONS.put(INVALID_ACCESS_PWD, "Access password required for this command");
            ERROR_DESCRIPTIONS.put(READ_PROTECTED, "Tag already read-protected");
            ERROR_DESCRIPTIONS.put(NOT_READ_PROTECTED, "Tag not read-protected, unlock not required");
            ERROR_DESCRIPTIONS.put(GENERIC_ERROR, "Non-specific tag error (no detailed code)");
            ERROR_DESCRIPTIONS.put(WRITE_FAILED, "Write failed due to locked memory blocks");
            ERROR_DESCRIPTIONS.put(LOCK_FAILED, "Memory lock operation failed");
            ERROR_DESCRIPTIONS.put(ALREADY_LOCKED, "Memory already permanently locked");
            ERROR_DESCRIPTIONS.put(PARAM_SAVE_FAILED, "Parameter save failed (volatile until reader power-off)");
            ERROR_DESCRIPTIONS.put(ADJUST_FAILED, "Parameter adjustment failed");
            // Antenna & Communication
            ERROR_DESCRIPTIONS.put(ANTENNA_ERROR, "Antenna detection failure");
            ERROR_DESCRIPTIONS.put(CMD_EXEC_FAILED, "Command execution error");
            ERROR_DESCRIPTIONS.put(COMMUNICATION_FAILURE, "Tag detected but communication unstable");
            ERROR_DESCRIPTIONS.put(NO_TAG, "No operable RFID tag in field");
            ERROR_DESCRIPTIONS.put(TAG_ERROR, "Tag returned error code");
            ERROR_DESCRIPTIONS.put(INVALID_CMD_LENGTH, "Invalid command length");
            ERROR_DESCRIPTIONS.put(ILLEGAL_CMD, "Illegal command for current tag state");
            ERROR_DESCRIPTIONS.put(PARAM_ERROR, "Invalid command parameters");
            // Custom SDK Errors
            ERROR_DESCRIPTIONS.put(INVALID_INVENTORY_MODE, "Inventory mode not in custom configuration");
            ERROR_DESCRIPTIONS.put(UNSUPPORTED_FEATURE, "Firmware does not support this feature");

            ERROR_DESCRIPTIONS.put(COMMUNICATION_ERROR, "RF communication error");

            // SDK and external device errors
            ERROR_DESCRIPTIONS.put(SDK_UNINITIALIZED, "SDK not initialized");
            ERROR_DESCRIPTIONS.put(DEVICE_DISCONNECTED, "RFID reader not connected (external/BT device)");
            ERROR_DESCRIPTIONS.put(SEND_CMD_FAILED, "Command transmission failed (external/BT device)");
        }else {
            // Chinese texts for the same codes. They are used whenever the device is not reported
            // as an English build, including when the property lookup in DevType throws.
            ERROR_DESCRIPTIONS.put(SUCCESS, "执行成功");     //无错误
            ERROR_DESCRIPTIONS.put(TAG_NOT_FOUND, "未询查到电子标签");
            ERROR_DESCRIPTIONS.put(INSUFFICIENT_POWER, "电源不足，标签电源不足，无法执行存储写入操作");
            ERROR_DESCRIPTIONS.put(MEMORY_ERROR, "存储器超限或不被支持的PC值");
            ERROR_DESCRIPTIONS.put(MEMORY_LOCKED, "存储器锁定");
            ERROR_DESCRIPTIONS.put(ACCESS_PWD_ERROR, "访问密码错误");
            ERROR_DESCRIPTIONS.put(KILL_PWD_ERROR, "销毁密码错误");
            ERROR_DESCRIPTIONS.put(INVALID_KILL_PWD, "销毁密码不能为全0");
            ERROR_DESCRIPTIONS.put(UNSUPPORTED_CMD, "电子标签不支持该命令");
            ERROR_DESCRIPTIONS.put(INVALID_ACCESS_PWD, "对该命令，访问密码不能为0");
            ERROR_DESCRIPTIONS.put(READ_PROTECTED, "电子标签已经被设置了读保护，不能再次设置");
            ERROR_DESCRIPTIONS.put(NOT_READ_PROTECTED, "电子标签没有被设置读保护，不需要解锁");
            ERROR_DESCRIPTIONS.put(GENERIC_ERROR, "非特定错误，标签不支持特定错误代码");
            ERROR_DESCRIPTIONS.put(WRITE_FAILED, "有字节空间被锁定，写入失败");
            ERROR_DESCRIPTIONS.put(LOCK_FAILED, "不能锁定");
            ERROR_DESCRIPTIONS.put(ALREADY_LOCKED, "已经锁定，不能再次锁定");
            ERROR_DESCRIPTIONS.put(PARAM_SAVE_FAILED, "参数保存失败,但设置的值在读写模块断电前有效");
            ERROR_DESCRIPTIONS.put(ADJUST_FAILED, "无法调整");
            // Antenna & Communication
            ERROR_DESCRIPTIONS.put(ANTENNA_ERROR, "天线检测错误");
            ERROR_DESCRIPTIONS.put(CMD_EXEC_FAILED, "命令执行出错");
            ERROR_DESCRIPTIONS.put(COMMUNICATION_FAILURE, "有电子标签，但通信不畅，无法操作");
            ERROR_DESCRIPTIONS.put(NO_TAG, "无电子标签可操作");
            ERROR_DESCRIPTIONS.put(TAG_ERROR, "电子标签返回错误代码");
            ERROR_DESCRIPTIONS.put(INVALID_CMD_LENGTH, "命令长度错误");
            ERROR_DESCRIPTIONS.put(ILLEGAL_CMD, "不合法的命令");
            ERROR_DESCRIPTIONS.put(PARAM_ERROR, "参数错误");
            // Custom SDK Errors
            ERROR_DESCRIPTIONS.put(INVALID_INVENTORY_MODE, "盘点模式非自定义模式，不允许设置");
            ERROR_DESCRIPTIONS.put(UNSUPPORTED_FEATURE, "固件不支持该功能");

            ERROR_DESCRIPTIONS.put(COMMUNICATION_ERROR, "通讯错误");

            // SDK and external device errors
            ERROR_DESCRIPTIONS.put(SDK_UNINITIALIZED, "SDK未初始化");
            ERROR_DESCRIPTIONS.put(DEVICE_DISCONNECTED, "RFID设备未连接(外接设备或蓝牙设备)");
            ERROR_DESCRIPTIONS.put(SEND_CMD_FAILED, "发送指令数据失败(外接设备或蓝牙设备)");
        }
    }

    /**
     * Get error description based on error code.
     *
     * @param errorCode Error code
     * @return Error description, returns "Unknown error" for undefined codes
     */
    public static String getDescription(int errorCode) {
        // SparseArray.get returns null for a missing key, which is what selects the fallback
        // below. A code of 0 always hits the SUCCESS entry.
        String desc = ERROR_DESCRIPTIONS.get(errorCode);
        // Example: getDescription(0x07) finds no entry and falls through to
        // TextUtils2.joinWithNumber with the code 7 and the "Unknown error (" and ")" pieces, so a
        // missing entry is reported through that helper instead of as a null table value.
        return desc != null ? desc : TextUtils2.joinWithNumber(errorCode, "Unknown error (", ")");
    }
}
