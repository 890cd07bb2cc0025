/*
 * Stand-in for Honeywell's AIDC SDK AidcManager (vendor, not served). There is no scanner engine
 * here: the readers it creates report only the input the user gives them (see BarcodeReader).
 */
package com.honeywell.aidc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AidcManager {
    private boolean closed;

    private AidcManager() {
    }

    public interface CreatedCallback {
        void onCreated(AidcManager manager);
    }

    /** Answers on the main thread, after this call returns, as the service connection would. */
    public static void create(Context context, CreatedCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCreated(new AidcManager()));
    }

    public BarcodeReader createBarcodeReader() {
        if (closed) throw new IllegalStateException("AidcManager is closed");
        return new BarcodeReader();
    }

    public void close() {
        closed = true;
    }
}
