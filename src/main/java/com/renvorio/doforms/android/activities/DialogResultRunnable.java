/*
 * Delivers a broadcast result to the chooser's onActivityResult, with missing codes defaulting to
 * 0. For a cancelled result it also dismisses dialog 7.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.content.Intent;

class DialogResultRunnable implements Runnable {
    final DialogResultReceiver receiver;
    final Intent data;
    final Intent intent;

    public DialogResultRunnable(DialogResultReceiver resultReceiver, Intent intent, Intent data) {
        this.receiver = resultReceiver;
        this.intent = intent;
        this.data = data;
    }

    @Override
    public void run() {
        receiver.chooser.onActivityResult(intent.getIntExtra("RequestCode", 0),intent.getIntExtra("ResultCode", 0),data);
        // Activity.RESULT_CANCELED is 0, so a broadcast without a ResultCode extra also counts as
        // cancelled. The dismissal runs after onActivityResult has handled the result.
        if (intent.getIntExtra("ResultCode", 0) == Activity.RESULT_CANCELED) {
            receiver.chooser.dismissDialog(7);
        }
    }
}
