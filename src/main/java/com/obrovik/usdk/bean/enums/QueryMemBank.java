/*
 * Lists memory-bank query choices, each with a display name, a start address and a read length.
 * Constants are resolved from their ordinal through a map built once when the class loads. Start
 * address and read length can be changed through setters, and toString reports the current values.
 */
package com.obrovik.usdk.bean.enums;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public enum QueryMemBank {
    EPC("EPC", 0, 0 ),
    EPC_TID("EPC_TID", 0, 6),
    EPC_USER("EPC_USER", 0, 6),
    EPC_RESERVED("EPC_RESERVED", 0, 4),
    FASTTID("EPC_FASTTID", 0, 0),
    EPC_EPC("EPC_EPC", 0, 6);;

    private int startAddress;
    private int readLength;
    private final String regionName;

    // 用于快速查找的 Map：ordinal -> QueryMemBank
    private static final Map<Integer, QueryMemBank> ORDINAL_MAP = new HashMap<>();

    static {
        // 在类加载时初始化映射表
        for (QueryMemBank param : QueryMemBank.values()) {
            ORDINAL_MAP.put(param.ordinal(), param);
        }
    }

    QueryMemBank(String regionName, int startAddress, int readLength) {
        this.regionName = regionName;
        this.startAddress = startAddress;
        this.readLength = readLength;
    }

    public int getStartAddress() {
        return startAddress;
    }

    public int getReadLength() {
        return readLength;
    }

    /**
     * Changes the value on the shared constant, so every later reader of this constant sees the
     * new address or length.
     */
    public void setStartAddress(int startAddress) {
        this.startAddress = startAddress;
    }

    public void setReadLength(int readLength) {
        this.readLength = readLength;
    }

    public String getRegionName() {
        return regionName;
    }

    /**
     * An ordinal outside 0 to values().length - 1 is logged through Android Log and returns null.
     */
    public static QueryMemBank fromOrdinal(int ordinal) {
        QueryMemBank param = ORDINAL_MAP.get(ordinal);
        if (param == null) {
            // With the six constants shown, the valid range printed here is 0 to 5.
            Log.e("enum","无效的 ordinal 值: " + ordinal + ". 有效范围: 0 到 " + (values().length - 1));
            return null;
        }
        return param;
    }

    /**
     * Same lookup as fromOrdinal, but a miss returns null without logging.
     */
    public static QueryMemBank fromOrdinalSafe(int ordinal) {
        return ORDINAL_MAP.get(ordinal);
    }

    @Override
    public String toString() {
        return String.format("%s [ordinal=%d]: 起始地址=%d, 读取长度=%d",
                regionName, ordinal(), startAddress, readLength);
    }
}
