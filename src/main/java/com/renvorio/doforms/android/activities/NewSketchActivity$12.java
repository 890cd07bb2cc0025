package com.renvorio.doforms.android.activities;

import android.view.View;
import android.widget.Button;

/**
 * Colour picker click. It clears every swatch's selection and applies the colour whose index
 * matches the clicked id.
 */
class NewSketchActivity$12 implements View.OnClickListener {
    final /* synthetic */ NewSketchActivity this$0;

    public NewSketchActivity$12(final NewSketchActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onClick(final View view) {
        // COLOR_BUTTON_IDS and COLORS are read by the same index, so they must stay parallel and
        // equal in length.
        for (int i = 0; i < NewSketchActivity.colorButtonIds.length; ++i) {
            final Button button = (Button)this.this$0.findViewById(NewSketchActivity.colorButtonIds[i]);
            button.setSelected(false);
            if (view.getId() == NewSketchActivity.colorButtonIds[i]) {
                this.this$0.strokeColor = NewSketchActivity.colorValues[i];
                this.this$0.sketchView.setPaintStrokeColor(this.this$0.strokeColor);
                this.this$0.updateColorButton();
                NewSketchActivity.setToolboxPref(this.this$0, "sketch color", this.this$0.strokeColor);
            }
        }
        // Selection is set after the loop because the loop deselects the clicked button too.
        view.setSelected(true);
    }
}
