package com.obrovik.usdk.rfid.aidl;

/** Region, frequency range, antenna, power and firmware version of the module. */
public class RfidDate {
    private byte btRegion;
    private byte btFrequencyStart;
    private byte btFrequencyEnd;
    private byte btWorkAntenna;
    private int power;
    private String version;

    public byte getbtRegion() {
        return btRegion;
    }

    public void setbtRegion(byte btRegion) {
        this.btRegion = btRegion;
    }

    public byte getbtFrequencyStart() {
        return btFrequencyStart;
    }

    public void setbtFrequencyStart(byte btFrequencyStart) {
        this.btFrequencyStart = btFrequencyStart;
    }

    public byte getbtFrequencyEnd() {
        return btFrequencyEnd;
    }

    public void setbtFrequencyEnd(byte btFrequencyEnd) {
        this.btFrequencyEnd = btFrequencyEnd;
    }

    public byte getbtWorkAntenna() {
        return btWorkAntenna;
    }

    public void setbtWorkAntenna(byte btWorkAntenna) {
        this.btWorkAntenna = btWorkAntenna;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
