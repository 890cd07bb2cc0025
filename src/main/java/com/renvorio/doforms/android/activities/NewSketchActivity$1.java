package com.renvorio.doforms.android.activities;

import android.view.View;
import android.widget.Button;

/**
 * Cancel handler. It drops the sketch and closes the screen without setting a result.
 */
class NewSketchActivity$1 implements View.OnClickListener {
    final /* synthetic */ NewSketchActivity this$0;
    final /* synthetic */ Button val$clearButton;
    final /* synthetic */ Button val$doneButton;
    final /* synthetic */ Button val$cancelButton;

    public NewSketchActivity$1(final NewSketchActivity this$0, final Button val$doneButton, final Button val$cancelButton, final Button val$clearButton) {
        this.this$0 = this$0;
        this.val$doneButton = val$doneButton;
        this.val$cancelButton = val$cancelButton;
        this.val$clearButton = val$clearButton;
    }

    @Override
    public void onClick(final View view) {
        synchronized (this.this$0.lock) {
            // Listeners are detached before the buttons are disabled, so taps already queued
            // cannot run cancel, done or clear again while the activity is finishing.
            this.val$doneButton.setOnClickListener((View.OnClickListener)null);
            this.val$cancelButton.setOnClickListener((View.OnClickListener)null);
            this.val$clearButton.setOnClickListener((View.OnClickListener)null);
            this.val$doneButton.setEnabled(false);
            this.val$cancelButton.setEnabled(false);
            this.val$clearButton.setEnabled(false);
            // The bitmap is released under the lock that the clear and done handlers also hold.
            this.this$0.recycleBitmap();
            this.this$0.finish();
        }
    }
}
