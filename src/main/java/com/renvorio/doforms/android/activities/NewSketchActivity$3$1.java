package com.renvorio.doforms.android.activities;

/**
 * Deferred save, run as the sketch view's pendingAction after the zoom transform. instancePath is
 * read when it runs, not when done was clicked.
 */
class NewSketchActivity$3$1 implements Runnable {
    final /* synthetic */ NewSketchActivity$3 this$1;

    public NewSketchActivity$3$1(final NewSketchActivity$3 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public void run() {
        final int[] ids = NewSketchActivity.toolboxButtonIds;
        com.obvovan.ptouch.sdk.printdemo.a.B(new StringBuilder("onClick in thread saveSketch:"), this.this$1.this$0.instancePath,
                "NewSketchActivity");
        NewSketchActivity.saveSketch(this.this$1.this$0, this.this$1.this$0.instancePath);
    }
}
