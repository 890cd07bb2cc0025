package com.obrovik.usdk.bean;

/**
 * Mutable tag record; antId starts at 1, phase and frequency at 0.
 */
public class ReadTag {

    //epc字符串
    public String epcId;
    //rssi
    public int rssi;
    public int antId = 1;//天线
    //类型
    public int ProType = 0;
    //频率 单位khz
    public int FreqKhz =0;

    //标签读取的位
    public int PC_Word;
    //读取的内存
    public String memId;
    //读取的数据
    public String user;
    //相位
    public int phase = 0;
}
