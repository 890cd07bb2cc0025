package com.renvorio.doforms.android.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import androidx.exifinterface.media.ExifInterface;
import android.util.Log;

/**
 * Image size and orientation (BitmapInfo) and scaling that keeps the aspect ratio.
 */
public final class ImageUtils {

    private static final String TAG = "ImageUtils";

    private ImageUtils() {
    }

    /**
     * A bitmap, or an image file's size, MIME type (imageType), EXIF data and the rotation in
     * degrees that its EXIF orientation asks for.
     */
    public static class BitmapInfo {
        public Bitmap bitmap;
        /** The image file read by getBitmapInfo, or null for a bitmap in memory. */
        public String path;
        public int width;
        public int height;
        public int rotation;
        public String imageType;
        public ExifInterface exif;

        public BitmapInfo() {
        }

        public BitmapInfo(Bitmap bitmap) {
            this.bitmap = bitmap;
            if (bitmap != null) {
                this.width = bitmap.getWidth();
                this.height = bitmap.getHeight();
            }
        }
    }

    /** Reads an image file's size, type and orientation without decoding its pixels. */
    public static BitmapInfo getBitmapInfo(String path) {
        BitmapInfo info = new BitmapInfo();
        info.path = path;
        if (path == null) {
            return info;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        info.width = options.outWidth;
        info.height = options.outHeight;
        info.imageType = options.outMimeType;
        try {
            ExifInterface exif = new ExifInterface(path);
            if (exif.getAttribute(ExifInterface.TAG_ORIENTATION) != null) {
                info.exif = exif;
            }
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    info.rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    info.rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    info.rotation = 270;
                    break;
                default:
                    info.rotation = 0;
                    break;
            }
        } catch (Exception e) {
            Log.i(TAG, "getBitmapInfo no EXIF in " + path);
        }
        return info;
    }

    /**
     * The bitmap scaled to fit maxWidth x maxHeight (0 leaves that side free), keeping its aspect
     * ratio; the bitmap itself when it already fits.
     */
    public static Bitmap createScaleBitmap(BitmapInfo info, int maxWidth, int maxHeight) {
        Bitmap bitmap = info.bitmap;
        if (bitmap == null && info.path != null) {
            // the info of a file (getBitmapInfo) holds no pixels: they are read from the file
            bitmap = BitmapFactory.decodeFile(info.path);
        }
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return bitmap;
        }
        float scale = 1f;
        boolean turned = info.rotation == 90 || info.rotation == 270;
        if (maxWidth > 0) {
            scale = Math.min(scale, maxWidth / (float) (turned ? bitmap.getHeight() : bitmap.getWidth()));
        }
        if (maxHeight > 0) {
            scale = Math.min(scale, maxHeight / (float) (turned ? bitmap.getWidth() : bitmap.getHeight()));
        }
        if (scale >= 1f && info.rotation == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        if (info.rotation != 0) {
            matrix.postRotate(info.rotation);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The image file of info decoded at about the size it is shown (maxWidth x maxHeight, 0 leaves
     * that side free) and turned as its EXIF orientation asks; null when there is no file.
     */
    public static Bitmap decodeScaledBitmap(BitmapInfo info, int maxWidth, int maxHeight) {
        if (info == null || info.path == null) {
            return info == null ? null : createScaleBitmap(info, maxWidth, maxHeight);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sample = 1;
        boolean turned = info.rotation == 90 || info.rotation == 270;
        while ((maxWidth > 0 && (turned ? info.height : info.width) / (sample * 2) >= maxWidth)
                || (maxHeight > 0 && (turned ? info.width : info.height) / (sample * 2) >= maxHeight)) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        Bitmap decoded = BitmapFactory.decodeFile(info.path, options);
        if (decoded == null) {
            return null;
        }
        BitmapInfo scaled = new BitmapInfo(decoded);
        scaled.rotation = info.rotation;
        return createScaleBitmap(scaled, maxWidth, maxHeight);
    }
}
