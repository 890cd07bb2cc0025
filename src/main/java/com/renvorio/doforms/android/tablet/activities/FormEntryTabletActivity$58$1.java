package com.renvorio.doforms.android.tablet.activities;

/**
 * Runs the activity's next action for the stored index. Any exception is only printed.
 */
class FormEntryTabletActivity$58$1 implements Runnable {
    final FormEntryTabletActivity$58 parent;

    public FormEntryTabletActivity$58$1(FormEntryTabletActivity$58 parent) {
        this.parent = parent;
    }

    @Override // java.lang.Runnable
    public void run() {
        try {
            this.parent.activity.performNextAction(this.parent.index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
