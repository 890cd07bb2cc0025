package com.obrovik.usdk.bean;

/** One country's line of the region table: its band (region_enum) and its power limit. */
public class RegionInfo {
    public String country;
    public int region_enum;
    public int max_power_dbm;

    @Override
    public String toString() {
        return "RegionInfo{country=" + country + ", region_enum=" + region_enum + ", max_power_dbm="
                + max_power_dbm + "}";
    }
}
