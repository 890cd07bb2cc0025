package com.obrovik.usdk.io.packet;

/**
 * Field values of the grip protocol frame, as the hex text they are written with. They are
 * compared with the parsed fields by equals, so they are Strings.
 */
public class EnumType {

    /** The op code of a frame the SDK sends. */
    public static final class ToOperate {
        public static final String TO_OP_NONE = "00";
        public static final String TO_OP_SCAN = "01";
        public static final String TO_OP_RFID = "02";
        public static final String TO_OP_CMD = "03";
    }

    /** The op code of a frame the module sends: what its payload holds. */
    public static final class ToType {
        public static final String TO_ASKNONE = "00";
        public static final String TO_SCAN = "01";
        public static final String TO_RFID = "02";
        public static final String TO_CMD = "03";
    }

    /** Whether the sender wants an acknowledgement. */
    public static final class ToFlag {
        public static final String TO_FLAG_NONE = "00";
        public static final String TO_FLAG_ACK = "01";
    }
}
