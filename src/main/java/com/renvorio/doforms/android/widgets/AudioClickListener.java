/*
 * Handles taps on the audio widget's record control. It resolves and caches the widget's question
 * view, then asks the form's change listener whether the click may go ahead. It launches the
 * recorder only on approval; a refusal is just logged.
 */
package com.renvorio.doforms.android.widgets;

import android.util.Log;
import android.view.View;

class AudioClickListener implements View.OnClickListener {
    private static final String TAG = "TabletAudioWidget";
    final TabletAudioWidget audioWidget;
    public AudioClickListener(TabletAudioWidget audioWidget) {
        this.audioWidget = audioWidget;
    }

    @Override
    public void onClick(View v) {
        if(audioWidget.questionView == null) {
            audioWidget.questionView = audioWidget.getQuesionView();
        }
        // Skip the action when the current answer is not valid
        boolean actionPerform = true;
        // Without a listener or a question view, the click goes ahead unchecked.
        if(audioWidget.listener != null && audioWidget.questionView != null ) {
            actionPerform = audioWidget.listener.onButtonClicked(audioWidget.questionView);
        }

        if(actionPerform) {
            audioWidget.launchRecorder();
        } else {
            Log.d(TAG, "onClick not act due to saving current answer not valid!");
        }
    }
}
