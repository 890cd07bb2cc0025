package com.renvorio.doforms.android.listeners;

import java.util.ArrayList;

/**
 * The start screen as listener of the form sync (FormSynchronizerTask): the end of an update and
 * the idle timer, which is stopped while the sync runs.
 */
public interface SyncListener {
    void onUpdateComplete(ArrayList result);

    void resetIdleTimer();

    void stopIdleTimer();
}
