package com.renvorio.doforms.android.tablet.activities;

import paths.StoragePaths;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;

import java.io.FileOutputStream;

/**
 * Captures the full widget view and saves it as a JPEG thumbnail named after the form file. If
 * either of the two checks below fails, nothing is written.
 */
class FormEntryTabletActivity$50 implements Runnable {
    final FormEntryTabletActivity activity;

    public FormEntryTabletActivity$50(FormEntryTabletActivity activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public void run() {
        FileOutputStream fos;
        if (!org.raltalor.collect.android.utilities.a.D()) {
            return;
        }
        if (!org.raltalor.collect.android.utilities.a.j(StoragePaths.thumbnailDir)) {
            return;
        }
        // This is the text between the last "/" and the last ".". For example,
        // "/sdcard/forms/Survey.xml" becomes "Survey".
        String formFileName = this.activity.f.substring(this.activity.f.lastIndexOf("/") + 1, this.activity.f.lastIndexOf("."));
        String thumbnailPath = android.device.a.l(new StringBuilder(), StoragePaths.thumbnailDir, formFileName, ".jpg");
        android.device.a.v("saveFormThumbnail thumbnail Path :", thumbnailPath, "FormEntryTabletActivity");
        try {
            View v = this.activity.findViewById(R.id.widget_full_view);
            Bitmap bmp = FormEntryTabletActivity.getScreenViewBitmap(this.activity, v);
            Log.i("FormEntryTabletActivity", "saveFormThumbnail bmp: " + bmp);
            // If no bitmap was captured, no file is created.
            if (bmp != null) {
                FileOutputStream fos2 = new FileOutputStream(thumbnailPath);
                int thumbnailWidth = this.activity.getResources().getInteger(R.integer.form_thumbnail_width);
                int thumbnailHeight = this.activity.getResources().getInteger(R.integer.form_thumbnail_height);
                Bitmap output = AppUtils.scaleBitmap(bmp, thumbnailWidth, thumbnailHeight);
                fos = fos2;
                // A quality of 100 is the highest JPEG quality. The size comes from the
                // form_thumbnail_width and form_thumbnail_height resources.
                output.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                output.recycle();
                bmp.recycle();
                fos.flush();
                fos.close();
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory while capturing or scaling a large view is only logged.
            Log.i("FormEntryTabletActivity", "saveFormThumbnail OutOfMemoryError error :");
            e.printStackTrace();
        } catch (Exception e2) {
            Log.i("FormEntryTabletActivity", "saveFormThumbnail error :");
            e2.printStackTrace();
        }
    }
}
