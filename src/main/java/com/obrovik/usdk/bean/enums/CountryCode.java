/*
 * Maps three-letter country codes to display names. Each constant's own name is the code, and the
 * constructor stores the readable country name. Callers go from a code string to a constant with
 * fromCode, then read the code back with getCode or the name with getCountryName. Lookup is exact
 * and case-sensitive, so "CHN" finds China but "chn" does not.
 */
package com.obrovik.usdk.bean.enums;

public enum CountryCode {

    ALB("Albania"),
    ARG("Argentina"),
    ARM("Armenia"),
    AUT("Austria"),
    AZE("Azerbaijan"),
    BLR("Belarus"),
    BEL("Belgium"),
    BIH("Bosnia and Herzegovina"),
    BRA("Brazil"),
    BUL("Bulgaria"),
    CAN("Canada"),
    CHI("Chile"),
    COL("Colombia"),
    CRC("Costa Rica"),
    CRO("Croatia"),
    CYP("Cyprus"),
    CZE("Czech Republic"),
    DEN("Denmark"),
    DOM("Dominican Republic"),
    EST("Estonia"),
    FIN("Finland"),
    FRA("France"),
    GER("Germany"),
    GRE("Greece"),
    HUN("Hungary"),
    ISL("Iceland"),
    IRI("Iran, Islamic Rep."),
    ITA("Italy"),
    KOR("Korea, Rep."),
    LIE("Liechtenstein"),
    LTU("Lithuania"),
    LUX("Luxembourg"),
    MKD("Macedonia, FYR"),
    MLT("Malta"),
    MEX("Mexico"),
    MDA("Moldova"),
    NED("Netherlands"),
    NZL("New Zealand"),
    NGR("Nigeria"),
    NOR("Norway"),
    CHN("China"),
    PAN("Panama"),
    PER("Peru"),
    POL("Poland"),
    POR("Portugal"),
    ROM("Romania"),
    RUS("Russian Federation"),
    KSA("Saudi Arabia"),
    SVK("Slovak Republic"),
    SLO("Slovenia"),
    RSA("South Africa"),
    ESP("Spain"),
    SWE("Sweden"),
    SUI("Switzerland"),
    HKG("Hong Kong"),
    THA("Thailand"),
    TUN("Tunisia"),
    TUR("Turkey"),
    UAE("United Arab Emirates"),
    GBR("United Kingdom"),
    USA("United States"),
    URU("Uruguay"),
    VEN("Venezuela, RB"),
    UKR("Ukraine"),
    MAS("Malaysia"),
    SIN("Singapore"),
    AUS("Australia"),
    IND("India"),
    VIE("Vietnam"),
    ISR("Israel"),
    INA("Indonesia"),
    JPN("Japan"),
    PHI("Philippines");

    private final String countryName;

    // 构造方法
    CountryCode(String countryName) {
        this.countryName = countryName;
    }

    // 根据代码获取枚举，无效代码返回 null
    public static CountryCode fromCode(String code) {
        // valueOf throws for unknown names and for null, and the catch turns both cases into null.
        // For example, fromCode("USA") gives USA, while fromCode("XYZ") or fromCode(null) gives
        // null.
        try {
            return CountryCode.valueOf(code);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * name() returns the constant's identifier, so the code round-trips through fromCode.
     */
    public String getCode() {
        return this.name();
    }

    public String getCountryName() { return countryName; }
}
