/*
 * Handles taps on the six thickness buttons. It deselects each one and, for the button matching
 * the tapped view, sets the activity's stroke width from thicknessValues, passes it to the sketch
 * view and saves it as the "sketch thickness" preference.
 */
package com.renvorio.doforms.android.activities;

import android.util.Log;
import android.view.View;
import android.widget.Button;

class SketchThicknessClickListener implements View.OnClickListener {
    final NewSketchActivity activity;

    public SketchThicknessClickListener(final NewSketchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        // The loop runs over exactly six indexes, so thicknessButtonIds and thicknessValues must
        // each have at least six entries.
        for (int i = 0; i < 6; ++i) {
            final Button button = (Button)this.activity.findViewById(NewSketchActivity.thicknessButtonIds[i]);
            button.setSelected(false);
            if (view.getId() == NewSketchActivity.thicknessButtonIds[i]) {
                this.activity.strokeWidth = NewSketchActivity.thicknessValues[i];
                Log.i("NewSketchActivity", "curThickness: " + this.activity.strokeWidth);
                this.activity.sketchView.setPaintStrokeWidth(NewSketchActivity.thicknessValues[i]);
                // The width is cast to int before it is saved, which drops any fraction: 4.5 is
                // stored as 4.
                NewSketchActivity.setToolboxPref(this.activity, "sketch thickness", (int)this.activity.strokeWidth);
            }
        }
        // Selection is set after the loop so the deselect pass cannot clear it.
        view.setSelected(true);
    }
}
