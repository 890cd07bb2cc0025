package com.renvorio.doforms.android.app;

import com.renvorio.doforms.android.utilities.DispatchStatusSender;

/**
 * Sends the dispatch status for the app, passing null as the second argument.
 */
class App$3 implements Runnable {
    final App this$0;

    public App$3(App app) {
        this.this$0 = app;
    }

    @Override
    public void run() {
        DispatchStatusSender.INSTANCE.sendDispatchStatus(this.this$0, null);
    }
}
