package com.renvorio.doforms.android.activities;

/**
 * Deferred save, run as the sketch view's pendingAction after the zoom transform. instancePath is
 * read when it runs, not when done was clicked.
 */
class SketchSaveRunnable implements Runnable {
    final SketchDoneClickListener listener;

    public SketchSaveRunnable(final SketchDoneClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        final int[] ids = NewSketchActivity.toolboxButtonIds;
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("onClick in thread saveSketch:"), this.listener.activity.instancePath,
                "NewSketchActivity");
        NewSketchActivity.saveSketch(this.listener.activity, this.listener.activity.instancePath);
    }
}
