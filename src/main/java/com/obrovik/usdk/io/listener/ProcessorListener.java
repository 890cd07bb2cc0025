package com.obrovik.usdk.io.listener;

/** Takes the received data (hex) off the processing queue. */
public interface ProcessorListener {
    void takeReceive(String data);
}
