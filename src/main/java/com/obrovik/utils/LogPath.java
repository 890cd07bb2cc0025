package com.obrovik.utils;

/** Where LogUtil writes its log file; empty for its default path. */
public class LogPath {
    public static String logfile = "";
}
