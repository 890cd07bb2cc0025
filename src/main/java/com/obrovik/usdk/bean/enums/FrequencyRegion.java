/*
 * Describes each radio frequency region by a numeric region code, a channel count, an inclusive
 * channel index range, a start frequency and a step size. Lookups go from an int or hex string to
 * a constant. Channel frequencies are then computed as startFreqMHz + index * stepSizeMHz, but
 * only inside the current min..max range. That range is mutable and lives on the enum constants
 * themselves, so a change made through a setter is seen by every user of that region in the
 * process. The range check, frequency list, range string and summary texts all read the current
 * range.
 */
package com.obrovik.usdk.bean.enums;

import java.util.ArrayList;
import java.util.List;

public enum FrequencyRegion {
    UKRAINE(6, "Ukraine", 7,                                            0, 6, 100, 868.0, 0.1),
    CHINESE1(8, "Chinese1", 20,                                         0, 19, 250, 840.125, 0.25),
    EU(9, "EU", 4,                                                      0, 3, 600, 865.7, 0.6),
    CHINESE2(1, "Chinese2", 20,                                               0, 19, 250, 920.125, 0.25),
    US(2, "US", 50,                                                      0, 49, 500, 902.75, 0.5),
    KOREAN(3, "Korean", 6,                                              0, 5, 600, 917.3, 0.6),
    PERU(7, "Peru", 12,                                                 0, 11, 900, 916.2, 0.9),
    US3(12, "US3", 53,                                                   0, 52, 500, 902, 0.5),
    Taiwan(10, "Taiwan", 12,   																							  0, 11, 500, 922.25, 0.5);

    /**
     * Numeric code matched by fromRegion and printed in hex. It is not the ordinal: CHINESE2 is
     * declared fourth but has code 1.
     */
    private final int region;
    private final String regionName;
    private final int channelCount;

    //可变
    private int minChannelIndex;
    private int maxChannelIndex;
    private final int channelSpacingKHz;
    private final double startFreqMHz;
    private final double stepSizeMHz;

    // 构造函数
    FrequencyRegion(int region, String regionName, int channelCount,
                    int minChannelIndex, int maxChannelIndex,
                    int channelSpacingKHz, double startFreqMHz, double stepSizeMHz) {
        this.region = region;
        this.regionName = regionName;
        this.channelCount = channelCount;
        this.minChannelIndex = minChannelIndex;
        this.maxChannelIndex = maxChannelIndex;
        this.channelSpacingKHz = channelSpacingKHz;
        this.startFreqMHz = startFreqMHz;
        this.stepSizeMHz = stepSizeMHz;
    }

    /**
     * 通过region值获取枚举
     */
    public static FrequencyRegion fromRegion(int region) {
        // Linear scan in declaration order; the first constant with a matching code wins, and an
        // unknown code yields null.
        for (FrequencyRegion fr : values()) {
            if (fr.region == region) {
                return fr;
            }
        }
        return null;
    }

    /**
     * 通过短16进制字符串获取枚举
     * @param regionHex 16进制字符串，如 "08", "09"
     */
    public static FrequencyRegion fromRegionCodeHexString(String regionHex) {
        try {
            // Parses base 16, so "08" and "8" both give 8, and "0C" or "c" gives 12 (US3). Non-hex
            // text, an empty string and null all throw NumberFormatException, which is caught and
            // returned as null.
            int regionValue = Integer.parseInt(regionHex, 16);
            return fromRegion(regionValue);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 计算指定通道索引的频率
     * @param channelIndex 通道索引 (minChannelIndex到maxChannelIndex)
     */
    public double calculateChannelFreq(int channelIndex) {
        // Rejects indexes outside the current min..max range instead of extrapolating past it.
        if (channelIndex < minChannelIndex || channelIndex > maxChannelIndex) {
            throw new IllegalArgumentException(
                    String.format("Channel index out of range. Valid range for %s: %d to %d",
                            regionName, minChannelIndex, maxChannelIndex)
            );
        }
        // Worked example for EU, index 2: 865.7 + 2 * 0.6 = 866.9 MHz. The result is a double and
        // can carry binary rounding error.
        return startFreqMHz + (channelIndex * stepSizeMHz);
    }

    /**
     * 获取该地区的所有通道频率
     */
    public List<Double> getAllChannelFreqs() {
        // channelCount only sets the initial capacity. The list length comes from the current
        // min..max range, so after a setter narrows the range, fewer entries are returned.
        List<Double> freqs = new ArrayList<>(channelCount);
        for (int i = minChannelIndex; i <= maxChannelIndex; i++) {
            freqs.add(calculateChannelFreq(i));
        }
        return freqs;
    }

    // Getters
    public int getRegion() { return region; }
    public String getRegionName() { return regionName; }
    public int getChannelCount() { return channelCount; }
    public int getMinChannelIndex() { return minChannelIndex; }
    /**
     * Changes the range for this constant everywhere in the process, because enum constants are
     * single shared instances. If the setters leave min above max, getAllChannelFreqs returns an
     * empty list and getFrequencyRange throws.
     */
    public void setMinChannelIndex(int minChannelIndex) {this.minChannelIndex = minChannelIndex;}
    public int getMaxChannelIndex() { return maxChannelIndex; }
    public void setMaxChannelIndex(int maxChannelIndex) {this.maxChannelIndex = maxChannelIndex;}
    public String getChannelIndexRange() {
        return minChannelIndex + "-" + maxChannelIndex;
    }
    public int getChannelSpacingKHz() { return channelSpacingKHz; }
    public double getStartFreqMHz() { return startFreqMHz; }
    public double getStepSizeMHz() { return stepSizeMHz; }

    /**
     * 获取region的16进制字符串表示
     */
    public String getRegionCodeHexString() {
        // Has no zero padding, so region 8 gives "8" and region 12 gives "C".
        // fromRegionCodeHexString accepts these forms back.
        return Integer.toHexString(region).toUpperCase();
    }

    public String getFrequencyRange() {
        // The end frequency comes from the current max index. For EU that is 865.7 + 3 * 0.6 =
        // 867.5, giving "865.700-867.500 MHz". The start always prints startFreqMHz, even if min
        // has been raised.
        double endFreqMHz = calculateChannelFreq(maxChannelIndex);
        return String.format("%.3f-%.3f MHz", startFreqMHz, endFreqMHz);
    }

    /**
     * 获取完整的配置信息（多行格式）
     */
    public String getFullConfigInfo() {
        return String.format(
                "Region: %s [0x%s]\n" +
                        "Channel Count: %d\n" +
                        "Channel Range: %s\n" +
                        "Spacing: %d kHz\n" +
                        "Formula: %.3f + N * %.3f (MHz)\n" +
                        "Frequency Range: %s",
                regionName, getRegionCodeHexString(),
                channelCount, getChannelIndexRange(), channelSpacingKHz,
                startFreqMHz, stepSizeMHz, getFrequencyRange()
        );
    }

    @Override
    public String toString() {
        return String.format("%s [0x%s] - %d channels (%s) - %s",
                regionName, getRegionCodeHexString(), channelCount, getChannelIndexRange(), getFrequencyRange());
    }
}
