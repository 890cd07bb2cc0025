package com.obrovik.usdk.bean.enums;

/** Gen2 inventory sessions. */
public final class SESSION {
    public static final int S0 = 0;
    public static final int S1 = 1;
    public static final int S2 = 2;
    public static final int S3 = 3;

    private SESSION() {
    }
}
