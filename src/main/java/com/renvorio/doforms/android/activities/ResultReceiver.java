/*
 * Takes a broadcast whose "Intent" extra holds result data. It hands the data, together with the
 * broadcast, to a ResultRunnable posted with runOnUiThread, so onActivityResult runs on the UI
 * thread.
 */
package com.renvorio.doforms.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ResultReceiver extends BroadcastReceiver {
    final AdvancedInstanceChooserList chooser;
    public ResultReceiver(AdvancedInstanceChooserList chooser) {
        super();
        this.chooser = chooser;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent data = intent.getExtras().getParcelable("Intent");
        chooser.runOnUiThread(new ResultRunnable(this, intent, data));
    }
}
