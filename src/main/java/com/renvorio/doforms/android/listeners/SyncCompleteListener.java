package com.renvorio.doforms.android.listeners;

import com.renvorio.doforms.android.utilities.CustomLayoutUtils;

import java.util.ArrayList;
import java.util.List;

/** Result of synchronizing the user variables (SynchronizationVariablesTask). */
public interface SyncCompleteListener {
    void synchronizationComplete(ArrayList<String> resultCodes, List<CustomLayoutUtils.UserVariables> userVariables);
}
