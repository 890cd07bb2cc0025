/*
 * Builds a five-state button drawable for a check box or radio button from resource bitmaps scaled
 * to a requested size. The constructor picks the image set from the button type and whether
 * padding is added, then registers the states in priority order. Scaled bitmaps are kept in a
 * static LruCache that every instance shares and that the first construction creates, so
 * loadBitmap must not be called before any SelectButtonDrawable exists.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.renvorio.doforms.android.R;

public final class SelectButtonDrawable extends StateListDrawable {
	/**
	 * Keyed by resource id, size and padding flag, and measured in kilobytes.
	 */
	public static androidx.collection.LruCache bitmapCache; 

	public SelectButtonDrawable(Context context, CompoundButton compoundButton, int newButtonSize) {

		// Created once, lazily; later instances reuse the cache and its budget.
		if (bitmapCache == null) {
			
			// get max available VM memory, exceeding this amount will throw an
			// OutOfMemory exception. Stored in kilobytes as LruCache takes an
			// int in its constructor.
			final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
	
			// use 1/8th of the available memory for this memory cache.
			final int cacheSize = maxMemory / 8;
	
			// Budget example: a 256 MB heap gives 262144 KB, so the cache holds up to 32768 KB of
			// bitmaps, each counted as its byte count divided by 1024.
			bitmapCache = new androidx.collection.LruCache<String, Bitmap>(cacheSize) { 
	           @Override
	           protected int sizeOf(String key, Bitmap bitmap) {
	              // The cache size will be measured in kilobytes rather than
	              // number of items.
	              return bitmap.getByteCount() / 1024;
	           }
			};
		}
		
		Bitmap bC = null;
		Bitmap bR = null;
		Bitmap bL = null;
		Bitmap bU = null;
		Bitmap bD = null;
		// The centered score card classes are tested before CheckBox and RadioButton, which they
		// extend and would otherwise match; they get no padding, while plain buttons do.
		if (compoundButton instanceof ScoreCardView.CheckBoxCenter) {
			bC = loadBitmap(context, false, R.drawable.btn_check_disabled_on,
					newButtonSize);
			bR = loadBitmap(context, false, R.drawable.btn_check_disabled,
					newButtonSize);
			bL = loadBitmap(context, false, R.drawable.btn_check_on,
					newButtonSize);
			bU = loadBitmap(context, false, R.drawable.btn_check_off,
					newButtonSize);
			bD = loadBitmap(context, false, R.drawable.btn_check_off_pressed, 
					newButtonSize);
		} else if (compoundButton instanceof ScoreCardView.RadioButtonCenter) {
			bC = loadBitmap(context, false, R.drawable.btn_radio_disabled_on,
					newButtonSize);
			bR = loadBitmap(context, false, R.drawable.btn_radio_disabled,
					newButtonSize);
			bL = loadBitmap(context, false, R.drawable.btn_radio_on,
					newButtonSize);
			bU = loadBitmap(context, false, R.drawable.btn_radio_off,
					newButtonSize);
			bD = loadBitmap(context, false, R.drawable.btn_radio_off_pressed,
					newButtonSize);
		} else if (compoundButton instanceof CheckBox) {
			bC = loadBitmap(context, true, R.drawable.btn_check_disabled_on,
					newButtonSize);
			bR = loadBitmap(context, true, R.drawable.btn_check_disabled,
					newButtonSize);
			bL = loadBitmap(context, true, R.drawable.btn_check_on,
					newButtonSize);
			bU = loadBitmap(context, true, R.drawable.btn_check_off,
					newButtonSize);
			bD = loadBitmap(context, true, R.drawable.btn_check_off_pressed,
					newButtonSize);

		} else if (compoundButton instanceof RadioButton) {
			bC = loadBitmap(context, true, R.drawable.btn_radio_disabled_on,
					newButtonSize);
			bR = loadBitmap(context, true, R.drawable.btn_radio_disabled,
					newButtonSize);
			bL = loadBitmap(context, true, R.drawable.btn_radio_on,
					newButtonSize);
			bU = loadBitmap(context, true, R.drawable.btn_radio_off,
					newButtonSize);
			bD = loadBitmap(context, true, R.drawable.btn_radio_off_pressed,
					newButtonSize);
		}

		// Other button types leave bL null, and then no states are added, so the drawable has
		// nothing to show.
		if (bL != null) {
			Drawable dC = new BitmapDrawable(bC);
			Drawable dR = new BitmapDrawable(bR);
			Drawable dD = new BitmapDrawable(bD);
			Drawable dU = new BitmapDrawable(bU);
			Drawable dL = new BitmapDrawable(bL);

			// A StateListDrawable uses the first entry that matches, so the order matters:
			// disabled and checked, then disabled, then pressed, then unchecked, then checked. A
			// pressed checked button therefore shows the pressed image.
			this.addState(new int[] { -android.R.attr.state_enabled,
					android.R.attr.state_checked }, dC);

			this.addState(new int[] { -android.R.attr.state_enabled }, dR);

			this.addState(new int[] { android.R.attr.state_pressed }, dD);

			this.addState(new int[] { -android.R.attr.state_checked }, dU);

			this.addState(new int[] { android.R.attr.state_checked }, dL);
		}
	}

	/**
	 * Returns the cached bitmap for this resource, size and padding, or decodes, scales,
	 * optionally pads and caches a new one; for example, size 48 without padding gives a key of
	 * the resource id followed by :48:false.
	 */
	public static Bitmap loadBitmap(Context context, boolean withPadding,
			int resID, int newButtonSize) {
		
		String key = String.valueOf(resID) + ":" + newButtonSize+ ":" +String.valueOf(withPadding);  
		Bitmap bmp = (Bitmap) bitmapCache.get(key);
		
		if (bmp == null) {
		    bmp = BitmapFactory.decodeResource(context.getResources(), resID);
	
			int w = 0, h = 0;
			if (bmp != null) {
				w = bmp.getWidth();
				h = bmp.getHeight();
			}
	
			// These three checks only log; the scaling below runs in every case.
			if (w <= 0 || h <= 0) { // error case
				Log.d("m", "loadBitmap - It's not radio or checkbox!");
			} else if ((newButtonSize < 0 || newButtonSize < 0)
					|| ((newButtonSize == 0 && newButtonSize == 0))) { // invalid
																		// new
																		// size
																		// (must
																		// not
																		// use
																		// this
																		// case.)
				Log.d("m", "loadBitmap - Invalid new size: (" + newButtonSize
						+ ", " + newButtonSize + ")");
			} else if (((w == newButtonSize) && (h <= newButtonSize))
					|| ((w <= newButtonSize) && (h == newButtonSize))) { // no
																			// change
				Log.d("m", "loadBitmap - There is no change!");
			}
	
			// Taking the smaller of the two ratios keeps the aspect ratio and fits the larger side
			// to newButtonSize. For example, a 64x32 image at size 48 gives min(0.75, 1.5) = 0.75,
			// which yields 48x24.
			float fX = newButtonSize / (float) h;
			float fY = newButtonSize / (float) w;
			float f = 0;
			if ((fY != 0) && (fX != 0)) {
				f = Math.min(fY, fX);
			} else if (fY != 0) {
				f = fY;
			} else if (fX != 0) {
				f = fX;
			}
			Log.d("m", String.format(
					"loadBitmap2 w:%1$d->%2$d h:%3$d->%4$d f:%5$f padding:%6$s",
					w, newButtonSize, h, newButtonSize, f, withPadding));
	
			// get resource from original size to new size 'newButtonSize'
			Matrix m = new Matrix();
			m.setScale(f, f);
			Bitmap rzresource = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
					bmp.getHeight(), m, true);
			rzresource.setDensity(Bitmap.DENSITY_NONE);
			// To Do: Need to check old bitmap recycling
			if (rzresource != bmp) {
				bmp.recycle();
				bmp = rzresource;
			}
	
			// 'padding' means a merged bitmap that a checkbox image and extra
			// blank (For next touch check icon
			// area).
			if (withPadding) {
				// Widens the bitmap by the shading_padding dimension and draws the image at the
				// left edge, leaving the extra width on the right blank.
				int totalPadding = (int)context.getResources().getDimension(R.dimen.shading_padding);
				Bitmap mergedBmp = Bitmap.createBitmap(bmp.getWidth() + totalPadding, 
						bmp.getHeight(), bmp.getConfig());
				mergedBmp.setDensity(Bitmap.DENSITY_NONE);
				Canvas canvas = new Canvas(mergedBmp);
				canvas.setDensity(bmp.getDensity());
				canvas.drawBitmap(bmp, 0, 0, null);
	
				bmp.recycle();
				bmp = mergedBmp;
	
			}
			if (bmp != null) {
				// Stores the bitmap only if the key is still absent, keeping any entry already
				// placed there.
				Bitmap b = (Bitmap) bitmapCache.get(key);
				if (b == null)
					bitmapCache.put(key, bmp);
			}
		}
		
		return bmp;

	}
}
