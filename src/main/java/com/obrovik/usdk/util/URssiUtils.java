/*
 * Converts raw RSSI readings to a percentage or, when StateCons.isdBm is set and the reading is
 * positive, to dBm.
 */
package com.obrovik.usdk.util;

import com.obrovik.usdk.rfid.util.RssiToDBmUtils;

public class URssiUtils {

    /**
     * 本算法是通过公式计算 得出百分比rssi值
     *
     * @param rssi     rssi值
     * @return rssi值(百分比)
     */
    public static int converRssiToRange(int rssi) {
        // Example: rssi 55 gives (1 - 0.5) * 100 = 50, rssi 0 gives 100, and readings above 110 go
        // negative; the cast truncates.
        double a = (1 - (rssi / 110.0)) * 100;
        return (int) a;
    }

    public static int converDbm(int rssi){
        int outRssi = rssi;
        if (outRssi > 0 && StateCons.isdBm){
            outRssi = RssiToDBmUtils.dBmConver(rssi);
        }
        return outRssi;
    }
}
