package com.renvorio.doforms.android.listeners;

import java.util.ArrayList;

/** Progress and results of downloading forms, records and lookups (StartUpActivity). */
public interface FormAndRecordDownloaderListener {
    void progressFormUpdate(int progress, int total);

    void progressRecordUpdate(int progress, int total);

    void progressLookupUpdate(int progress, int total);

    void downloadingComplete(ArrayList<String> result);

    void updateComplete(ArrayList<String> result);
}
