/*
 * Handles taps on the three checkmark size buttons. It saves the tapped button's id as the "sketch
 * size" toolbox preference and looks up the matching pixel size from dimension resources. It then
 * stores that size on the activity, passes it to the sketch view and moves the selected state to
 * the tapped button.
 */
package com.renvorio.doforms.android.activities;

import android.view.View;
import android.widget.Button;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;

class SketchCheckmarkSizeClickListener implements View.OnClickListener {
    final NewSketchActivity activity;

    public SketchCheckmarkSizeClickListener(final NewSketchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        // The value saved is the view id, not a pixel size, and it is saved before the id is
        // matched.
        NewSketchActivity.setToolboxPref(this.activity, "sketch size", view.getId());
        // If the id matches none of the three buttons, checkmarkSize keeps its earlier value,
        // which is still passed to the sketch view below.
        if (view.getId() == R.id.size_small_buton) {
            this.activity.checkmarkSize = this.activity.getResources().getDimensionPixelSize(R.dimen.sketch_checkmark_size_small);
        }
        else if (view.getId() == R.id.size_medium_button) {
            this.activity.checkmarkSize = this.activity.getResources().getDimensionPixelSize(R.dimen.sketch_checkmark_size_medium);
        }
        else if (view.getId() == R.id.size_large_button) {
            this.activity.checkmarkSize = this.activity.getResources().getDimensionPixelSize(R.dimen.sketch_checkmark_size_large);
        }
        this.activity.sketchView.setCheckmarkSize(this.activity.checkmarkSize);
        // Clears the first three entries of sizeButtonIds before the tapped view is marked, so
        // only the tapped size button is left selected.
        for (int i = 0; i < 3; ++i) {
            ((Button)this.activity.findViewById(NewSketchActivity.sizeButtonIds[i])).setSelected(false);
        }
        view.setSelected(true);
    }
}
