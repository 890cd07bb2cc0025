package org.raltalor.collect.android.tasks;

import java.util.Vector;

import org.elrovex.form.api.FormEntryController;
import org.raltalor.collect.android.activities.FormEntryActivity;

/**
 * Re-runs the repeat-section pass of FormLoaderTask on the open form when questions that decide
 * a repeat's count became relevant: the repeats listed in targets get their instances.
 */
public final class RelevantRepeatTask {
    public FormEntryActivity activity;

    public final void setActivity(FormEntryActivity activity) {
        this.activity = activity;
    }

    /** FormLoaderTask.createRepeatSection on the open form, for the repeats in targets. */
    public final void refreshRepeats(FormEntryController controller, boolean bNew, boolean bVariableCountRefresh, Vector targets) {
        FormLoaderTask task = new FormLoaderTask();
        task.setFormLoaderListener(activity);
        task.createRepeatSection(controller, bNew, bVariableCountRefresh, targets);
    }
}
