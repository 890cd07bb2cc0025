package com.renvorio.doforms.android.utilities;

/**
 * Receives either a thrown exception or a failure with its status code and error body.
 */
public interface REST$ConnectionListener {
    void onException(Exception e);

    void onFail(String str, int code, String errResponse);
}
