package com.renvorio.doforms.android.app;

import com.renvorio.doforms.android.utilities.CsvHelper;

/**
 * Runs CsvHelper modifyData for the app, passing null as the second argument.
 */
class App$4 implements Runnable {
    final App this$0;

    public App$4(App app) {
        this.this$0 = app;
    }

    @Override
    public void run() {
        CsvHelper.instance.modifyData(this.this$0, null);
    }
}
