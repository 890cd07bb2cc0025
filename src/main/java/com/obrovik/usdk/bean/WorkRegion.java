package com.obrovik.usdk.bean;

import com.obrovik.usdk.bean.enums.CountryCode;

/** The module's work region: band, channel range, frequencies in MHz and the saved country. */
public class WorkRegion {
    private String region;
    private CountryCode countryCode;
    private int band;
    private int maxfre;
    private int minfre;
    private double maxFreq;
    private double minFreq;
    private int maxPower;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public CountryCode getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(CountryCode countryCode) {
        this.countryCode = countryCode;
    }

    public int getBand() {
        return band;
    }

    public void setBand(int band) {
        this.band = band;
    }

    public int getMaxfre() {
        return maxfre;
    }

    public void setMaxfre(int maxfre) {
        this.maxfre = maxfre;
    }

    public int getMinfre() {
        return minfre;
    }

    public void setMinfre(int minfre) {
        this.minfre = minfre;
    }

    public double getMaxFreq() {
        return maxFreq;
    }

    public void setMaxFreq(double maxFreq) {
        this.maxFreq = maxFreq;
    }

    public double getMinFreq() {
        return minFreq;
    }

    public void setMinFreq(double minFreq) {
        this.minFreq = minFreq;
    }

    public int getMaxPower() {
        return maxPower;
    }

    public void setMaxPower(int maxPower) {
        this.maxPower = maxPower;
    }

    @Override
    public String toString() {
        return "WorkRegion{region=" + region + ", band=" + band + ", minfre=" + minfre + ", maxfre=" + maxfre
                + ", minFreq=" + minFreq + ", maxFreq=" + maxFreq + ", maxPower=" + maxPower + "}";
    }
}
