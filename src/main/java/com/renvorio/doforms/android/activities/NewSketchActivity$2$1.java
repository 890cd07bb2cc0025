package com.renvorio.doforms.android.activities;

/**
 * Re-enables the three buttons after a clear. It runs after the delay posted by the clear handler.
 */
class NewSketchActivity$2$1 implements Runnable {
    final /* synthetic */ NewSketchActivity$2 this$1;

    public NewSketchActivity$2$1(final NewSketchActivity$2 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public void run() {
        this.this$1.val$doneButton.setEnabled(true);
        this.this$1.val$cancelButton.setEnabled(true);
        this.this$1.val$clearButton.setEnabled(true);
    }
}
