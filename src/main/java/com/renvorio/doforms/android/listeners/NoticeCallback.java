package com.renvorio.doforms.android.listeners;

import java.util.ArrayList;

/** The notices the server returned (ServerNoticeTask). */
public interface NoticeCallback {
    void onNoticeResult(ArrayList result);
}
