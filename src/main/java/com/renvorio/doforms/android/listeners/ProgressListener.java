package com.renvorio.doforms.android.listeners;

import java.util.ArrayList;

/**
 * Progress and result of a status update task (UpdateStatusTask, UpdateDispatchStatusTask,
 * UpdateGetDataStatusTask); each result entry is one record's answer.
 */
public interface ProgressListener {
    void progressUpdate(int progress, int total);

    void updateStatusComplete(ArrayList<String[]> result);
}
