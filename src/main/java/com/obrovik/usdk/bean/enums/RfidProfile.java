/*
 * Catalogs air-interface profiles by an integer index, with the modulation name, PIE ratio, Tari
 * in microseconds, link frequency in kHz and encoding. fromIndex resolves an index through a map
 * built once at class load. Several indexes repeat between the first block and the R2000 block.
 * For a repeated index, lookup returns only the constant declared later, while the earlier
 * constant can still be used directly.
 */
package com.obrovik.usdk.bean.enums;

import java.util.HashMap;
import java.util.Map;

public enum RfidProfile {
    PROFILE_1(1, "PR_ASK", 2.0f, 7.5f, 640f, "M=2"),
    PROFILE_3(3, "PR_ASK", 2.0f, 20.0f, 320f, "M=2"),
    PROFILE_5(5, "PR_ASK", 2.0f, 20.0f, 320f, "M=4"),
    PROFILE_7(7, "PR_ASK", 2.0f, 20.0f, 250f, "M=4"),
    PROFILE_11(11, "PR_ASK", 2.0f, 7.5f, 640f, "FM0"),
    PROFILE_12(12, "PR_ASK", 2.0f, 15.0f, 320f, "M=2"),
    PROFILE_13(13, "PR_ASK", 2.0f, 20.0f, 160f, "M=8"),
    PROFILE_15(15, "PR_ASK", 2.0f, 7.5f, 640f, "M=4"),
    PROFILE_50(50, "DSB", 1.5f, 6.25f, 640f, "FM0"),
    PROFILE_51(51, "DSB", 1.5f, 6.25f, 640f, "M=2"),
    PROFILE_52(52, "PR_ASK", 2.0f, 15.0f, 426f, "FM0"),
    PROFILE_53(53, "PR_ASK", 1.5f, 7.5f, 640f, "M=4"),

    //--------------------------------R2000------------------------------------//
    PROFILE_R2000_0(0, "DSB-ASK", 1.0f, 25.0f, 40f, "FM0"),
    /**
     * Shares index 1 with PROFILE_1, so fromIndex(1) returns this constant.
     */
    PROFILE_R2000_1(1, "PR-ASK", 0.5f, 25.0f, 250f, "M=4"),
    PROFILE_R2000_2(2, "PR-ASK", 0.5f, 25.0f, 300f, "M=4"),
    /**
     * Shares index 3 with PROFILE_3, so fromIndex(3) returns this constant.
     */
    PROFILE_R2000_3(3, "DSB-ASK", 0.5f, 6.5f, 400f, "FM0");
    //--------------------------------R2000------------------------------------//

    private final int index;
    private final String modulation;
    private final float pie;
    private final float tariUs;
    private final float lfKhz;
    private final String encoding;

    // 用于快速查找的 Map：index -> RfidProfile（相同 index 时后定义的覆盖先定义的）
    private static final Map<Integer, RfidProfile> INDEX_MAP = new HashMap<>();
    static {
        // 在类加载时初始化映射表
        for (RfidProfile param : RfidProfile.values()) {
            // values() runs in declaration order, so later puts replace earlier ones. The map ends
            // with 14 distinct keys for 16 constants, and PROFILE_1 and PROFILE_3 are not
            // reachable by index.
            INDEX_MAP.put(param.index, param);
        }
    }

    RfidProfile(int index, String modulation, float pie, float tariUs, float lfKhz, String encoding) {
        this.index = index;
        this.modulation = modulation;
        this.pie = pie;
        this.tariUs = tariUs;
        this.lfKhz = lfKhz;
        this.encoding = encoding;
    }

    // Getters
    public int value() { return index; }
    public String getModulation() { return modulation; }
    public float getPie() { return pie; }
    public float getTariUs() { return tariUs; }
    public float getLfKhz() { return lfKhz; }
    public String getM() { return encoding; }

    /**
     * An index with no entry, such as 4, returns null from the map. fromIndex(0) returns
     * PROFILE_R2000_0, and fromIndex(50) returns PROFILE_50.
     */
    public static RfidProfile fromIndex(int index) {
        try {
            return INDEX_MAP.get(index);
        }catch (Exception e){

        }
        return null;
    }

}
