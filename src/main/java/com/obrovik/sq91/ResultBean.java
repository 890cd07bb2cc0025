package com.obrovik.sq91;

import java.util.List;

/** One parsed frame: its op code, and the barcode, tags or command reply it carried. */
public class ResultBean {
    public String type;
    public String askNone;
    public String barcode;
    public List<ReadTag> tagList;
    public String res03;
    public String res03Hex;
    public String pakets;
}
