package com.obrovik.usdk.rfid.util;

import com.obrovik.usdk.bean.FBInfo;
import com.obrovik.usdk.bean.RegionInfo;
import com.obrovik.usdk.bean.enums.FrequencyRegion;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Frequency bands: which band (a FrequencyRegion value) each country (a CountryCode name) uses,
 * its power limit, and a band's channel range and frequencies.
 */
public class FBCalculationUtils {
    private static final int EU = 9;
    private static final int US = 2;
    private static final int CN920 = 1;
    private static final int KOREAN = 3;
    private static final int PERU = 7;
    private static final int UKRAINE = 6;

    /** country -> {band, max power dBm} */
    private static Map<String, int[]> regions;

    /** Fills the country table (once). */
    public static synchronized void initHashMap() {
        if (regions != null) {
            return;
        }
        Map<String, int[]> m = new HashMap<>();
        // 865.7-867.5 MHz (ETSI), 2 W ERP
        for (String c : new String[]{"ALB", "ARM", "AUT", "AZE", "BLR", "BEL", "BIH", "BUL", "CRO", "CYP", "CZE",
                "DEN", "EST", "FIN", "FRA", "GER", "GRE", "HUN", "ISL", "IRI", "ITA", "LIE", "LTU", "LUX", "MKD",
                "MLT", "MDA", "NED", "NOR", "POL", "POR", "ROM", "RUS", "KSA", "SVK", "SLO", "RSA", "ESP", "SWE",
                "SUI", "TUN", "TUR", "UAE", "GBR", "IND", "VIE", "NGR"}) {
            m.put(c, new int[]{EU, 33});
        }
        // 902-928 MHz (FCC and alike), 1 W
        for (String c : new String[]{"ARG", "BRA", "CAN", "CHI", "COL", "CRC", "DOM", "MEX", "PAN", "USA", "URU",
                "VEN", "NZL", "PHI"}) {
            m.put(c, new int[]{US, 30});
        }
        // 920-925 MHz
        for (String c : new String[]{"CHN", "HKG", "THA", "SIN", "MAS", "INA", "AUS"}) {
            m.put(c, new int[]{CN920, 33});
        }
        m.put("KOR", new int[]{KOREAN, 30});
        m.put("JPN", new int[]{KOREAN, 30});
        m.put("PER", new int[]{PERU, 30});
        m.put("UKR", new int[]{UKRAINE, 33});
        regions = m;
    }

    /** The countries that have a band, each with its band. */
    public static Map<String, Integer> GetFrequencyBand() {
        initHashMap();
        Map<String, Integer> bands = new HashMap<>();
        for (Map.Entry<String, int[]> e : regions.entrySet()) {
            bands.put(e.getKey(), e.getValue()[0]);
        }
        return Collections.unmodifiableMap(bands);
    }

    /**
     * The country's line of the table as JSON: {"country":"GER","region_enum":9,"max_power_dbm":33};
     * null for a country without a band.
     */
    public static String GetRegionInformation(String country) {
        initHashMap();
        int[] r = country == null ? null : regions.get(country);
        if (r == null) {
            return null;
        }
        try {
            return new JSONObject().put("country", country).put("region_enum", r[0])
                    .put("max_power_dbm", r[1]).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /** Reads a line made by GetRegionInformation; null when it is missing or not such a line. */
    public static RegionInfo readLine(String line) {
        if (line == null || line.isEmpty()) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(line);
            RegionInfo info = new RegionInfo();
            info.country = o.optString("country");
            info.region_enum = o.getInt("region_enum");
            info.max_power_dbm = o.getInt("max_power_dbm");
            return info;
        } catch (JSONException e) {
            return null;
        }
    }

    /** The band's channel range and its first and last frequency (MHz); null for an unknown band. */
    public static FBInfo getfb(int band) {
        FrequencyRegion region = FrequencyRegion.fromRegion(band);
        if (region == null) {
            return null;
        }
        FBInfo info = new FBInfo();
        info.minfre = region.getMinChannelIndex();
        info.maxfre = region.getMaxChannelIndex();
        info.minFreq = formatDouble2(region.calculateChannelFreq(info.minfre));
        info.maxFreq = formatDouble2(region.calculateChannelFreq(info.maxfre));
        return info;
    }

    /** Rounds to two decimals, halves up. */
    public static double formatDouble2(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
