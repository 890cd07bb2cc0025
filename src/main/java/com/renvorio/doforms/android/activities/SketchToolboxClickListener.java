/*
 * Dispatches clicks on the main sketch toolbox by view id. The arrow, text, shape and pencil
 * buttons record the current button, clear selection on the first 11 toolboxButtonIds, select the
 * clicked one, switch the sub-toolbox type and save the choice as a preference. Undo and redo move
 * the sketch view's history index, the zoom buttons rescale the drawn items, and pan locks input
 * when zoomed in. Afterwards any non-pan button clears the pan lock, and the selection, color
 * button and soft keyboard are updated.
 */
package com.renvorio.doforms.android.activities;

import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.sketch.SketchView;
import com.renvorio.doforms.android.activities.sketch.SketchView.Drawer;
import com.renvorio.doforms.android.activities.sketch.SketchView.Mode;
import com.renvorio.doforms.android.views.SketchToolbox;

class SketchToolboxClickListener implements View.OnClickListener
{
    final NewSketchActivity outer;

    public SketchToolboxClickListener(final NewSketchActivity outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(final View v) {
        // The cast requires the sub-toolbox's layout params to be RelativeLayout params; the
        // arrow, shape and pencil branches align its left margin with the main toolbox.
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.outer.subToolbox.getLayoutParams();
        final int mainToolBoxLeft = this.outer.findViewById(R.id.main_toolbox).getLeft();
        final EditText editText = (EditText)this.outer.findViewById(R.id.sketch_text);
        if (v.getId() == R.id.arrow_toolbox_buton) {
            this.outer.currentToolboxButton = v.getId();
            // All 11 buttons are deselected before the clicked one is selected, so only one stays
            // highlighted.
            for (int i = 0; i < 11; ++i) {
                this.outer.findViewById(NewSketchActivity.toolboxButtonIds[i]).setSelected(false);
            }
            v.setSelected(true);
            this.outer.subToolbox.applyType(SketchToolbox.Type.ARROW);
            layoutParams.leftMargin = mainToolBoxLeft;
            NewSketchActivity.setToolboxPref(this.outer, "sketch toolbox", v.getId());
        }
        else if (v.getId() == R.id.text_toolbox_buton) {
            this.outer.currentToolboxButton = v.getId();
            for (int i = 0; i < 11; ++i) {
                this.outer.findViewById(NewSketchActivity.toolboxButtonIds[i]).setSelected(false);
            }
            v.setSelected(true);
            // Text mode applies the user's stroke width and color directly and hides the thickness
            // button.
            this.outer.subToolbox.applyType(SketchToolbox.Type.NONE);
            this.outer.sketchView.setPaintStrokeWidth(this.outer.strokeWidth);
            this.outer.sketchView.setPaintStrokeColor(this.outer.strokeColor);
            this.outer.sketchView.setMode(SketchView.Mode.TEXT);
            if (editText != null) {
                // Focus is requested now, and the keyboard request is posted to run after the
                // current UI work.
                editText.requestFocus();
                // show the keyboard once the text field is ready
                editText.post(new SketchShowKeyboardRunnable(this, editText));
            }
            // The sketch view is given the field even when editText is null.
            this.outer.sketchView.setEditText(editText);
            this.outer.findViewById(R.id.color_toolbox_buton).setVisibility(View.VISIBLE);
            this.outer.findViewById(R.id.thickness_toolbox_buton).setVisibility(View.GONE);
            NewSketchActivity.setToolboxPref(this.outer, "sketch toolbox", v.getId());
        }
        else if (v.getId() == R.id.shape_toolbox_buton) {
            this.outer.currentToolboxButton = v.getId();
            for (int i = 0; i < 11; ++i) {
                this.outer.findViewById(NewSketchActivity.toolboxButtonIds[i]).setSelected(false);
            }
            v.setSelected(true);
            this.outer.subToolbox.applyType(SketchToolbox.Type.SHAPE);
            layoutParams.leftMargin = mainToolBoxLeft;
            NewSketchActivity.setToolboxPref(this.outer, "sketch toolbox", v.getId());
        }
        else if (v.getId() == R.id.pencil_toolbox_buton) {
            this.outer.currentToolboxButton = v.getId();
            for (int i = 0; i < 11; ++i) {
                this.outer.findViewById(NewSketchActivity.toolboxButtonIds[i]).setSelected(false);
            }
            v.setSelected(true);
            this.outer.subToolbox.applyType(SketchToolbox.Type.PENCIL);
            layoutParams.leftMargin = mainToolBoxLeft;
            this.outer.sketchView.setMode(SketchView.Mode.DRAW);
            // Pencil sets the pen drawer directly, while arrow and shape leave the sketch view's
            // mode and drawer as they are.
            this.outer.sketchView.setDrawer(SketchView.Drawer.PEN);
            this.outer.sketchView.setPaintStrokeWidth(this.outer.strokeWidth);
            this.outer.sketchView.setPaintStrokeColor(this.outer.strokeColor);
            this.outer.findViewById(R.id.thickness_toolbox_buton).setVisibility(View.VISIBLE);
            NewSketchActivity.setToolboxPref(this.outer, "sketch toolbox", v.getId());
        }
        else if (v.getId() == R.id.undo_toolbox_buton) {
            // Undo never lowers historyIndex below 1, and redo never raises it past
            // history.size(), so with 4 entries the index stays within 1..4.
            if (this.outer.sketchView.historyIndex > 1) {
                --this.outer.sketchView.historyIndex;
                this.outer.sketchView.invalidate();
            }
        }
        else if (v.getId() == R.id.redo_toolbox_buton) {
            if (this.outer.sketchView.historyIndex < this.outer.sketchView.history.size()) {
                ++this.outer.sketchView.historyIndex;
                this.outer.sketchView.invalidate();
            }
        }
        else if (v.getId() == R.id.color_toolbox_buton) {
            // Color and thickness only record the current button and collapse the sub-toolbox;
            // their highlight is left to refreshToolboxSelection below.
            this.outer.currentToolboxButton = v.getId();
            this.outer.subToolbox.applyType(SketchToolbox.Type.NONE);
        }
        else if (v.getId() == R.id.thickness_toolbox_buton) {
            this.outer.currentToolboxButton = v.getId();
            this.outer.subToolbox.applyType(SketchToolbox.Type.NONE);
        }
        else if (v.getId() == R.id.zoomin_toolbox_buton) {
            // Zoom in adds minZoom as the step: with zoomFactor 1.5, minZoom 0.5 and maxZoom 3,
            // the next factor is 2.0, which is allowed.
            final float zoom = this.outer.sketchView.zoomFactor + this.outer.sketchView.minZoom;
            if (zoom <= this.outer.sketchView.maxZoom) {
                this.outer.sketchView.transformDrawItems(zoom);
            }
        }
        else if (v.getId() == R.id.zoomout_toolbox_buton) {
            // Zoom out subtracts minZoom and applies the result only if it is at least zoomStep.
            final float zoom = this.outer.sketchView.zoomFactor - this.outer.sketchView.minZoom;
            if (zoom >= this.outer.sketchView.zoomStep) {
                this.outer.sketchView.transformDrawItems(zoom);
            }
        }
        // This is a separate if chain, so the pan check runs after the branches above on every
        // click.
        if (v.getId() == R.id.pan_toolbox_buton) {
            // Pan locks input only when zoomed beyond 1; otherwise it logs, and the lock keeps its
            // previous value.
            if (this.outer.sketchView.zoomFactor > 1.0f) {
               this.outer.sketchView.inputLocked = true;
            }
            else {
                Log.i("a", "enablePan ignore due to 1 >= zoomFactor:" + this.outer.sketchView.zoomFactor);
            }
            // While input is locked, pan becomes the current button and every tool button is
            // deselected; pan's own highlight is set from inputLocked just below.
            if (this.outer.sketchView.inputLocked) {
                this.outer.currentToolboxButton = v.getId();
                for (int i = 0; i < 11; ++i) {
                    this.outer.findViewById(NewSketchActivity.toolboxButtonIds[i]).setSelected(false);
                }
            }
        }
        else {
            // Any other button releases the pan lock, including undo, redo and zoom.
            this.outer.sketchView.inputLocked = false;
        }
        this.outer.findViewById(R.id.pan_toolbox_buton).setSelected(this.outer.sketchView.inputLocked);
        // Undo and redo skip the selection and color refresh.
        if (v.getId() != R.id.undo_toolbox_buton && v.getId() != R.id.redo_toolbox_buton) {
            NewSketchActivity.refreshToolboxSelection(this.outer);
            this.outer.updateColorButton();
        }
        // Every button except text hides the soft keyboard for the text field's window.
        if (v.getId() != R.id.text_toolbox_buton && editText != null) {
            final InputMethodManager manager = (InputMethodManager)this.outer.getSystemService("input_method");
            manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
}
