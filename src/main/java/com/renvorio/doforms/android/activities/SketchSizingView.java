/*
 * Sizes the sketch surface once, on the first layout pass after the activity's runOnce flag is
 * set. It takes the frame size from the layout bounds and compares it with the activity's bitmap
 * info for the sketch type in the intent. From that it tells the sketch view whether to scale and
 * what size to load, then sets the container background. Unsupported image types drop the bitmap
 * info, so the surface loads at frame size without scaling.
 */
package com.renvorio.doforms.android.activities;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.renvorio.doforms.android.utilities.StringUtils;

class SketchSizingView extends View
{
    final NewSketchActivity outer;
    public SketchSizingView(final NewSketchActivity outer, final Context context) {
        super(context);
        this.outer = outer;
    }

    @Override
    public void onLayout(final boolean changed, final int frameLeft, final int frameTop, final int frameRight, final int frameBottom) {
        super.onLayout(changed, frameLeft, frameTop, frameRight, frameBottom);
        this.getWindowVisibleDisplayFrame(new Rect());
        Log.d("NewSketchActivity", "onLayout left:" + frameLeft + ", right:" + frameRight + ", top:" + frameTop + ", bottom:" + frameBottom + ", runOnce:" + this.outer.runOnce);
        if (this.outer.runOnce) {
            // The flag is cleared before any work, so later layout passes leave the surface as it
            // is.
            this.outer.runOnce = false;
            final int frameWidth = frameRight - frameLeft;
            final int frameHeight = frameBottom - frameTop;
            Log.d("NewSketchActivity", "drawCanvas: width " + frameWidth + " height " + frameHeight);
            if (this.outer.bitmapInfo != null) {
                Log.d("NewSketchActivity", "drawCanvas: bmInfo.width " + this.outer.bitmapInfo.width + " bmInfo.height " + this.outer.bitmapInfo.height);
            }
            final String s = this.outer.getIntent().getStringExtra("sketch_type");
            if ("sketch_type_image".equals(s) && this.outer.bitmapInfo != null && !StringUtils.isUnsupportedImageType(this.outer.bitmapInfo.imageType)) {
                // An image that fits is not scaled: a 600x400 bitmap in a 1080x1500 frame makes
                // the surface 600x400. A larger image falls through to the scaled fallback below.
                if (this.outer.bitmapInfo.width <= frameWidth && this.outer.bitmapInfo.height <= frameHeight) {
                    Log.d("NewSketchActivity", "Bitmap size is smaller than screen size, don't scale image, resize surface!");
                    this.outer.sketchView.setNeedScale(false);
                    this.outer.sketchView.loadBitmap(this.outer.bitmapInfo.width, this.outer.bitmapInfo.height);
                    this.outer.setContainerBackground(s);
                    return;
                }
            }
            if ("sketch_type_drawing".equalsIgnoreCase(s) && this.outer.bitmapInfo != null && !StringUtils.isUnsupportedImageType(this.outer.bitmapInfo.imageType)) {
                // A drawing larger than the frame in either dimension is scaled to the full frame
                // size.
                if (this.outer.bitmapInfo.width > frameWidth || this.outer.bitmapInfo.height > frameHeight) {
                    Log.d("NewSketchActivity", "drawCanvas Bitmap size is larger than screen size");
                    this.outer.sketchView.setNeedScale(true);
                    this.outer.sketchView.loadBitmap(frameWidth, frameHeight);
                    this.outer.setContainerBackground(s);
                    return;
                }
                // A drawing under 90% of the frame in both dimensions is also scaled to the frame;
                // a 1000x1500 frame gives limits of 900 and 1350, so 850x1200 scales while
                // 950x1200 falls through unscaled.
                if (this.outer.bitmapInfo.width < (int)(frameWidth * 0.9f) && this.outer.bitmapInfo.height < (int)(frameHeight * 0.9f)) {
                    Log.d("NewSketchActivity", "setCanvasView Bitmap size is smaller than 90% screen size");
                    this.outer.sketchView.setNeedScale(true);
                    this.outer.sketchView.loadBitmap(frameWidth, frameHeight);
                    this.outer.setContainerBackground(s);
                    return;
                }
            }
            boolean needScale;
            // In the fallback only a supported image larger than the frame is scaled, since
            // smaller ones returned above; drawings between 90% and 100%, other types and missing
            // bitmap info load unscaled at frame size.
            if (this.outer.bitmapInfo != null && !StringUtils.isUnsupportedImageType(this.outer.bitmapInfo.imageType) && "sketch_type_image".equals(s)) {
                needScale = true;
            }
            else {
                needScale = false;
                if (this.outer.bitmapInfo != null && StringUtils.isUnsupportedImageType(this.outer.bitmapInfo.imageType)) {
                    // Unsupported types lose their bitmap info here, before loadBitmap runs.
                    this.outer.bitmapInfo = null;
                }
            }
            this.outer.sketchView.setNeedScale(needScale);
            this.outer.sketchView.loadBitmap(frameWidth, frameHeight);
            this.outer.setContainerBackground(s);
        }
    }
}
