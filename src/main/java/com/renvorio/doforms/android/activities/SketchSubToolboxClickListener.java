/*
 * Applies the sub-toolbox's current selection to the sketch view when one of its items is clicked.
 * It first copies the drawer, the mode, and the activity's stroke width, color, font size and
 * checkmark size. Then it overrides these per tool: fixed resource colors and thicknesses for
 * check and X marks, a drawable resource for bitmap-mode drawers, and a line style for the pen. It
 * also shows or hides the color and thickness buttons, then refreshes the toolbox selection and
 * the color button.
 */
package com.renvorio.doforms.android.activities;

import android.view.View;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.sketch.SketchView;
import com.renvorio.doforms.android.activities.sketch.SketchView.Drawer;
import com.renvorio.doforms.android.activities.sketch.SketchView.Mode;

class SketchSubToolboxClickListener implements View.OnClickListener
{
    final NewSketchActivity  outer;

    public SketchSubToolboxClickListener(final NewSketchActivity outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(final View v) {
        // Drawer and mode come from subToolbox's getters, not from the clicked view.
        this.outer.sketchView.setDrawer(this.outer.subToolbox.getDrawer());
        this.outer.sketchView.setMode(this.outer.subToolbox.getMode());
        // User settings are applied first so the branches below can override color and width for
        // tools with a fixed style.
        this.outer.sketchView.setPaintStrokeWidth(this.outer.strokeWidth);
        this.outer.sketchView.setPaintStrokeColor(this.outer.strokeColor);
        this.outer.sketchView.setFontSize(this.outer.fontSize);
        this.outer.sketchView.setCheckmarkSize(this.outer.checkmarkSize);
        if (this.outer.subToolbox.getMode() == SketchView.Mode.DRAW) {
            if (this.outer.subToolbox.getDrawer() == SketchView.Drawer.CHECK_MARK) {
                // The check mark uses a fixed resource color and an integer resource converted to
                // pixels, which replace the user's stroke set above; its color and thickness
                // buttons are hidden.
                this.outer.sketchView.setPaintStrokeColor(this.outer.getResources().getColor(R.color.sketch_checkmark_color));
                this.outer.sketchView.setPaintStrokeWidth(this.outer.resourceToPixels(R.integer.sketch_checkmark_thickness));
                this.outer.findViewById(R.id.color_toolbox_buton).setVisibility(View.GONE);
                this.outer.findViewById(R.id.thickness_toolbox_buton).setVisibility(View.GONE);
            }
            else if (this.outer.subToolbox.getDrawer() == SketchView.Drawer.X_TOOL) {
                // The X tool works like the check mark but uses its own color and thickness
                // resources.
                this.outer.sketchView.setPaintStrokeColor(this.outer.getResources().getColor(R.color.sketch_x_tool_color));
                this.outer.sketchView.setPaintStrokeWidth(this.outer.resourceToPixels(R.integer.sketch_x_tool_thickness));
                this.outer.findViewById(R.id.color_toolbox_buton).setVisibility(View.GONE);
                this.outer.findViewById(R.id.thickness_toolbox_buton).setVisibility(View.GONE);
            }
            else if (this.outer.subToolbox.getDrawer() == SketchView.Drawer.PEN) {
                // Pen adds a line style and shows the color and thickness buttons.
                this.outer.sketchView.setLineStyle(this.outer.subToolbox.getLineStyle());
                this.outer.findViewById(R.id.color_toolbox_buton).setVisibility(View.VISIBLE);
                this.outer.findViewById(R.id.thickness_toolbox_buton).setVisibility(View.VISIBLE);
            }
            else {
                // Other draw-mode drawers keep the user's color and width and show both buttons.
                this.outer.findViewById(R.id.color_toolbox_buton).setVisibility(View.VISIBLE);
                this.outer.findViewById(R.id.thickness_toolbox_buton).setVisibility(View.VISIBLE);
            }
        }
        else if (this.outer.subToolbox.getMode() == SketchView.Mode.BITMAP) {
            // A bitmap-mode drawer outside these four leaves the bitmap resource unchanged but
            // still hides both buttons.
            if (this.outer.subToolbox.getDrawer() == SketchView.Drawer.QUESTION_MARK) {
                this.outer.sketchView.setBitmapResourceID(R.drawable.s_question);
            }
            else if (this.outer.subToolbox.getDrawer() == SketchView.Drawer.PAINT_BRUSH) {
                this.outer.sketchView.setBitmapResourceID(R.drawable.s_pb);
            }
            else if (this.outer.subToolbox.getDrawer() == SketchView.Drawer.DENT_MARK) {
                this.outer.sketchView.setBitmapResourceID(R.drawable.s_dent);
            }
            else if (this.outer.subToolbox.getDrawer() == SketchView.Drawer.SCRATCH_MARK) {
                this.outer.sketchView.setBitmapResourceID(R.drawable.s_scratch);
            }
            this.outer.findViewById(R.id.color_toolbox_buton).setVisibility(View.GONE);
            this.outer.findViewById(R.id.thickness_toolbox_buton).setVisibility(View.GONE);
        }
        else {
            // Any other mode keeps the user settings and shows both buttons.
            this.outer.findViewById(R.id.color_toolbox_buton).setVisibility(View.VISIBLE);
            this.outer.findViewById(R.id.thickness_toolbox_buton).setVisibility(View.VISIBLE);
        }
        // Runs after the visibility changes, whatever the mode.
        NewSketchActivity.refreshToolboxSelection(this.outer);
        this.outer.updateColorButton();
    }
}
