package com.renvorio.doforms.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * Receives the result of the background form load.
 */
class SearchActivity$19 extends Handler {
    final SearchActivity this$0;
    final Bundle val$savedInstanceState;
    final Intent val$intent;

    public SearchActivity$19(SearchActivity activity, Bundle savedInstanceState, Intent intent) {
        // The no-argument Handler constructor binds to the looper of the thread that creates it.
        // Messages are handled on that thread.
        super();
        this.this$0 = activity;
        this.val$savedInstanceState = savedInstanceState;
        this.val$intent = intent;
    }

    @Override
    public void handleMessage(Message msg) {
        // what 1 carries the instance list in obj. Any other value is treated as a load failure
        // and shows the error text.
        if (msg.what == 1) {
            SearchActivity.showProjectProgress(this.this$0, false, null);
            this.this$0.formInstances = (ArrayList)msg.obj;
            this.this$0.refreshSpinners(this.val$savedInstanceState);
        } else {
            SearchActivity.showProjectProgress(this.this$0, true, "Project loading error");
        }

    }
}
