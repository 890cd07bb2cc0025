package com.renvorio.doforms.android.listeners;

import java.util.ArrayList;

/** Progress and result of an account or server call (TestAccountTask, ServerCallTask). */
public interface TaskCallback {
    void progressUpdate(int progress, int max);

    void onTestComplete(ArrayList result);
}
