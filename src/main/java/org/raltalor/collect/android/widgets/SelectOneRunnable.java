/*
 * Runs one of two actions on a select-one widget, picked by which constructor built it. Kind 0
 * sets the widget's settingAnswer flag and asks its change listener whether the checked change
 * stands. If it does, the change is forwarded as an edit change; if not, a kind 1 instance runs
 * blocking on the UI thread. Kind 1 re-applies the prompt's stored answer to the widget.
 */
package org.raltalor.collect.android.widgets;

import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;

import com.renvorio.doforms.android.utilities.LoadingTaskRunner;

public final class SelectOneRunnable implements Runnable {
    // 0: notify the change listener, 1: re-apply the answer of the prompt
    public final int kind;
    public final SelectOneWidget widget;

    /**
     * Builds kind 0; the runner argument is not stored.
     */
    public SelectOneRunnable(SelectOneWidget selectOneWidget, LoadingTaskRunner loadingTaskRunner) {
        this.kind = 0;
        this.widget = selectOneWidget;
    }

    public SelectOneRunnable(SelectOneWidget selectOneWidget) {
        this.kind = 1;
        this.widget = selectOneWidget;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SelectOneWidget selectOneWidget = this.widget;
                selectOneWidget.settingAnswer = true;
                OnQuestionViewChangeListener listener = selectOneWidget.changeListener;
                QuestionView questionView = selectOneWidget.questionView;
                if (listener.onCheckedChanged(questionView)) {
                    listener.onEditTextChanged(questionView);
                } else {
                    // Cleared before the restore, so setAnswer runs with the flag off.
                    selectOneWidget.settingAnswer = false;
                    LoadingTaskRunner.runOnUiThreadBlocking(new SelectOneRunnable(selectOneWidget));
                }
                selectOneWidget.settingAnswer = false;
                break;
            default:
                SelectOneWidget selectOneWidget2 = this.widget;
                selectOneWidget2.setAnswer(selectOneWidget2.questionView.getFormEntryPrompt());
                break;
        }
    }
}
