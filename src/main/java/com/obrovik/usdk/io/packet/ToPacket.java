package com.obrovik.usdk.io.packet;

/** The fields of one frame as hex text, in wire order. */
public class ToPacket {
    public String mark;
    public String version;
    public String uuid;
    public String type;
    public String operate;
    public String flag;
    public String crc;
    public String length;
    public String data;
}
