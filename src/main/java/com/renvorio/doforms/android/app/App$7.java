package com.renvorio.doforms.android.app;

import android.util.Log;

import com.renvorio.doforms.android.activities.ZebraActivity;

/**
 * Copies the app's dataWedgeProfile into DataWedge when run; it reads no other input.
 */
class App$7 implements Runnable {
    final App this$0;

    public App$7(App app) {
        this.this$0 = app;
    }

    @Override
    public void run() {
        Log.d("App", "copyProfileToDataWedge delay 2000s ");
        ZebraActivity.copyProfileToDataWedge(this.this$0, this.this$0.dataWedgeProfile);
    }
}
