package com.renvorio.doforms.android.listeners;

/**
 * The start screen as listener of the form sync (FormSynchronizerTask): its idle timer is
 * stopped while the sync runs.
 */
public interface SyncListener {
    void resetIdleTimer();

    void stopIdleTimer();
}
