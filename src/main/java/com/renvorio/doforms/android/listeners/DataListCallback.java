package com.renvorio.doforms.android.listeners;

import java.util.ArrayList;

/** Progress and result of downloading a Get Data record list (GetDataTask). */
public interface DataListCallback {
    void onDownloadComplete(ArrayList result);

    void updateProgress(int progress, int total, int state);
}
