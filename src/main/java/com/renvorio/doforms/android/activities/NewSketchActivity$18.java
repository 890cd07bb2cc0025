package com.renvorio.doforms.android.activities;

import android.view.View;

import com.renvorio.doforms.android.activities.sketch.SketchView;
import com.renvorio.doforms.android.activities.sketch.SketchView.Mode;

/**
 * Text input focus listener. Gaining focus switches the canvas to TEXT mode.
 */
class NewSketchActivity$18 implements View.OnFocusChangeListener {
    final /* synthetic */ NewSketchActivity this$0;

    public NewSketchActivity$18(final NewSketchActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onFocusChange(final View view, final boolean b) {
        // Losing focus leaves the current mode unchanged.
        if (b) {
            this.this$0.sketchView.setMode(SketchView.Mode.TEXT);
        }
    }
}
