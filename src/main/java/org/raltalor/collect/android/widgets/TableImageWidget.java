/*
 * Shows an image answer inside a table cell and routes taps on its buttons to capture, choose,
 * sketch, clear or view that image. The constructor inflates the layout, gives every button one
 * shared click listener, styles the buttons from the prompt, and then calls setAnswer. setAnswer
 * loads the answer file into the cached bitmap, either through a stored thumbnail or as a
 * width-scaled copy, and decides which buttons show. Before acting, each tap asks the change
 * listener whether it may proceed, but only when both a listener and a question view exist.
 * onSizeChanged stores the cell width in parentWidth, and scaleDownWidthView uses that width with
 * the cached bitmap to set the image view's height.
 */
package org.raltalor.collect.android.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.drawable.ShapeStateListDrawable;
import com.renvorio.doforms.android.utilities.AppUtils;

import java.io.File;

import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

/**
 * Table cell widget that lets the user capture, choose, sketch or view an image.
 */
public final class TableImageWidget extends ImageWidget implements AnswerWidget, MinimumWidthProvider, Resettable {

	private static final String TAG = "TableImageWidget";

	/**
	 * May be null at construction; the first tap fills it from the parent through getQuesionView.
	 */
	public QuestionView questionView;
	public final QuestionView.OnQuestionViewChangeListener changeListener;

	/**
	 * Set by setAnswer and null until an existing answer file loads; scaleDownWidthView reads it
	 * to size the image.
	 */
	public Bitmap bitmap;
	/**
	 * Zero means no size has arrived yet, and scaleDownWidthView does nothing while it stays zero.
	 */
	public int parentWidth = 0;

	@SuppressWarnings("unused")
	private View.OnClickListener clearAnswerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	public TableImageWidget(Context context, final String instanceFolder, FormEntryPrompt prompt, QuestionView.OnQuestionViewChangeListener changeListener,
	        QuestionView questionView) {
		super(context, instanceFolder);
		this.changeListener = changeListener;
		this.questionView = questionView;

		// Read before the click listener is built, because the listener fixes its file path from
		// this value once.
		binaryName = prompt.getAnswerText();

		// The layout must be inflated before any of the findViewById lookups below can find the
		// buttons.
		LayoutInflater.from(getContext()).inflate(R.layout.tablet_grid_image_widget, this);
		this.prompt = prompt;

		OnClickListener l = new OnClickListener() {
			// Built once when the listener is created, for example "/inst" + "/" + "a.jpg" gives
			// "/inst/a.jpg"; later setAnswer calls do not change it.
			String imgFilePath = TableImageWidget.this.instanceFolder + "/" + binaryName;

			public void onClick(final View v) {
				// getQuesionView throws NullPointerException if the widget has no parent yet.
				if (TableImageWidget.this.questionView == null) {
					TableImageWidget.this.questionView = getQuesionView();
				}
				// the change listener may block the click while the current answer is not valid
				boolean proceed = true;
				// With no listener or no question view, the tap always proceeds.
				if (TableImageWidget.this.changeListener != null && TableImageWidget.this.questionView != null) {
					proceed = TableImageWidget.this.changeListener.onButtonClicked(TableImageWidget.this.questionView);
				}
				if (!proceed) {
					Log.d(TAG, "onClick not act due to saving current answer not valid!");
					return;
				}
				// clear the last action stored in the activity's intent
				activity.getIntent().removeExtra("ImageWidgetLastAction");
				int id = v.getId();
				// The large captureBox and the smaller capture text both start a capture.
				if (id == R.id.capture || id == R.id.captureBox) {
					captureImage();
				} else if (id == R.id.select) {
					selectImage();
				} else if (id == R.id.clear) {
					// The cleared widget answers null when the screen next collects its answers; the
					// listener hears of the change as for an edited answer.
					clearAnswer();
					if (TableImageWidget.this.changeListener != null && TableImageWidget.this.questionView != null) {
						TableImageWidget.this.changeListener.onEditTextChanged(TableImageWidget.this.questionView);
					}
				} else if (id == R.id.sketch) {
					// The button stays disabled until the posted runnable has opened the sketch,
					// so a second tap in between is ignored; posting also moves openSketch out of
					// the current click dispatch.
					v.setEnabled(false);
					v.post(new Runnable() {
						@Override
						public void run() {
							openSketch(imgFilePath);
							v.setEnabled(true);
						}
					});
				} else if (id == R.id.view_image) {
					v.setEnabled(false);
					// When sketching is allowed, viewing opens the sketch editor on the path fixed
					// when the listener was built; otherwise the image is shown from the answer
					// read at tap time.
					if (TableImageWidget.this.prompt.mTreeElement.isAllowSketch()) {
						v.post(new Runnable() {
							@Override
							public void run() {
								openSketch(imgFilePath);
								v.setEnabled(true);
							}
						});
					}
					else {
						v.post(new Runnable() {
							@Override
							public void run() {
								// Reads the prompt's current answer, unlike the imgFilePath field
								// captured when the listener was created.
								String imgFilePath = TableImageWidget.this.instanceFolder + "/" + TableImageWidget.this.prompt.getAnswerText();
								File file = new File(imgFilePath);
								showImage(file);
								v.setEnabled(true);
							}
						});
					}
				}
			}
		};
		// main Button
		captureButton = (Button) findViewById(R.id.captureBox);
		captureButton.setBackgroundDrawable(new ShapeStateListDrawable(getContext(), prompt.getBorderAnswerColor(getContext())));

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) captureButton.getLayoutParams();
		// Only editable widgets get a square capture box whose height equals the content width,
		// for example 720 px wide gives 720 px tall; when the content width reports 0, the
		// dimension resource is used instead.
		if (params != null && !prompt.isReadOnly()) {
			int imageWidth = AppUtils.instance.getContentWidth(getContext());
			if (imageWidth == 0) {
				Log.d(TAG, "Activity is null ?????");
				imageWidth = getResources().getDimensionPixelSize(R.dimen.form_view_image_width);
			}
			params.height = imageWidth;
		}
		// Read-only disables capture, select and sketch, but clear and view image keep their
		// listeners.
		captureButton.setEnabled(!prompt.isReadOnly());
		captureButton.setOnClickListener(l);

		// capture button
		TextView tv = (TextView) findViewById(R.id.capture);
		tv.setOnClickListener(l);
		tv.setEnabled(!prompt.isReadOnly());

		// chooseButton
		tv = (TextView) findViewById(R.id.select);
		tv.setOnClickListener(l);
		tv.setEnabled(!prompt.isReadOnly());

		// sketch button
		tv = (TextView) findViewById(R.id.sketch);
		tv.setEnabled(!prompt.isReadOnly());
		tv.setOnClickListener(l);

		// clear button
		Button clearButton = (Button) findViewById(R.id.clear);
		clearButton.setOnClickListener(l);

		// view image
		Button viewImageButton = (Button) findViewById(R.id.view_image);
		viewImageButton.setOnClickListener(l);

		// hide the choose button when selecting an image is not allowed
		boolean isAllowImgSel = prompt.mTreeElement.isAllowImgSel();
		// setAnswer applies the same rule again each time it runs.
		if (!isAllowImgSel) {
			findViewById(R.id.select).setVisibility(View.GONE);
		}

		// These ids must be set before setAnswer runs below, which labels the buttons with them
		// and relabels the source of the current image with replaceTextId.
		captureTextId = R.string.capture;
		replaceTextId = R.string.fv_replace_location;
		chooseTextId = R.string.choose_image_fv;

		// adjust buttons
		if (prompt.isShadedButton(getContext())) {
			ColorStateList colorStateList = prompt.getShadedButtonTextColor(getContext());
			tv = (TextView) findViewById(R.id.capture);
			tv.setBackgroundDrawable(prompt.getShadedButtonDrawable(getContext()));
			tv.setTextColor(colorStateList);
			tv = (TextView) findViewById(R.id.select);
			tv.setBackgroundDrawable(prompt.getShadedButtonDrawable(getContext()));
			tv.setTextColor(colorStateList);
			tv = (TextView) findViewById(R.id.sketch);
			tv.setBackgroundDrawable(prompt.getShadedButtonDrawable(getContext()));
			tv.setTextColor(colorStateList);
			clearButton.setBackgroundDrawable(prompt.getShadedButtonDrawable(getContext()));
			clearButton.setTextColor(colorStateList);
			viewImageButton.setBackgroundDrawable(prompt.getShadedButtonDrawable(getContext()));
			viewImageButton.setTextColor(colorStateList);
		}

		// In view-only-button mode the capture box stays hidden; clearAnswer hides it again for
		// the same mode.
		if (this.prompt.mTreeElement.isShowViewImageButton()) {
			captureButton.setVisibility(View.GONE);
		}

		// finish complete setting up the view
		setAnswer(prompt);
	}

	/**
	 * Scales the view's height to keep the bitmap's aspect ratio within parentWidth, for example a
	 * width of 400 and an 800x600 bitmap give a factor of 0.5 and a height of 300; a bitmap no
	 * wider than the parent gets WRAP_CONTENT.
	 */
	public final void scaleDownWidthView(View view) {
		Log.d(TAG, "scaleDownWidthView" + " - parentWidth:" + parentWidth + " bitmap:" + bitmap);
		if (parentWidth == 0 || bitmap == null) {
			return;
		}

		int bitmapWidth = bitmap.getWidth();

		try {
			// Resize the photo to fit the parent width.
			LinearLayout.LayoutParams vParams;
			// Throws ClassCastException when the view's params are not LinearLayout params; the
			// catch leaves the view unchanged.
			vParams = (LinearLayout.LayoutParams) view.getLayoutParams();
			if (vParams == null) {
				// Missing params are replaced with wrap-content params so the height can still be
				// set.
				vParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}

			// This starting value is overwritten in both branches.
			int parentHeight = parentWidth;
			if (parentWidth < bitmapWidth) {
				float scaleFactor = (float) parentWidth / (float) bitmapWidth;
				parentHeight = (int) (bitmap.getHeight() * scaleFactor);
			}
			else {
				parentHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
			}

			vParams.height = parentHeight;
			Log.d(TAG, "scaleDownWidthView" + " - bitmapWidth:" + bitmapWidth + " parentHeight:" + vParams.height);
			view.setLayoutParams(vParams);
		}
		catch (ClassCastException e) {
			// can't resize, leave as is...
			e.printStackTrace();
		}
	}

	/**
	 * Hides the edit controls and removes the click handlers for use in a repeat summary table.
	 */
	@Override
	public void reset() {
		Log.d(TAG, "apply IRepeatableSummaryTable");
		if (findViewById(R.id.select) != null) {
			findViewById(R.id.select).setVisibility(View.GONE);
		}
		if (findViewById(R.id.capture) != null) {
			findViewById(R.id.capture).setVisibility(View.GONE);
		}
		if (findViewById(R.id.clear) != null) {
			findViewById(R.id.clear).setVisibility(View.GONE);
		}
		if (findViewById(R.id.sketch) != null) {
			findViewById(R.id.sketch).setVisibility(View.GONE);
		}
		if (captureButton != null) {
			captureButton.setVisibility(View.GONE);
		}

		// Both the image and its RelativeLayout parent lose their listeners, so taps in the
		// summary table do nothing; the view button stays visible but inert.
		ImageView imageView = (ImageView) findViewById(R.id.img);
		imageView.setOnClickListener(null);
		if (imageView.getParent() instanceof RelativeLayout) {
			((RelativeLayout) imageView.getParent()).setOnClickListener(null);
		}

		((Button) findViewById(R.id.view_image)).setOnClickListener(null);
	}

	@Override
	public void clearAnswer() {
		// A null binaryName makes the widget report no answer.
		binaryName = null;
		ImageView imageView = (ImageView) findViewById(R.id.img);
		imageView.setImageBitmap(null);
		TextView sketchButton = (TextView) findViewById(R.id.sketch);

		// Shows the capture box for a new image, except in view-only-button mode, where the check
		// below hides it again.
		captureButton.setVisibility(View.VISIBLE);
		imageView.setVisibility(View.GONE);
		sketchButton.setVisibility(View.GONE);

		findViewById(R.id.clear).setVisibility(View.GONE);

		findViewById(R.id.view_image).setVisibility(View.GONE);
		findViewById(R.id.view_container).setVisibility(View.GONE);

		if (this.prompt.mTreeElement.isShowViewImageButton()) {
			findViewById(R.id.captureBox).setVisibility(View.GONE);
		}
	}

	@Override
	public void refresh() {
		// Simulates a tap on choose when selection is allowed and on capture otherwise, so the
		// change-listener check in the shared click listener still applies.
		boolean isAllowImgSel = prompt.mTreeElement.isAllowImgSel();
		Log.i(TAG, "performAction isAllowImgSel: " + isAllowImgSel);
		if (isAllowImgSel) {
			findViewById(R.id.select).performClick();
		} else {
			findViewById(R.id.capture).performClick();
		}
	}

	@Override
	public void setHint(String hint) {
		// Ignores the hint text and hides only the edit buttons; captureBox and view_image keep
		// their state.
		if (findViewById(R.id.select) != null) {
			findViewById(R.id.select).setVisibility(View.GONE);
		}
		if (findViewById(R.id.capture) != null) {
			findViewById(R.id.capture).setVisibility(View.GONE);
		}
		if (findViewById(R.id.clear) != null) {
			findViewById(R.id.clear).setVisibility(View.GONE);
		}
		if (findViewById(R.id.sketch) != null) {
			findViewById(R.id.sketch).setVisibility(View.GONE);
		}
	}

	@Override
	public void setPrompt(FormEntryPrompt prompt) {
		// Removes every child view before handing the new prompt to the superclass.
		removeAllViews();
		super.setPrompt(prompt);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	@SuppressLint("Override")
	public int getMinimumWidth() {
		// The dimension in pixels, truncated to an int.
		return (int) getResources().getDimension(R.dimen.image_widget_min_width);
	}

	@Override
	public QuestionView getQuesionView() {
		// Falls back to the direct parent cast to QuestionView and caches it in the field; throws
		// NullPointerException while the widget is unattached.
		if (questionView == null) {
			questionView = (QuestionView) this.getParent();
		}
		if (questionView == null) {
			throw new NullPointerException("Please attach widget to a viewgroup");
		}
		return questionView;
	}

	@Override
	public final void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Records the new width, then rescales the image with it.
		if (parentWidth != w) {
			parentWidth = w;
		}
		View imageView = findViewById(R.id.img);
		if (imageView != null) {
			scaleDownWidthView(imageView);
		}
	}

	@Override
	public void setAnswer(FormEntryPrompt prompt) {
		// Resets the controls first (image cleared and hidden, capture shown, choose shown per
		// allowImgSel, sketch hidden) and only then loads the answer file if it exists.
		binaryName = prompt.getAnswerText();
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("setAnswer - binaryname:"), binaryName, TAG);

		TextView captureButton = (TextView) findViewById(R.id.capture);
		TextView chooseButton = (TextView) findViewById(R.id.select);
		TextView sketchButton = (TextView) findViewById(R.id.sketch);
		ImageView imageView = (ImageView) findViewById(R.id.img);

		imageView.setImageBitmap(null);

		TreeElement element = prompt.mTreeElement;

		if (!element.isAllowImgSel()) {
			chooseButton.setVisibility(View.GONE);
		} else {
			chooseButton.setVisibility(View.VISIBLE);

			chooseButton.setText(chooseTextId);
		}
		captureButton.setVisibility(View.VISIBLE);
		captureButton.setText(captureTextId);

		imageView.setVisibility(View.GONE);
		sketchButton.setVisibility(View.GONE);

		if (binaryName != null) {
			String imgFilePath = instanceFolder + "/" + binaryName;
			final File fileImage = new File(imgFilePath);
			if (fileImage.exists()) {
				Bitmap tempBitmap;
				// In thumbnail mode a stored thumbnail is read; if none exists, the full file is
				// loaded, saved as a thumbnail, recycled and read back as the thumbnail.
				if (AppUtils.instance.useThumbnails((Activity) getContext())) {
					tempBitmap = getThumbnail(getContext(), imgFilePath);

					if (tempBitmap == null) {
						// load the image file itself
						tempBitmap = AppUtils.instance.loadBitmapFromFile(imgFilePath);
						if (tempBitmap != null) {
							// store a thumbnail and load it back
							saveThumbnail(getContext(), tempBitmap, imgFilePath, true, false);
							tempBitmap.recycle();
							tempBitmap = getThumbnail(getContext(), imgFilePath);
						}
					}
				} else {
					Bitmap rawBitmap = AppUtils.instance.loadBitmapFromFile(imgFilePath);
					tempBitmap = scaleToWidth(rawBitmap);

					// The raw bitmap is recycled only when scaleToWidth returned a different
					// bitmap, so a bitmap still in use is never recycled.
					if (tempBitmap != rawBitmap && rawBitmap != null) {
						rawBitmap.recycle();
					}
				}
				bitmap = tempBitmap;
				// Returning here skips the image tap handler, the button layout, the allowSketch
				// check and the delayed redraw.
				if (bitmap == null) {
					Log.d(TAG, "Image bitmap is null!!!");
					return;
				}

				// The last action for this file picks the label: CAPTURE or CAPTURE_SKETCH
				// relabels capture as replace and hides choose, SELECT or SELECT_SKETCH does the
				// reverse, and any other value leaves both buttons as they are.
				String lastAction = getLastAction(fileImage.getName());

				if ("CAPTURE".equals(lastAction) || "CAPTURE_SKETCH".equals(lastAction)) {
					captureButton.setText(getContext().getString(replaceTextId));
					chooseButton.setVisibility(View.GONE);
				} else if ("SELECT".equals(lastAction) || "SELECT_SKETCH".equals(lastAction)) {
					chooseButton.setText(getContext().getString(replaceTextId));
					captureButton.setVisibility(View.GONE);
				}

				// The main capture box is hidden whenever an image is shown.
				this.captureButton.setVisibility(View.GONE);
				sketchButton.setVisibility(View.VISIBLE);
				imageView.setVisibility(View.VISIBLE);
				findViewById(R.id.clear).setVisibility(View.VISIBLE);

				// show viewing container
				findViewById(R.id.view_container).setVisibility(View.VISIBLE);
				// parentWidth may still be 0 here, in which case nothing changes until
				// onSizeChanged scales the image.
				this.scaleDownWidthView(imageView);
				imageView.setImageBitmap(bitmap);
				// A tap on the image opens the file loaded by this setAnswer call, after the same
				// change-listener check as the buttons.
				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (questionView == null) {
							questionView = getQuesionView();
						}
						// the change listener may block the click while the current answer is not valid
						boolean proceed = true;
						if (changeListener != null && questionView != null) {
							proceed = changeListener.onButtonClicked(questionView);
						}
						if (!proceed) {
							Log.d(TAG, "onClick not act due to saving current answer not valid!");
							return;
						}

						showImage(fileImage);
					}
				});

				// When editing is not allowed, capture, select and clear are removed; sketch is
				// hidden only if the last action included a sketch.
				if (!element.isAllowEdit()) {
					findViewById(R.id.capture).setVisibility(View.GONE);
					findViewById(R.id.select).setVisibility(View.GONE);
					findViewById(R.id.clear).setVisibility(View.GONE);
					if ("SKETCH".equals(lastAction) || "CAPTURE_SKETCH".equals(lastAction) || "SELECT_SKETCH".equals(lastAction)) {
						findViewById(R.id.sketch).setVisibility(View.GONE);
					}
				}

				// show only view image button
				if (element.isShowViewImageButton()) {
					// View-only mode hides the image and the edit buttons and leaves the view
					// button as the only way to see the image.
					findViewById(R.id.capture).setVisibility(View.GONE);
					findViewById(R.id.select).setVisibility(View.GONE);
					findViewById(R.id.sketch).setVisibility(View.GONE);
					findViewById(R.id.img).setVisibility(View.GONE);

					// setup view image
					findViewById(R.id.view_image).setVisibility(View.VISIBLE);
					findViewById(R.id.view_container).setVisibility(View.VISIBLE);
				}
			}
		}

		// Runs whether or not an image loaded, so sketching stays hidden when it is not allowed.
		if (!element.isAllowSketch()) {
			findViewById(R.id.sketch).setVisibility(View.GONE);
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

	/**
	 * Does nothing; read-only state is taken from the prompt in the constructor.
	 */
	@Override
	public void setReadOnly(boolean readOnly) {
	}
}
