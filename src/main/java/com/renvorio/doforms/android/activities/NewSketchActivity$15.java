package com.renvorio.doforms.android.activities;

import android.util.Log;
import android.view.View;
import android.widget.Button;

/**
 * Thickness picker click. It deselects all six buttons and applies the thickness whose index
 * matches the clicked id.
 */
class NewSketchActivity$15 implements View.OnClickListener {
    final /* synthetic */ NewSketchActivity this$0;

    public NewSketchActivity$15(final NewSketchActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onClick(final View view) {
        // The fixed count of 6 requires THICKNESS_BUTTON_IDS and THICKNESSES to hold at least six
        // parallel entries.
        for (int i = 0; i < 6; ++i) {
            final Button button = (Button)this.this$0.findViewById(NewSketchActivity.thicknessButtonIds[i]);
            button.setSelected(false);
            if (view.getId() == NewSketchActivity.thicknessButtonIds[i]) {
                this.this$0.strokeWidth = NewSketchActivity.thicknessValues[i];
                Log.i("NewSketchActivity", "curThickness: " + this.this$0.strokeWidth);
                this.this$0.sketchView.setPaintStrokeWidth(NewSketchActivity.thicknessValues[i]);
                // The stored setting is truncated to an int, so 2.5 is saved as 2.
                NewSketchActivity.setToolboxPref(this.this$0, "sketch thickness", (int)this.this$0.strokeWidth);
            }
        }
        view.setSelected(true);
    }
}
