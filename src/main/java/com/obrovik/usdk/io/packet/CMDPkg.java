package com.obrovik.usdk.io.packet;

/** Builds the command frames of the grip protocol (hex), through SendToPacket. */
public class CMDPkg {

    /** A query or a command without arguments, e.g. "VERSON?". */
    public static String GetCMD(String cmd) {
        return SendToPacket.toCMD(cmd);
    }

    /** A command followed by a text argument, sent as ASCII after the command text. */
    public static String SetCMD(String cmd, String arg) {
        return SendToPacket.toCMD(cmd + arg);
    }

    /** A command followed by an argument already in hex. */
    public static String SetCMDAndArg(String cmd, String hexArg) {
        return SendToPacket.toCMDAndArg(cmd, hexArg);
    }

    public static String GetCMDFlag(String cmd, String flag) {
        return SendToPacket.toCMDFlag(cmd, flag);
    }

    /** A firmware upgrade frame: op is the frame's op code and hexArg its whole payload. */
    public static String GetCMDUpgrades(String op, String hexArg) {
        return SendToPacket.toCMDUpgrades(op, hexArg);
    }
}
