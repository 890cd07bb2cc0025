package com.renvorio.doforms.android.listeners;

import java.util.ArrayList;

/** The setting-info links the server returned (ServerCallTask, help mode). */
public interface HelpCallback {
    void onSettingInfoLoaded(ArrayList result);
}
