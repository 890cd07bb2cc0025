package com.renvorio.doforms.android.app;

import com.renvorio.doforms.android.utilities.SendStatusToGps;

/**
 * Uploads status to GPS for the app, passing null as the second argument.
 */
class App$2 implements Runnable {
    final App this$0;

    public App$2(App app) {
        this.this$0 = app;
    }

    @Override
    public void run() {
        SendStatusToGps.instance.uploadStatusToGps(this.this$0, null);
    }
}
