package com.obrovik.usdk.bean.enums;

/** Gen2 inventory targets: flag A, flag B, or A then B. */
public final class Target {
    public static final int TARGET_A = 0;
    public static final int TARGET_B = 1;
    public static final int TARGET_AB = 2;

    private Target() {
    }
}
