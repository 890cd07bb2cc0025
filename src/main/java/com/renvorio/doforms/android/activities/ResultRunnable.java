/*
 * Forwards a broadcast result to the chooser's onActivityResult, reading RequestCode and
 * ResultCode from the broadcast with 0 as the default. Unlike DialogResultRunnable, it never
 * dismisses a dialog.
 */
package com.renvorio.doforms.android.activities;

import android.content.Intent;

class ResultRunnable implements Runnable {
    final ResultReceiver resultReceiver;
    final Intent intent;
    final Intent data;
    public ResultRunnable(ResultReceiver resultReceiver, Intent intent, Intent data) {
        super();
        this.resultReceiver = resultReceiver;
        this.intent = intent;
        this.data = data;
    }
    @Override
    public void run() {
        // A broadcast lacking ResultCode arrives as 0, which equals Activity.RESULT_CANCELED.
        resultReceiver.chooser.onActivityResult(
            intent.getIntExtra("RequestCode", 0),
            intent.getIntExtra("ResultCode", 0),
            data);
    }
}
