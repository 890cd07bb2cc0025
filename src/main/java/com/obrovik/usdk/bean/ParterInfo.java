package com.obrovik.usdk.bean;

/** What the module reports about itself: firmware version, output power and reader type. */
public class ParterInfo {
    public String firmare;
    public int power;
    public int readerType;
}
