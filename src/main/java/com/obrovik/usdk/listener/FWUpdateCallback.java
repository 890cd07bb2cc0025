package com.obrovik.usdk.listener;

/** Progress (percent) and result (0 = success) of a firmware update. */
public interface FWUpdateCallback {
    void updateProcess(int process);

    void updateResult(int result);
}
