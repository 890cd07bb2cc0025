package com.obrovik.usdk.io.scan;

/** Receives the bytes of a scanned barcode. */
public interface BarcodeCallback {
    void onResult(byte[] data);
}
