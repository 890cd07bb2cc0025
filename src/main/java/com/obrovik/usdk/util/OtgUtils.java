/*
 * Switches pogo-pin power, OTG and UART lines on different handheld models by writing one ASCII
 * character into sysfs nodes. setPOGOPINEnable reads the model name and a fallback node path from
 * system properties through DeviceManagerCustom. It picks the node set for that model and writes
 * it through one of three writeOnOff helpers, which differ only in the on/off characters. On
 * success it records the new state with WriteState.setEnableStatus. setPOGOPINGripEnable does the
 * same for a single model and node. Any exception is caught and turned into false.
 */
package com.obrovik.usdk.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.FileOutputStream;

public class OtgUtils {
    private static final String TAG = "OtgUtils";

    /**
     * Compared with TextUtils.equals against the "pwv.project" value, so matching is exact and
     * case-sensitive; "SQ53" does not match "SQ53X".
     */
    private static final String PROJECT_SQ53X = "SQ53X"; // 53X
    private static final String PROJECT_SQ53    = "SQ53";   //53
    private static final String PROJECT_SQ53B   = "SQ53B";  //53B
    private static final String PROJECT_SQ53S   = "SQ53S";  //53S
    private static final String PROJECT_SQ53C   = "SQ53C";  //53C
    private static final String PROJECT_SQ53XC   = "SQ53XC";  //53XC
    private static final String PROJECT_SQ53Q   = "SQ53Q";  //53Q
    private static final String PROJECT_SQ53Z   = "SQ53Z";  //53Z

    private static final String PROJECT_SQ81  = "SQ81";  //81
    private static final String PROJECT_SQ55_5G   = "SQ55_5G";  //55-5G
    private static final String PROJECT_SQ55_5G_1   = "SQ55-5G";  //55-5G
    private static final String PROJECT_SQ55   = "SQ55";  //55

    private static final String PROJECT_SQ81A  = "SQ81A";  //81A
    private static final String PROJECT_SQ610  = "SQ610";  //SQ610
    private static final String PROJECT_SQ630  = "SQ630";  //SQ630

    private static final String NOde_53S = "/sys/devices/virtual/pogo/pogo_pin/pogo_otg_vbus";
    private static final String NODE_53B = "/sys/devices/platform/otg_typecdig/pogo_5v";
    private static final String NODE_POGO_5V = "/sys/devices/soc/soc:sectrl/ugp_ctrl/gp_pogo_5v_ctrl/enable";
    private static final String NODE_OTG_EN_CTRL = "/sys/devices/soc/soc:sectrl/ugp_ctrl/gp_otg_en_ctrl/enable";
    private static final String NODE_POGO_UART = "/sys/devices/soc/c170000.serial/pogo_uart";
    private static final String NODE_USB_SWITCH = "/sys/devices/virtual/Usb_switch/usbswitch/function_otg_en";
    private static final String NOde_53X = "/sys/kernel/kobject_pogo_otg_status/pogo_otg_status";
    private static final String NOde_53XC = "/sys/devices/platform/soc/soc:ap-ahb/222a0000.i2c/i2c-6/6-001a/power_supply/sgm41513_charger/debug/sgm41513_5v_out";
    private static final String NODE_81 = "/sys/devices/platform/soc/soc:meig-gpios/meig-gpios/otg_enable";
    private static final String NOde_SQ81A_POWER = "/sys/kernel/oem_urv/pogo/bottom_pogo_5v_enable";
    private static final String NOde_SQ81A_BACK_I2C = "/sys/kernel/oem_urv/pogo/back_pogo_uart_i2c_en";
    private static final String NODE_55_5G = "/sys/devices/platform/otg_iddig/pogo_5v";
    private static final String NOde_SQ610_ENABLE = "/sys/class/rfid_ctrl/enable";
    private static final String NOde_SQ610_POWER = "/sys/class/rfid_ctrl/power";
    private static final String NOde_SQ630_ENABLE = "sys/kernel/oem_urv/rfid/enable";
    private static final String NOde_SQ610_HS2 = "/sys/kernel/oem_urv/pogo/backup_pogo_5v_enable";


    /**
     * Takes characters 26 to 31 of ro.vendor.build.id as a six-digit number and returns true when
     * it is below 230220. Example: "230101" gives true and "230301" gives false. An id shorter
     * than 32 characters makes substring throw, and non-digits make parseInt throw. Both are
     * caught and return true, so an unreadable id is handled like an older build.
     */
    private static boolean isOtgOsVersion53X() {
        try {
            String versionSdk = DeviceManagerCustom.getInstance().getSettingProperty("ro.vendor.build.id");
            String version = versionSdk.substring(26, 32);
            Log.v(TAG, "isOtgOsVersion53X()   " + versionSdk + "    -->   " + version);
            int release = Integer.parseInt(version);//通过 build id 中的6位 判断 ota 版本号
            return release < 230220;
        } catch (Throwable e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Writes the single byte '1' for true or '0' for false. It returns false if opening or writing
     * fails; a failure while closing is only printed, and true is still returned.
     */
    private static boolean writeOnOff1(String nodePath, boolean iFlag) {
        final String TAG = "OtgUtils";
        byte[] iVlaue = new byte[1];
        byte[] iVlaueEn = new byte[1];
        iVlaue[0] = '0';
        iVlaueEn[0] = '1';
        byte[] valueData = iFlag ? iVlaueEn : iVlaue;
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(nodePath);
            os.write(valueData);
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "write  error : " + nodePath + "  \n" + e.getMessage());
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Same as writeOnOff1 except that true writes '2'.
     */
    private static boolean writeOnOff2(String nodePath, boolean iFlag) {
        final String TAG = "OtgUtils";
        byte[] iVlaue = new byte[1];
        byte[] iVlaueEn = new byte[1];
        iVlaue[0] = '0';
        iVlaueEn[0] = '2';
        byte[] valueData = iFlag ? iVlaueEn : iVlaue;
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(nodePath);
            os.write(valueData);
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "write  error : " + nodePath + "  \n" + e.getMessage());
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }
    /**
     * Same pattern, writing '3' for true and '6' for false.
     */
    private static boolean writeOnOff3(String nodePath, boolean iFlag) {
        final String TAG = "OtgUtils";
        byte[] iVlaue = new byte[1];
        byte[] iVlaueEn = new byte[1];
        iVlaue[0] = '6';
        iVlaueEn[0] = '3';
        byte[] valueData = iFlag ? iVlaueEn : iVlaue;
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(nodePath);
            os.write(valueData);
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "write  error : " + nodePath + "  \n" + e.getMessage());
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Fetches the model and the node path stored in persist.sys.pogopin.otg5v.en before branching.
     * Only the property path is used by SQ53S and by the fallback branch; the other models use
     * fixed node constants.
     */
    public static boolean setPOGOPINEnable(boolean flag){
        try{
            String projectName = DeviceManagerCustom.getInstance().getProjectName();
            String nodePath = DeviceManagerCustom.getInstance().getSettingProperty("persist.sys.pogopin.otg5v.en");
            Log.v(TAG,projectName + "    "  +flag +"  " +nodePath);
            boolean result = false;
            if (TextUtils.equals(projectName, PROJECT_SQ53Q)) {
                result = false;
                // The UART write's result is ignored and is done before the 5 V write, whose
                // result alone decides success.
                writeOnOff1(NODE_POGO_UART, flag);
                result = writeOnOff1(NODE_POGO_5V, flag);
            } else if (TextUtils.equals(projectName, PROJECT_SQ53C)) {
                result = false;
                result = writeOnOff1(NODE_POGO_5V, flag);
                // &= does not short-circuit, so the OTG node is written even when the 5 V write
                // failed, and both must succeed for true.
                result &= writeOnOff1(NODE_OTG_EN_CTRL, flag);
            }else if(TextUtils.equals(projectName,PROJECT_SQ53S)) {
                // If the property holds no path, result stays false and nothing is written.
                if (!TextUtils.isEmpty(nodePath)) {
                    result = writeOnOff1(nodePath, flag);
                }
            } else if (TextUtils.equals(projectName,PROJECT_SQ81)) {
                result = writeOnOff3(NODE_81, flag);
            } else if(TextUtils.equals(projectName, PROJECT_SQ53) || TextUtils.equals(projectName, PROJECT_SQ53Z)) {
                // The UART node result is ignored; success comes from the USB switch node, written
                // with '2' to turn on.
                writeOnOff1(NODE_POGO_UART, flag);
                result = writeOnOff2(NODE_USB_SWITCH, flag);
            } else if (TextUtils.equals(projectName, PROJECT_SQ53B)){
                result = writeOnOff1(NODE_53B, flag);
            } else if (TextUtils.equals(projectName, PROJECT_SQ55_5G) || TextUtils.equals(projectName, PROJECT_SQ55_5G_1)){
                result = writeOnOff1(NODE_55_5G, flag);
            } else if (TextUtils.equals(projectName, PROJECT_SQ53XC)){
                result = writeOnOff1(NOde_53XC, flag);
            } else if (TextUtils.equals(projectName, PROJECT_SQ610)){
                // The enable write's result is ignored; the power node decides success.
                writeOnOff1(NOde_SQ610_ENABLE, flag);
                result = writeOnOff1(NOde_SQ610_POWER, flag);
            } else if (TextUtils.equals(projectName, PROJECT_SQ630)){
                result = writeOnOff1(NOde_SQ630_ENABLE, flag);
            } else if(TextUtils.equals(projectName,PROJECT_SQ81A)) {
                // Only when turning on, the back pogo UART/I2C node is set to '0' before the
                // bottom 5 V node is written; turning off touches only the power node.
                if (flag) {
                    // 打开前先关闭背部 pogo UART/I2C
                    writeOnOff1(NOde_SQ81A_BACK_I2C, false);
                }
                result = writeOnOff1(NOde_SQ81A_POWER, flag);
            } else {
                if (!TextUtils.isEmpty(nodePath)) {
                    result = writeOnOff1(nodePath, flag);

                    // For SQ53X, after the property node is written, the status node NOde_53X is
                    // also written only when isOtgOsVersion53X returns true, and that second
                    // result replaces the first. Any other unmatched model with a property path
                    // gets just the one write.
                    if (TextUtils.equals(projectName, PROJECT_SQ53X) || TextUtils.equals(projectName, PROJECT_SQ53B)) {
                        if (!TextUtils.equals(projectName, PROJECT_SQ53X)) {
                            result = writeOnOff1(NOde_53X, flag);
                        } else if (isOtgOsVersion53X()) {
                            Log.v(TAG,"53X    -->   ");
                            result = writeOnOff1(NOde_53X, flag);
                        }
                    }
                } else {
                    // An unmatched model with no property path returns false and leaves the
                    // recorded state unchanged.
                    Log.v(TAG,"device model not found  : " + projectName);
                }
            }
            // The state is recorded only after a successful write, so a failed attempt keeps the
            // previous recorded state.
            if (result) {
                WriteState.setEnableStatus(flag);
            }
            return result;
        }catch (Throwable e){
            e.printStackTrace();
            Log.v(TAG,"Exception:" +e.getMessage());
        }
        return false;
    }

    /**
     * Supports only SQ610, writing its backup pogo 5 V node; every other model logs and returns
     * false without writing anything.
     */
    public static boolean setPOGOPINGripEnable(boolean flag){
        try{
            String projectName = DeviceManagerCustom.getInstance().getProjectName();
            Log.v(TAG,projectName + "  Ⅱ  "  +flag);
            boolean result = false;
            if (TextUtils.equals(projectName,PROJECT_SQ610)) {
                result = writeOnOff1(NOde_SQ610_HS2, flag);
                if (result){
                    WriteState.setEnableStatus(flag);
                }
            }else {
                Log.d(TAG,"device model not found  : " + projectName);
            }
            return result;
        }catch (Throwable e){
            e.printStackTrace();
            Log.e(TAG,"Exception:" +e.getMessage());
        }
        return false;
    }

}
