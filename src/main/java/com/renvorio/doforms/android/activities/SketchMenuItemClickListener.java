/*
 * Handles a choice from the sketch menu dialog by dismissing the dialog and looking up the chosen
 * label in the activity's popup item list. It then either copies the default image or creates a
 * blank bitmap at a new backup path. On success the activity's instance path and bitmap info point
 * to the new file, and the sketch view in the container is replaced by a fresh one. Then the
 * toolbox state is reset. A failed copy or a null blank bitmap is logged and returns without
 * resetting the toolbox, and any exception is only logged.
 */
package com.renvorio.doforms.android.activities;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.File;

import org.raltalor.collect.android.widgets.ImageWidget;

class SketchMenuItemClickListener implements AdapterView.OnItemClickListener
{
    /**
     * Dialog holding the menu list; it is dismissed first on each click.
     */
    final Dialog             mMenuDialog;
    final NewSketchActivity outer;
    public SketchMenuItemClickListener(final NewSketchActivity outer, final Dialog menuDialog) {
        this.outer = outer;
        this.mMenuDialog = menuDialog;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        try {
            // The dialog is dismissed before the choice is acted on, so it closes even when a
            // later step fails or returns early.
            this.mMenuDialog.dismiss();
            // The position indexes popupItems, so that list must follow the adapter's order; a
            // null entry skips both actions but still resets the toolbox.
            final String optionName = (String)this.outer.popupItems.get(position);
            if (optionName != null) {
                // The ".imgbak" suffix is stripped from the current path before it goes to ImageWidget.getBackupPath.
                // The result becomes the new instancePath in both branches.
                final String backupPath = ImageWidget.getBackupPath(this.outer.instancePath.replace(".imgbak", ""));
                final FrameLayout frameLayout = (FrameLayout)this.outer.findViewById(R.id.sketch_container);
                // The default image is the copy source for the default-image option; the blank
                // option never reads it.
                final File backupFile = new File(this.outer.defaultImage);
                if (optionName.equals(this.outer.getResources().getString(R.string.clear_default_image))) {
                    // The new path is adopted only when the copy reports true.
                    if (org.raltalor.collect.android.utilities.FileUtils.copyFile(backupFile, new File(backupPath))) {
                        Log.i("NewSketchActivity", "Success to copy " + backupFile.getAbsolutePath() + " --> " + backupPath);
                        this.outer.instancePath = backupPath;
                        this.outer.bitmapInfo = ImageUtils.getBitmapInfo(this.outer.instancePath);
                        if (this.outer.bitmapInfo != null) {
                            // landscape only for wide images that are not turned by a quarter
                            this.outer.setRequestedOrientation((this.outer.bitmapInfo.width > this.outer.bitmapInfo.height && this.outer.bitmapInfo.rotation != 90 && this.outer.bitmapInfo.rotation != 270) ? 0 : 1);
                        }
                        // Order matters: the old view is detached and its bitmap recycled before a
                        // new view is built from the updated path and added, and then the preview
                        // also gets a sketch view.
                        frameLayout.removeView(this.outer.sketchView);
                        this.outer.recycleBitmap();
                        this.outer.sketchView = this.outer.createSketchView();
                        frameLayout.addView(this.outer.sketchView);
                        this.outer.addSketchView((FrameLayout)this.outer.findViewById(R.id.preview));
                    }
                    else {
                        Log.e("NewSketchActivity", "Failed to copy " + backupFile.getAbsolutePath() + " --> " + backupPath);
                        return;
                    }
                }
                else if (optionName.equals(this.outer.getResources().getString(R.string.clear_blank_image))) {
                    // The blank size is the container's inner area; a 1080x1600 frame with 16
                    // padding on each side gives 1048x1568.
                    final int width = frameLayout.getWidth() - frameLayout.getPaddingLeft() - frameLayout.getPaddingRight();
                    final int height = frameLayout.getHeight() - frameLayout.getPaddingTop() - frameLayout.getPaddingBottom();
                    final Bitmap createBlankBitmap = this.outer.createBlankBitmap(width, height, backupPath);
                    if (createBlankBitmap != null) {
                        // The returned bitmap is recycled at once; here its non-null result serves
                        // only as the success signal.
                        createBlankBitmap.recycle();
                        this.outer.instancePath = backupPath;
                        this.outer.bitmapInfo = ImageUtils.getBitmapInfo(this.outer.instancePath);
                        frameLayout.removeView(this.outer.sketchView);
                        this.outer.recycleBitmap();
                        this.outer.sketchView = this.outer.createSketchView();
                        frameLayout.addView(this.outer.sketchView);
                    }
                    else {
                        Log.e("NewSketchActivity", "clearButton onClick : cannot create blank image !");
                        return;
                    }
                }
            }
            // Reached after either successful action, or when the label matches neither option.
            NewSketchActivity.resetToolboxState(this.outer);
        }
        catch (Exception ex) {
            // Any exception, such as a failed cast or an out-of-range position, is only logged,
            // and the toolbox is not reset.
            Log.e("NewSketchActivity", ex.toString());
        }
    }
}
