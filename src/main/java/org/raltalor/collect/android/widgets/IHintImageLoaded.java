package org.raltalor.collect.android.widgets;

import android.graphics.Bitmap;

/**
 * Result of loading a hint image.
 */
public interface IHintImageLoaded {
	public void onHintImageError(String error);

	public void onHintImageDownloaded(Bitmap bmp);
}
