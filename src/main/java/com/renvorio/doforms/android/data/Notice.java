package com.renvorio.doforms.android.data;

/**
 * One server notice: from the notice list answer (Key, Title, Body, Url, Expired, updateDate)
 * or from the notification table (_id, dismissed). A persistent notice cannot be dismissed.
 */
public class Notice {
    public int id;
    public String key;
    public String title;
    public String body;
    public String url;
    public String updateDate;
    public String expired;
    public boolean dismissed;
    public boolean persistent;
    public int index;
}
