/*
 * Puts the sketch view into text mode whenever the watched view gains focus; losing focus leaves
 * the mode as it is.
 */
package com.renvorio.doforms.android.activities;

import android.view.View;

import com.renvorio.doforms.android.activities.sketch.SketchView;
import com.renvorio.doforms.android.activities.sketch.SketchView.Mode;

class SketchTextFocusListener implements View.OnFocusChangeListener {
    final NewSketchActivity activity;

    public SketchTextFocusListener(final NewSketchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(final View view, final boolean b) {
        // b is true when focus is gained. No other mode is set here, so nothing is undone when
        // focus is lost.
        if (b) {
            this.activity.sketchView.setMode(SketchView.Mode.TEXT);
        }
    }
}
