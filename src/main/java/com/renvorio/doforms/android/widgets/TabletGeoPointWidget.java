/*
 * Shows a geo-point answer as formatted text and, when a cached map image exists for the
 * coordinates, as a picture beside it. setAnswer first writes the raw answer text or a space
 * placeholder. It then replaces that text according to which AppConstants marker value the answer
 * matches. Ordinary answers are normalised, split into four fields and rendered through the
 * lat_long_alt_acc string. cleanUp nulls mapImage, so a later showMap call would throw.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;

import org.elrovex.core.model.data.GeoPointData;
import org.elrovex.form.api.FormEntryPrompt;

public final class TabletGeoPointWidget extends RelativeLayout implements AnswerWidget {
	public ImageView mapImage;
	public EditText locationText;

	/**
	 * The location text stays visible in both modes; only the map image is toggled.
	 */
	public final void showMap(boolean visible) {
		if (visible) {
			this.mapImage.setVisibility(View.VISIBLE);
			this.locationText.setVisibility(View.VISIBLE);
		} else {
			this.mapImage.setVisibility(View.GONE);
			this.locationText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void cleanUp() {
		if (this.mapImage != null) {
			this.mapImage.setImageBitmap(null);
			this.mapImage = null;
		}
	}

	@Override
	public void setAnswer(FormEntryPrompt prompt) {
		String displayText = prompt.getAnswerText();
		String space;
		if (displayText == null || displayText.trim().equals("")) {
			space = "                                      ";
			displayText = space;
		}
		this.locationText.setText(displayText);
		if (prompt.isReadOnly()) {
			space = "                                      ";
			if (displayText.equals(space)) {
				this.locationText.setVisibility(View.GONE);
			}
		}
		displayText = prompt.getAnswerText();
		if (displayText == null || displayText.equals("")) {
			showMap(false);
		} else if (displayText.equals(AppConstants.unsetGeoPoint.getDisplayText())) {
			this.locationText.setText("no gps");
			showMap(false);
		} else if (displayText.equals(AppConstants.noFixGeoPoint.getDisplayText())) {
			this.locationText.setText("gps error");
			showMap(false);
		} else if (displayText.equals(AppConstants.failedGeoPoint.getDisplayText())) {
			// A failed fix still shows "last location" when the fourth value of the saved location
			// is positive; in that case the map visibility is left as it was.
			if (AppUtils.getSavedLocation(this.getContext())[3] > 0.0) {
				this.locationText.setText("last location");
			} else {
				space = "                                      ";
				this.locationText.setText(space);
				showMap(false);
			}
		} else {
			String[] fields = AppUtils.normalizeLocationString(displayText).split(" ");
			// Only four space-separated fields are rendered. For example, "12.5 -3.25 40 5" yields
			// a latitude, a longitude, altitude 40m and accuracy 5m; any other field count falls
			// back to the placeholder.
			if (fields.length == 4) {
				this.locationText.setText("Latitude: "
						+ AppUtils.formatCoordinate("lat", Double.parseDouble(fields[0])) + "\nLongitude: "
						+ AppUtils.formatCoordinate("lon", Double.parseDouble(fields[1]))
						+ "\nAltitude: " + fields[2] + "m\nAccuracy: " + fields[3] + "m");
				// This replaces the text set just above with the localised resource string, built
				// from the same four fields.
				this.locationText
						.setText((CharSequence) (this.getContext().getResources().getString(com.renvorio.doforms.android.R.string.lat_long_alt_acc,
								AppUtils.formatCoordinate("lat", Double.parseDouble(fields[0])),
								AppUtils.formatCoordinate("lon", Double.parseDouble(fields[1])),
								(Object) fields[2], (Object) fields[3])));
				GeoPointData data = (GeoPointData) prompt.getAnswerValue();
				if (data != null) {
					double[] location = (double[]) data.getValue();
					double latitude = location[0];
					double longitude = location[1];
					// Coordinates are logged multiplied by one million and truncated to int, so
					// 12.5 logs as 12500000.
					Log.i("TabletGeoPointWidget", "setMapData latitude : " + (int) (1000000.0 * latitude)
							+ " ,longtitude : " + (int) (1000000.0 * longitude));
					// The cache key joins both doubles, so latitude 12.5 and longitude -3.25 give
					// "12.5_-3.25_g". Without a cached image the map stays hidden.
					String mapPath = latitude + "_" + longitude + "_g";
					Bitmap bitmap = AppUtils.getGeoPointImage(this.getContext(), mapPath);
					if (bitmap != null) {
						this.mapImage.setImageBitmap(null);
						this.mapImage.setImageBitmap(bitmap);
						showMap(true);
					} else {
						showMap(false);
					}
				} else {
					space = "                                      ";
					this.locationText.setText(space);
					showMap(false);
				}
			} else {
				String non_geo_text = "                                      ";
				this.locationText.setText(non_geo_text);
				showMap(false);
			}
		}
	}

	public TabletGeoPointWidget(Context context) {
		super(context);
	}

	/** A display widget's text is read-only (false) or can be edited (true). */
	public final void setEditMode(boolean editable) {
		this.locationText.setFocusable(editable);
		this.locationText.setFocusableInTouchMode(editable);
		this.locationText.setCursorVisible(editable);
		this.locationText.setLongClickable(editable);
	}
}
