package org.raltalor.collect.android.widgets;

import android.graphics.Bitmap;

/**
 * Result of loading a map image.
 */
public interface IMapLoaded {
	public void onMapError(String error);

	public void onMapDownloaded(Bitmap map);
}
