/*
 * Defers one of two change notifications to the question-view change handler, choosing by mode
 * which handler method receives the stored object.
 */
package com.renvorio.doforms.android.tablet.activities;

import org.elrovex.core.model.FormIndex;
import org.raltalor.collect.android.views.QuestionView;

/**
 * The type of object must match mode: QuestionView for 0, FormIndex for anything else. A mismatch throws
 * ClassCastException when run.
 */
public final class TabletCallbackRunnable implements Runnable {
    public final int mode;
    public final Object object;
    public final FormEntryTabletActivity.QuestionViewChangeHandler owner;

    public TabletCallbackRunnable(FormEntryTabletActivity.QuestionViewChangeHandler formEntryTabletActivity_52, Object obj, int i) {
        this.mode = i;
        this.owner = formEntryTabletActivity_52;
        this.object = obj;
    }

    @Override
    public final void run() {
        // Any mode other than 0 takes the FormIndex branch, so mode 1 and mode -1 both call
        // handleEditTextChanged.
        switch (this.mode) {
            case 0:
                this.owner.onCheckedChanged((QuestionView) this.object);
                return;
            default:
                this.owner.handleEditTextChanged((FormIndex) this.object);
                return;
        }
    }
}
