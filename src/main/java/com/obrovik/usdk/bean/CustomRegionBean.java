package com.obrovik.usdk.bean;

/**
 * A custom frequency region: band, channel spacing, channel count and start frequency. The arrays
 * are out-parameters the module fills (one value each).
 */
public class CustomRegionBean {
    public int[] band = new int[1];
    public int[] FreSpace = new int[1];
    public int[] FreNum = new int[1];
    public int[] StartFre = new int[1];
}
