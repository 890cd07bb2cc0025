/*
 * Finishes the sketch when Done is tapped. While holding the activity's lock, it detaches and
 * disables Done, Cancel and Clear. It then takes one of three paths: return an empty
 * "blank_result" and finish, hand the save to the sketch view as a SketchSaveRunnable when the
 * view is zoomed, or call saveSketch directly. Before either save path, it makes a backup image
 * when none exists, except for drawing and signature sketches.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.sketch.SketchView;

import java.io.File;

import org.raltalor.collect.android.widgets.ImageWidget;

class SketchDoneClickListener implements View.OnClickListener {
    final NewSketchActivity activity;
    final Button clearButton;
    final Button doneButton;
    final Button cancelButton;

    public SketchDoneClickListener(final NewSketchActivity activity, final Button doneButton, final Button cancelButton, final Button clearButton) {
        this.activity = activity;
        this.doneButton = doneButton;
        this.cancelButton = cancelButton;
        this.clearButton = clearButton;
    }

    @Override
    public void onClick(final View view) {
        // The teardown of the buttons and the choice of save path run under activity.lock, so they
        // cannot interleave with other code that synchronizes on the same object.
        synchronized (this.activity.lock) {
            // Removing the listeners as well as disabling the buttons stops a second tap on any of
            // the three from reaching a handler once this one has started.
            this.doneButton.setOnClickListener((View.OnClickListener)null);
            this.cancelButton.setOnClickListener((View.OnClickListener)null);
            this.clearButton.setOnClickListener((View.OnClickListener)null);
            this.doneButton.setEnabled(false);
            this.cancelButton.setEnabled(false);
            this.clearButton.setEnabled(false);
            final int[] ids = NewSketchActivity.toolboxButtonIds;
            Log.i("NewSketchActivity", "onClick bitmapPath:" + this.activity.instancePath);
            final SketchView sketchView = this.activity.sketchView;
            checkBlank: {
                if (sketchView != null) {
                    boolean isBlank;
                    // A history index of 0 or 1 counts as blank: an index of 1 gives isBlank true,
                    // and 2 gives false.
                    if (sketchView.historyIndex <= 1) {
                        isBlank = true;
                    }
                    else {
                        isBlank = false;
                    }
                    Log.i("a", "isBlank historyPointer:" + sketchView.historyIndex + ", ret: " + isBlank);
                    // Image and drawing sketches never take the blank exit and are always saved,
                    // even when blank.
                    if (isBlank && !this.activity.sketchType.equals("sketch_type_image") && !this.activity.sketchType.equals("sketch_type_drawing")) {
                        // For other types, a blank sketch exits early only if its path contains
                        // "UNKNOWN_FORM_ID" or ".imgbak". Otherwise the labeled break skips the
                        // blank exit, and the sketch is saved like any other.
                        if (!this.activity.instancePath.contains("UNKNOWN_FORM_ID")) {
                            final String instancePath = this.activity.instancePath;
                            final int none = ImageWidget.NONE;
                            if (!instancePath.contains(".imgbak")) {
                                break checkBlank;
                            }
                        }
                        // Nothing drawn: hand back an empty result instead of saving
                        final Intent intent = new Intent();
                        intent.putExtra("blank_result", "");
                        this.activity.setResult(Activity.RESULT_OK, intent);
                        // recycleBitmap runs before finish on this path because nothing is saved
                        // afterwards.
                        this.activity.recycleBitmap();
                        this.activity.finish();
                        return;
                    }
                }
            }
            final String instancePath2 = this.activity.instancePath;
            final int none2 = ImageWidget.NONE;
            // Every ".imgbak" is stripped before the backup path is derived, so "a/b.jpg.imgbak"
            // is passed to getBackupPath as "a/b.jpg".
            final String backupPath = ImageWidget.getBackupPath(instancePath2.replace(".imgbak", ""));
            // A backup is created only when its file does not yet exist, and never for drawing or
            // signature sketches.
            if (!new File(backupPath).exists() && !this.activity.sketchType.equals("sketch_type_drawing")
                    && !this.activity.sketchType.equals("sketch_type_signature")) {
                ImageWidget.createBackupImage(this.activity.instancePath);
            }
            final SketchView currentView = this.activity.sketchView;
            // A zoomFactor that differs from scaleFactor means the view is zoomed, so saving is
            // deferred. When they are equal, the method goes straight to saveSketch at the end.
            if (currentView != null && currentView.zoomFactor != currentView.scaleFactor) {
                this.activity.findViewById(R.id.saving_progress).setVisibility(View.VISIBLE);
                final FrameLayout frameLayout = (FrameLayout)this.activity.findViewById(R.id.preview);
                // Switching the drawing cache off and back on throws away any old cache, so
                // getDrawingCache builds a fresh snapshot of the preview as it looks now.
                frameLayout.setDrawingCacheEnabled(false);
                frameLayout.setDrawingCacheEnabled(true);
                final Bitmap drawingCache = frameLayout.getDrawingCache();
                Log.i("NewSketchActivity", new StringBuilder("onClick bmp:").append(drawingCache).append((drawingCache != null) ? (", " + drawingCache.getWidth() + "x" + drawingCache.getHeight()) : "").toString());
                // The snapshot is shown in saving_image at its own pixel size while the draw items
                // are rescaled. If no snapshot was produced, only the progress indicator appears.
                if (drawingCache != null) {
                    final View viewById = this.activity.findViewById(R.id.saving_image);
                    viewById.getLayoutParams().width = drawingCache.getWidth();
                    viewById.getLayoutParams().height = drawingCache.getHeight();
                    viewById.setBackground(new BitmapDrawable(drawingCache));
                }
                final SketchView zoomedView = this.activity.sketchView;
                // The draw items are rescaled by scaleFactor and the save is left in the view's
                // pendingAction, wrapping this listener, so this method returns without saving.
                zoomedView.transformDrawItems(zoomedView.scaleFactor);
                this.activity.sketchView.pendingAction = new SketchSaveRunnable(this);
                return;
            }
            NewSketchActivity.saveSketch(this.activity, this.activity.instancePath);
        }
    }
}
