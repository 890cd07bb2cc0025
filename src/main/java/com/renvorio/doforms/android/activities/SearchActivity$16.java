package com.renvorio.doforms.android.activities;

import android.content.DialogInterface;

/**
 * Dialog button that abandons loading and closes the screen.
 */
class SearchActivity$16 implements DialogInterface.OnClickListener {
    final SearchActivity this$0;

    public SearchActivity$16(SearchActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Order is dismiss, call buildQuestionOptions(null), cancel the task (interrupting it if
        // it is running), then finish.
        dialog.dismiss();
        this.this$0.loadTask.buildQuestionOptions(null);
        this.this$0.loadTask.cancel(true);
        this.this$0.finish();
    }
}
