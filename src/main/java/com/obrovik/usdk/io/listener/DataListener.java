package com.obrovik.usdk.io.listener;

/** A command result: its type, code and text. */
public interface DataListener {
    void result(int type, int code, String data);
}
