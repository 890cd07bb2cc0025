package com.obrovik.usdk.bean;

/**
 * The result of a tag operation: code is 0 on success, else the module's error code; data holds
 * what was read (hex), when anything was.
 */
public class TagResult {
    public int code = -1;
    public String data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return "TagResult{code=" + code + ", data=" + data + "}";
    }
}
