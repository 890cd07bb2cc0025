/*
 * Shows a signature answer as an image in a table cell. setAnswer loads the answer file as a
 * stored thumbnail or a width-scaled bitmap, shows it on a white background, and shows the sketch
 * button only when showEditControls is set. When the answer file is missing, setAnswer clears
 * binaryName so the widget holds no answer. Taps are handled by TableSignatureClickListener, which
 * reads and sets the public fields here, and clearAnswer returns the cell to a transparent
 * background with the sketch button showing.
 */
package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

/**
 * Table cell widget that shows a drawn signature image.
 */
public final class TableSignatureWidget extends SignatureWidget implements AnswerWidget, MinimumWidthProvider, Resettable {

	private static final String TAG = "TableSignatureWidget";

	public QuestionView questionView;
	public QuestionView.OnQuestionViewChangeListener changeListener;

	public Bitmap bitmap;

	/**
	 * False by default; while false, setAnswer hides the sketch button and the click listener will
	 * not reopen an existing signature.
	 */
	public boolean showEditControls;

	/**
	 * Colour value 0 is fully transparent; clearAnswer uses it to drop the white background that
	 * setAnswer sets.
	 */
	public static final int defaultValue = 0;

	/**
	 * Hides the sketch button and removes the click handlers for use in a repeat summary table.
	 */
	@Override
	public void reset() {
		Log.d(TAG, "apply IRepeatableSummaryTable");
		sketchButton.setVisibility(View.GONE);
		ImageView imageView = (ImageView) findViewById(R.id.img);
		imageView.setOnClickListener(null);
		if (imageView.getParent() instanceof RelativeLayout) {
			((RelativeLayout) imageView.getParent()).setOnClickListener(null);
		}
	}

	@Override
	public void clearAnswer() {
		binaryName = null;
		ImageView imageView = (ImageView) findViewById(R.id.img);
		imageView.setImageBitmap(null);
		imageView.setVisibility(View.GONE);
		// After clearing, the sketch button shows even if showEditControls is false, so a new
		// signature can be drawn.
		sketchButton.setVisibility(View.VISIBLE);
		setBackgroundColor(defaultValue);
	}

	@Override
	public void refresh() {
	}

	@Override
	public void setHint(String hint) {
		super.setHint(hint);
		// Hides the sketch button after the superclass has applied the hint.
		if (findViewById(R.id.sketch) != null) {
			findViewById(R.id.sketch).setVisibility(View.GONE);
		}
	}

	@Override
	public void setPrompt(FormEntryPrompt prompt) {
		Log.d(TAG, "buildView?????");
		removeAllViews();
		super.setPrompt(prompt);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	public int getMinimumWidth() {
		return (int) getResources().getDimension(R.dimen.image_widget_min_width);
	}

	@Override
	public QuestionView getQuesionView() {
		// Falls back to the direct parent cast to QuestionView and caches it; throws
		// NullPointerException while unattached.
		if (questionView == null) {
			questionView = (QuestionView) this.getParent();
		}
		if (questionView == null) {
			throw new NullPointerException("Please attach widget to a viewgroup");
		}
		return questionView;
	}

	public TableSignatureWidget(Context context, String instanceFolder) {
		super(context, instanceFolder);
	}

	@Override
	public void setAnswer(FormEntryPrompt prompt) {
		binaryName = prompt.getAnswerText();
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("setAnswer - binaryname:"), binaryName, TAG);

		String imgFilePath = null;

		ImageView imageView = (ImageView) findViewById(R.id.img);
		imageView.setImageBitmap(null);
		imageView.setVisibility(View.GONE);

		if (binaryName != null) {
			imgFilePath = instanceFolder + "/" + binaryName;

			// A missing file sets binaryName to null below, so a later tap asks for a new
			// signature path.
			if (android.device.StringHelpers.fileExists(imgFilePath)) {

				Bitmap tempBitmap = null;
				if (AppUtils.instance.useThumbnails((Activity) getContext())) {
					tempBitmap = ImageWidget.getThumbnail(getContext(), imgFilePath);

					if (tempBitmap == null) {
						// load the image file itself
						tempBitmap = AppUtils.instance.loadBitmapFromFile(imgFilePath);
						if (tempBitmap != null) {
							// store a thumbnail and load it back
							ImageWidget.saveThumbnail(getContext(), tempBitmap, imgFilePath, true, false);
							tempBitmap.recycle();
							tempBitmap = ImageWidget.getThumbnail(getContext(), imgFilePath);
						}
					}
				} else {
					Bitmap rawBitmap = AppUtils.instance.loadBitmapFromFile(imgFilePath);
					tempBitmap = scaleToWidth(rawBitmap);

					if (tempBitmap != rawBitmap && rawBitmap != null) {
						rawBitmap.recycle();
					}
				}
				bitmap = tempBitmap;
				// Returning here skips the delayed redraw and leaves the image hidden.
				if (bitmap == null) {
					Log.d(TAG, "Image bitmap is null!!!");
					return;
				}
				this.setBackgroundColor(Color.WHITE);
				if (showEditControls) {
					sketchButton.setVisibility(View.VISIBLE);
				} else {
					sketchButton.setVisibility(View.GONE);
				}
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageBitmap(bitmap);
				// Measuring with unspecified specs lets the image view compute its own size from
				// the new bitmap.
				imageView.measure(0, 0);
				Log.d(TAG, "setAnswer" + " bitmap w:" + bitmap.getWidth() + ", h:" + bitmap.getHeight());
			} else {
				binaryName = null;
			}
		}

		// Redraws this widget and its parent 500 ms after the answer is applied.
		this.postDelayed(new Runnable() {
			@Override
			public void run() {
				invalidate();
				View parent = (View) getParent();
				if (parent != null) {
					parent.invalidate();
				}
			}
		}, 500);
	}

	@Override
	public void setReadOnly(boolean readOnly) {
	}
}
