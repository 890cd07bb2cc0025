package com.renvorio.doforms.android.activities;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.File;

import org.raltalor.collect.android.widgets.ImageWidget;

/**
 * Clear handler. It rebuilds the sketch view from a backup image, either the original picture for
 * image sketches or a new blank bitmap for drawings and signatures.
 */
class NewSketchActivity$2 implements View.OnClickListener {
    final /* synthetic */ NewSketchActivity this$0;
    final /* synthetic */ Button val$clearButton;
    final /* synthetic */ Button val$doneButton;
    final /* synthetic */ Button val$cancelButton;

    public NewSketchActivity$2(final NewSketchActivity this$0, final Button val$doneButton, final Button val$cancelButton, final Button val$clearButton) {
        this.this$0 = this$0;
        this.val$doneButton = val$doneButton;
        this.val$cancelButton = val$cancelButton;
        this.val$clearButton = val$clearButton;
    }

    @Override
    public void onClick(final View view) {
        // This lock is shared with the cancel and done handlers, so a clear cannot interleave with
        // a save or close.
        synchronized (this.this$0.lock) {
            // The buttons stay disabled while the view is rebuilt. They are re-enabled after the
            // delay posted at the end.
            this.val$doneButton.setEnabled(false);
            this.val$cancelButton.setEnabled(false);
            this.val$clearButton.setEnabled(false);
            if (this.this$0.sketchView != null) {
                String instancePath = this.this$0.instancePath;
                int none = ImageWidget.NONE;
                // ".imgbak" is stripped before the backup path is derived, so clearing an already
                // cleared sketch resolves to the same backup path.
                final String backupPath = ImageWidget.getBackupPath(instancePath.replace(".imgbak", ""));
                final FrameLayout frameLayout = (FrameLayout)this.this$0.findViewById(R.id.sketch_container);
                // Types other than drawing and signature keep a backup of the original image. It
                // is created only once, on the first clear.
                if (!this.this$0.sketchType.equals("sketch_type_drawing") && !this.this$0.sketchType.equals("sketch_type_signature")) {
                    if (!new File(backupPath).exists()) {
                        ImageWidget.createBackupImage(this.this$0.instancePath);
                    }
                }
                else {
                    // When a default image exists, dialog 1 is shown and nothing is cleared. The
                    // buttons are re-enabled at once because this path returns before the delayed
                    // re-enable is posted.
                    if (new File(this.this$0.defaultImage).exists()) {
                        this.this$0.showDialog(1);
                        this.val$doneButton.setEnabled(true);
                        this.val$cancelButton.setEnabled(true);
                        this.val$clearButton.setEnabled(true);
                        return;
                    }
                    final FrameLayout frameLayout2 = (FrameLayout)this.this$0.findViewById(R.id.preview);
                    // The size is the preview's inner area. For example, a width of 720 with 10px
                    // padding on each side gives 700.
                    final Bitmap blankBitmap = this.this$0.createBlankBitmap(frameLayout2.getWidth() - frameLayout2.getPaddingLeft() - frameLayout2.getPaddingRight(), frameLayout2.getHeight() - frameLayout2.getPaddingTop() - frameLayout2.getPaddingBottom(), backupPath);
                    if (blankBitmap != null) {
                        // Only the call's work with backupPath is used here. The returned bitmap
                        // itself is released at once.
                        blankBitmap.recycle();
                    }
                    else {
                        final int[] ids = NewSketchActivity.RESOURCE_IDS;
                        // On failure the code only logs and still reloads from backupPath.
                        Log.e("NewSketchActivity", "clearButton onClick : cannot create blank image !");
                    }
                }
                // From here on, instancePath points at the backup, so later saves and clears use
                // it.
                this.this$0.instancePath = backupPath;
                this.this$0.bitmapInfo = StringUtils.getBitmapInfo(backupPath);
                // The old view is detached before its bitmap is released and a new view is created
                // and attached.
                frameLayout.removeView((View)this.this$0.sketchView);
                this.this$0.recycleBitmap();
                this.this$0.sketchView = this.this$0.createSketchView();
                frameLayout.addView((View)this.this$0.sketchView);
                this.this$0.addSketchView((FrameLayout)this.this$0.findViewById(R.id.preview));
            }
            // Signature clears skip the onSketchCleared callback.
            if (!this.this$0.sketchType.equals("sketch_type_signature")) {
                NewSketchActivity.onSketchCleared(this.this$0);
            }
            // The 500ms delay keeps rapid repeated taps from starting another clear right after
            // this one.
            view.postDelayed((Runnable)new NewSketchActivity$2$1(this), 500L);
        }
    }
}
