package com.renvorio.doforms.android.activities;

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

/**
 * Done handler. It either returns an empty result for a blank sketch or saves the image, possibly
 * after undoing a zoom first.
 */
class NewSketchActivity$3 implements View.OnClickListener {
    final /* synthetic */ NewSketchActivity this$0;
    final /* synthetic */ Button val$clearButton;
    final /* synthetic */ Button val$doneButton;
    final /* synthetic */ Button val$cancelButton;

    public NewSketchActivity$3(final NewSketchActivity this$0, final Button val$doneButton, final Button val$cancelButton, final Button val$clearButton) {
        this.this$0 = this$0;
        this.val$doneButton = val$doneButton;
        this.val$cancelButton = val$cancelButton;
        this.val$clearButton = val$clearButton;
    }

    @Override
    public void onClick(final View view) {
        synchronized (this.this$0.lock) {
            // Listeners are removed and never restored here, so done can fire only once per
            // screen.
            this.val$doneButton.setOnClickListener((View.OnClickListener)null);
            this.val$cancelButton.setOnClickListener((View.OnClickListener)null);
            this.val$clearButton.setOnClickListener((View.OnClickListener)null);
            this.val$doneButton.setEnabled(false);
            this.val$cancelButton.setEnabled(false);
            this.val$clearButton.setEnabled(false);
            final int[] ids = NewSketchActivity.toolboxButtonIds;
            Log.i("NewSketchActivity", "onClick bitmapPath:" + this.this$0.instancePath);
            final SketchView sketchView = this.this$0.sketchView;
            checkBlank: {
                if (sketchView != null) {
                    boolean isBlank;
                    // A historyIndex of 0 or 1 counts as nothing drawn.
                    if (sketchView.historyIndex <= 1) {
                        isBlank = true;
                    }
                    else {
                        isBlank = false;
                    }
                    Log.i("a", "isBlank historyPointer:" + sketchView.historyIndex + ", ret: " + isBlank);
                    // The blank check applies only to types other than image and drawing.
                    if (isBlank && !this.this$0.sketchType.equals("sketch_type_image") && !this.this$0.sketchType.equals("sketch_type_drawing")) {
                        // A blank sketch returns an empty result only for an unknown form id or an
                        // ".imgbak" path. Any other path falls through to a normal save.
                        if (!this.this$0.instancePath.contains("UNKNOWN_FORM_ID")) {
                            final String instancePath = this.this$0.instancePath;
                            final int none = ImageWidget.NONE;
                            if (!instancePath.contains(".imgbak")) {
                                break checkBlank;
                            }
                        }
                        // Nothing drawn: hand back an empty result instead of saving
                        final Intent intent = new Intent();
                        intent.putExtra("blank_result", "");
                        // -1 is Activity.RESULT_OK.
                        this.this$0.setResult(-1, intent);
                        this.this$0.recycleBitmap();
                        this.this$0.finish();
                        return;
                    }
                }
            }
            final String instancePath2 = this.this$0.instancePath;
            final int none2 = ImageWidget.NONE;
            final String backupPath = ImageWidget.getBackupPath(instancePath2.replace(".imgbak", ""));
            // A missing backup of the original is created only for types other than drawing and
            // signature, matching the clear handler.
            if (!new File(backupPath).exists() && !this.this$0.sketchType.equals("sketch_type_drawing")
                    && !this.this$0.sketchType.equals("sketch_type_signature")) {
                ImageWidget.createBackupImage(this.this$0.instancePath);
            }
            final SketchView currentView = this.this$0.sketchView;
            // When zoomed, the items are transformed back to scaleFactor before saving. The save
            // then runs later via pendingAction, and this method returns without saving.
            if (currentView != null && currentView.zoomFactor != currentView.scaleFactor) {
                this.this$0.findViewById(R.id.saving_progress).setVisibility(View.VISIBLE);
                final FrameLayout frameLayout = (FrameLayout)this.this$0.findViewById(R.id.preview);
                // Toggling the cache off and on forces a fresh capture instead of reusing a stale
                // one.
                frameLayout.setDrawingCacheEnabled(false);
                frameLayout.setDrawingCacheEnabled(true);
                final Bitmap drawingCache = frameLayout.getDrawingCache();
                Log.i("NewSketchActivity", new StringBuilder("onClick bmp:").append(drawingCache).append((drawingCache != null) ? (", " + drawingCache.getWidth() + "x" + drawingCache.getHeight()) : "").toString());
                // The snapshot is a placeholder that stays visible while the items are
                // transformed. If the capture is null, only the placeholder is skipped and the
                // save still proceeds.
                if (drawingCache != null) {
                    final View viewById = this.this$0.findViewById(R.id.saving_image);
                    viewById.getLayoutParams().width = drawingCache.getWidth();
                    viewById.getLayoutParams().height = drawingCache.getHeight();
                    viewById.setBackground(new BitmapDrawable(drawingCache));
                }
                final SketchView zoomedView = this.this$0.sketchView;
                zoomedView.transformDrawItems(zoomedView.scaleFactor);
                this.this$0.sketchView.pendingAction = new NewSketchActivity$3$1(this);
                return;
            }
            // When not zoomed, the save runs directly on this thread while still holding the lock.
            NewSketchActivity.saveSketch(this.this$0, this.this$0.instancePath);
        }
    }
}
