package com.obrovik.usdk.rfid.util;

import android.text.TextUtils;

import com.obrovik.usdk.rfid.Reader;
import com.obrovik.usdk.util.DevType;
import com.obrovik.usdk.util.DeviceManagerCustom;

/** What the device's hardware allows the royalRay module: power limit and how power is written. */
public class HardwareTool {
    /** Device property holding a lower power limit (dBm) for this hardware; empty when none. */
    private static final String KEY_POWER_LIMIT = "persist.sys.rfid.power.limit";
    /** Device property: "true" when the module's power offset was calibrated in the factory. */
    private static final String KEY_POWER_OFFSET = "persist.sys.rfid.power.offset";
    /** Device property: "false" when power is to be set for this session only, not saved. */
    private static final String KEY_WRITE_POWER = "persist.sys.rfid.power.write";

    /** The highest output power (dBm): the module's maximum, or the device's limit when lower. */
    public static int getPowerLimit() {
        int limit = DevType.getModuleMaxPower(Reader.mReaderType);
        String value = DeviceManagerCustom.getInstance().getSettingProperty(KEY_POWER_LIMIT);
        if (!TextUtils.isEmpty(value)) {
            try {
                limit = Math.min(limit, Integer.parseInt(value.trim()));
            } catch (NumberFormatException e) {
                // not a number: the module's maximum stands
            }
        }
        return limit;
    }

    public static boolean getPowerOffset() {
        return "true".equals(DeviceManagerCustom.getInstance().getSettingProperty(KEY_POWER_OFFSET));
    }

    public static boolean getWritePowerHardware() {
        return !"false".equals(DeviceManagerCustom.getInstance().getSettingProperty(KEY_WRITE_POWER));
    }
}
