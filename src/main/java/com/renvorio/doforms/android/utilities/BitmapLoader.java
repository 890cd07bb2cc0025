package com.renvorio.doforms.android.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;

import androidx.collection.LruCache;

public final class BitmapLoader {
    public static final BitmapLoader INSTANCE = new BitmapLoader();

    /**
     * Decoded bitmaps are cached by file path. On a miss, the bitmap is scaled so both sides fit
     * within size, keeping the aspect ratio. For example, 400x200 at size 100 gives scale
     * min(0.25, 0.5) = 0.25, so 100x50. A file that cannot be decoded gives null; the other
     * checks below only log and never stop the scaling.
     */
    public static Bitmap loadBitmap(LruCache cache, Uri uri, int size) {
        Bitmap bitmap = (Bitmap) cache.get(uri.getPath());
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(uri.getPath());
            if (bitmap == null) {
                Log.d("BitmapCachedUtils", "loadBitmap - Could not decode: " + uri.getPath());
                return null;
            }
            int width = 0, height = 0;
            if (bitmap != null) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            }
            if (width > 0 && height > 0) {
                if (size >= 0 && size >= 0 && (size != 0 || size != 0)) {
                    if ((width == size && height <= size) || (width <= size && height == size)) {
                        Log.d("BitmapCachedUtils", "loadBitmap - There is no change!");
                    }
                } else {
                    Log.d("BitmapCachedUtils", "loadBitmap - Invalid new size: (" + size + ", " + size + ")");
                }
            } else {
                Log.d("BitmapCachedUtils", "loadBitmap - It's not radio or checkbox!");
            }
            // Scale so that the larger side fits the requested size
            float scale = ((float) size) / ((float) height);
            float scaleX = ((float) size) / ((float) width);
            if (scaleX != 0.0f) {
                if (scale == 0.0f) {
                    scale = scaleX;
                } else {
                    scale = Math.min(scaleX, scale);
                }
            }
            Log.d("BitmapCachedUtils", String.format("loadBitmap2 w:%1$d->%2$d h:%3$d->%4$d f:%5$f", width, size, height, size, scale));
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // Density 0 is Bitmap.DENSITY_NONE, so the bitmap is not rescaled for screen density
            // when drawn.
            scaledBitmap.setDensity(0);
            // createBitmap can return the source itself, so the source is recycled only when a new
            // bitmap was made.
            if (scaledBitmap != bitmap) {
                bitmap.recycle();
                bitmap = scaledBitmap;
            }
            String path = uri.getPath();
            if (((Bitmap) cache.get(path)) == null) {
                cache.put(path, bitmap);
            }
        }
        return bitmap;
    }

    public final LruCache createCache() {
        // Capacity is maxMemory / 1024 / 8. For example, a 256 MiB limit gives 32768. Entries are
        // weighed by row bytes times height.
        return new LruCache<String, Bitmap>(((int) (Runtime.getRuntime().maxMemory() / 1024)) / 8) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }
        };
    }
}
