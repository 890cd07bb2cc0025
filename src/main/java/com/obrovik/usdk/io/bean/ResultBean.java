package com.obrovik.usdk.io.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One parsed frame: its op code (type), what it carried (barcode bytes, tags, a command reply as
 * text and hex), the frame itself (pakets) and what followed it in the same chunk.
 */
public class ResultBean {
    public String type;
    public String askNone;
    public List<byte[]> barcodeBytes = new ArrayList<>();
    public List<ReadTagCache> tagList = new ArrayList<>();
    public String res03;
    public String res03Hex;
    public String pakets;
    public String remainingContent;
}
