/*
 * Receives a broadcast carrying a request code, a result code and a nested Intent under the
 * "Intent" extra. It replays them on the UI thread as an activity result through
 * DialogResultRunnable.
 */
package com.renvorio.doforms.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DialogResultReceiver extends BroadcastReceiver {
    final AdvancedInstanceChooserList chooser;

    public DialogResultReceiver(AdvancedInstanceChooserList advancedInstanceChooserList) {
        this.chooser = advancedInstanceChooserList;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The broadcast must carry extras, since getExtras() is dereferenced directly.
        Intent data = intent.getExtras().getParcelable("Intent");
        chooser.runOnUiThread(new DialogResultRunnable(this,intent, data));
    }

}
