package com.obrovik.usdk.io.bean;

/** The answer to a version query: result code, version type and the version text. */
public class ExVersionInfo {
    public int code;
    public int type;
    public String versionInfo;
}
