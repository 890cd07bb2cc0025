/*
 * Handles taps on the color buttons by walking colorButtonIds together with colorValues and
 * deselecting every button. For the entry matching the tapped view, it sets the activity's stroke
 * color, passes it to the sketch view, refreshes the color button and saves the color as the
 * "sketch color" preference.
 */
package com.renvorio.doforms.android.activities;

import android.view.View;
import android.widget.Button;

class SketchColorClickListener implements View.OnClickListener {
    final NewSketchActivity activity;

    public SketchColorClickListener(final NewSketchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        for (int i = 0; i < NewSketchActivity.colorButtonIds.length; ++i) {
            final Button button = (Button)this.activity.findViewById(NewSketchActivity.colorButtonIds[i]);
            button.setSelected(false);
            if (view.getId() == NewSketchActivity.colorButtonIds[i]) {
                // The same index i picks the color, so colorValues must have an entry at every
                // index of a matching button.
                this.activity.strokeColor = NewSketchActivity.colorValues[i];
                this.activity.sketchView.setPaintStrokeColor(this.activity.strokeColor);
                this.activity.updateColorButton();
                NewSketchActivity.setToolboxPref(this.activity, "sketch color", this.activity.strokeColor);
            }
        }
        // Selection is set after the loop so the deselect pass cannot clear it.
        view.setSelected(true);
    }
}
