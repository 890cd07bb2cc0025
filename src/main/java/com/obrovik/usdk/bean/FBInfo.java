package com.obrovik.usdk.bean;

/** A frequency band: its first and last channel index and their frequencies in MHz. */
public class FBInfo {
    public int maxfre;
    public int minfre;
    public double maxFreq;
    public double minFreq;
}
