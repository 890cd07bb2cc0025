package com.obrovik.usdk.io.rfid;

/** What the UProtocol module reported about itself: reader type and firmware. */
public class ProtReader {
    public static int mReaderType = -1;
    public static double mfirmare = 0.0D;
    public static String mfirmareString = "";

    /** Forgets the module (after a release or a switch). */
    public static void clear() {
        mReaderType = -1;
        mfirmare = 0.0D;
        mfirmareString = "";
    }
}
