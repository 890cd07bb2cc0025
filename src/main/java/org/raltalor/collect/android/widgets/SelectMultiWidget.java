/*
 * Shows a multi-select form question as one check box per select choice, either stacked vertically
 * or packed into a CompoundGroup that lays them out in columns. setPrompt builds the boxes and
 * restores the saved selection by matching choice values. getAnswer reads the boxes back by view
 * id (100 plus the choice index) into a SelectMultiData. Choice images are looked up first in a
 * process-wide LruCache keyed by the MD5 hex of the link, then through StringUtils.loadBitmap, and
 * otherwise fetched by a background DownloadTask. The isSettingAnswer flag stops the change
 * listener from firing while check states are restored, and makes setAnswer do nothing while a
 * listener callback runs; onSizeChanged, onConfigurationChanged and setCheckboxBitmapWidth re-fit
 * images and columns to the available width.
 */
package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.LruCache;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.CompoundGroup;
import com.renvorio.doforms.android.views.HintImageView;
import com.renvorio.doforms.android.views.SelectButtonDrawable;

import java.util.Vector;

import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

/**
 * SelectMultiWidget is the widget that allows you to select multiple items
 * from a list.
 */
public final class SelectMultiWidget extends LinearLayout implements FormWidget, AnswerWidget, MinimumWidthProvider,
		Resettable, ShadedWidget {
	/**
	 * Prompt from the last setPrompt call; its mTreeElement supplies the justification and
	 * hide-answer settings read by the image and layout methods.
	 */
	public FormEntryPrompt formEntryPrompt;
	/**
	 * Choice i pairs with the check box of id 100 + i and with widget index i; getAnswer,
	 * clearAnswer, setAnswer and setCheckboxBitmapWidth all rely on that pairing.
	 */
	public Vector<SelectChoice> choices;
	public QuestionView questionView;
	/**
	 * A null listener selects the standalone layout: fixed 23sp text, no tablet styling or
	 * margins, and screen-width image fitting.
	 */
	public QuestionView.OnQuestionViewChangeListener changeListener;
	/**
	 * While true, check changes do not reach changeListener and setAnswer returns without doing
	 * anything.
	 */
	public boolean isSettingAnswer = false;
	public boolean shaded = false;
	/**
	 * Shared by every instance and created by the first constructor call; its capacity and entry
	 * sizes are counted in kilobytes.
	 */
	public static LruCache<String,Bitmap> bitmapCache;
	/**
	 * Stays null unless the across layout is chosen; once set, it holds every check box and is the
	 * only direct child added for them.
	 */
	public CompoundGroup columnContainer;
	/**
	 * Sum of the check box widths measured while building, used by onSizeChanged to pick a column
	 * count.
	 */
	public int totalWidth = 0;
	
	public SelectMultiWidget(Context context) {
		super(context);
		// Example: with a 256 MB heap, maxMemory is 262144 KB and the cache holds up to 32768 KB
		// of bitmaps.
		if (bitmapCache == null) {
			// Get max available VM memory, exceeding this amount will throw an
			// OutOfMemory exception. Stored in kilobytes as LruCache takes an
			// int in its constructor.
			final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

			// Use 1/8th of the available memory for this memory cache.
			final int cacheSize = maxMemory / 8;

			bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// The cache size will be measured in kilobytes rather than
					// number of items.
					return bitmap.getByteCount() / 1024;
				}

			};
		}
	}

	public SelectMultiWidget(Context context, FormEntryPrompt prompt, QuestionView questionView,
			QuestionView.OnQuestionViewChangeListener changeListener, boolean shaded) {
		// shaded is assigned before setPrompt because setPrompt reads it for padding, and the
		// question view gets the prompt first because setPrompt reads
		// questionView.getFormEntryPrompt() for the across decision.
		this(context);
		this.shaded = shaded;
		
		// Restoring saved checks inside setPrompt would otherwise report each one to
		// changeListener as a user edit.
		isSettingAnswer = true;
		this.changeListener = changeListener;
		this.questionView = questionView;
		questionView.setFormEntryPrompt(prompt);
		setPrompt(prompt);
		isSettingAnswer = false;
	}

	@Override
	public final void reset() {
		Log.d("SelectMultiWidget", "apply IRepeatableSummaryTable");
		for (int i = 0; i < getWidgetCount(); i++) {
			CheckBox checkBox = ((CheckBox) getWidget(i));
			checkBox.setEnabled(false);
			checkBox.setTextColor(formEntryPrompt.getAnswerTextColor(getContext(), checkBox.getTextColors()));
			
		}
	}

	@Override
	public final void clearAnswer() {
		for (int i = 0, len = choices.size(); i < len; i++) {
			CheckBox c = (CheckBox) findViewById(i + 100);
			if (c.isChecked()) {
				c.setChecked(false);
			}
		}
	}

	@Override
	public final void refresh() {
	}

	@Override
	public final void cleanUp() {
		
	}

	/**
	 * With columns, the only direct child is the container itself, so indexes must go through it
	 * to reach check boxes.
	 */
	public final View getWidget(int i) {
		if (columnContainer == null) {
			return getChildAt(i);
		}
		return columnContainer.getWidget(i);
	}

	public final int getWidgetCount() {
		if (columnContainer == null) {
			return getChildCount();
		}
		return columnContainer.getWidgetCount();
	}
	
	
	@Override
	public final void setPrompt(final FormEntryPrompt prompt) {
		this.choices = prompt.getSelectChoices();
		this.formEntryPrompt = prompt;
		
		setOrientation(LinearLayout.VERTICAL);

		// Shaded widgets get the full shading padding on the left and half of it on the other
		// three sides.
		if (shaded) {

			int padding_big = (int) getContext().getResources().getDimension(R.dimen.shading_padding);
			int padding_small = (int) getContext().getResources().getDimension(R.dimen.shading_half_padding);

			setPadding(padding_big, padding_small, padding_small, padding_small);
		}
		

		// With no saved answer the vector stays empty, so the matching loop below checks nothing.
		Vector<Selection> ve = new Vector<Selection>();
		if (prompt.getAnswerValue() != null) {
			ve = (Vector<Selection>) prompt.getAnswerValue().getValue();
		}

		if (prompt.getSelectChoices() != null) {
			totalWidth = 0;
			for (int i = 0; i < choices.size(); i++) {
				CheckBox checkBox = new CheckBox(getContext());
				// Under a shaded heading, a box that shows a right-hand drawable swaps it for the
				// blue check image when checked and has all its compound drawables removed when
				// unchecked.
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							if (prompt.isShadedHeading(getContext())) {
								if (buttonView.getCompoundDrawables().length == 4
										&& buttonView.getCompoundDrawables()[2] != null) {
									Drawable checkImage = getContext().getResources().getDrawable(R.drawable.check_blue);
									buttonView.setCompoundDrawablesWithIntrinsicBounds(null, null, checkImage, null);
								}
							}
						} else if (prompt.isShadedHeading(getContext())) {
							if (buttonView.getCompoundDrawables().length == 4
									&& buttonView.getCompoundDrawables()[2] != null) {
								
								buttonView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
							}
						}
						// the form screen saves the choices the user checks (not those setAnswer restores);
						// setAnswer is held off meanwhile, as the question made current is not reloaded over them
						if (!isSettingAnswer && changeListener != null) {
							// Raised before calling out so that a setAnswer triggered by the
							// listener is skipped. onEditTextChanged runs only when
							// onCheckedChanged returns true.
							isSettingAnswer = true;
							if (changeListener.onCheckedChanged(questionView)) {
								changeListener.onEditTextChanged(questionView);
							}
							isSettingAnswer = false;
						}
					}
				});

				// getAnswer and clearAnswer find the box for choice i by this id.
				checkBox.setId(100 + i);

				
				if (changeListener == null) {
					// hardcoded text size for standalone form
					checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
				} else {
					checkBox.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
					// Scales the styled size by 1 plus the table text size; example: 20px with a
					// factor of 0.25 becomes 25px.
					checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							checkBox.getTextSize() + checkBox.getTextSize() * prompt.getTableTextSize());
							
					checkBox.setIncludeFontPadding(false);
					checkBox.setBackgroundDrawable(null);
					
					

					// A one-line sample measured with unspecified specs gives the natural text
					// height of the tablet style, which sizes the SelectButtonDrawable.
					TextView dumbView = new TextView(getContext());
					dumbView.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
					dumbView.setBackgroundDrawable(null);
					dumbView.setText("dp");
					dumbView.measure(0, 0);
					int textHeight = dumbView.getMeasuredHeight();
					checkBox.setButtonDrawable(new SelectButtonDrawable(getContext(), checkBox, textHeight));
										
					checkBox.setTextColor(prompt.getAnswerTextColor(getContext(), checkBox.getTextColors()));
				}

				
				// Stops at the first saved value equal to this choice's value, so duplicate saved
				// values still check the box only once.
				for (int vi = 0; vi < ve.size(); vi++) {
					// match choice's value with selected value
					if (choices.get(i).getValue().equals(ve.elementAt(vi).getValue())) {
						checkBox.setChecked(true);
						break;
					}
				}

				// When the answer is hidden, neither caption nor image is set.
				if (!formEntryPrompt.mTreeElement.isHideAnswer()) {
					// check whether choice has bitmap link
					String bitmapLink = choices.get(i).getBitmapLink();
					// An empty link counts as no image, and the caption is shown as text.
					if (bitmapLink != null && !bitmapLink.equals("")) {

						setCheckBoxBitmap(checkBox, bitmapLink, choices.get(i).hasIconColor(), choices.get(i)
								.getIconColor(), choices.get(i).getCaption(), true, choices.get(i).isShowAnsweText());
						
						// Standalone forms fit images to the screen width minus the container's
						// inner padding; this runs after each image choice and re-fits every box
						// added so far.
						if (changeListener == null) {
							final Resources resources = getResources();
							int padding_left = (int)resources.getDimension(R.dimen.inside_widget_container_padding_left);
							int padding_right = (int)resources.getDimension(R.dimen.inside_widget_container_padding_right);
							int padding = padding_left + padding_right;

							Activity activity = (Activity) getContext();
							int width = activity.getWindowManager().getDefaultDisplay().getWidth();
							int widget_width = width - padding;
							setCheckboxBitmapWidth(widget_width);
						}
					} else {
						checkBox.setText(AppUtils.instance.toDisplayText(choices.get(i).getCaption()));
					}
				}

				// Read-only boxes can be neither focused nor toggled and use the read-only text
				// colour.
				checkBox.setFocusable(!prompt.isReadOnly());
				checkBox.setEnabled(!prompt.isReadOnly());
				if (prompt.isReadOnly()) {
					checkBox.setTextColor(getContext().getResources().getColor(R.color.readonly_text_color));
				}

				// lay the choices out across columns when the question asks for it
				boolean useAcross = questionView != null;
				if (useAcross) {

					FormEntryPrompt question = questionView.getFormEntryPrompt();
					
					boolean enabled = "across".equalsIgnoreCase(question.mTreeElement.getChooseOneType());
					boolean ignore = question.mTreeElement.isIgnoreAcross();
					double acrossSize = question.mTreeElement.getAcrossScreenSize();
					double screenSize = AppUtils.instance.getScreenSize((Activity) getContext());
					
					Object[] items = new Object[]{ enabled, ignore, acrossSize, screenSize}; 
					Log.d("SelectMultiWidget", String.format("addChild - Check more condition for across ~ enabled:%s ignore:%s acrossSize:%f screenSize:%f", items)); 				
					// Across applies when the type is "across" and either the question does not
					// ignore it or acrossSize is not larger than screenSize. Example: with ignore
					// set and acrossSize 7.0, a screenSize of 10.0 keeps columns, while 6.0 falls
					// back to the vertical list.
					useAcross = enabled && (!ignore || !(acrossSize > screenSize));
				}

				if (!useAcross) {
					// regular vertical list
					this.addView(checkBox);
				} else {
					// across columns
					if (columnContainer == null) {
						// Created on the first across box and added once; later boxes go into it.
						columnContainer = new CompoundGroup(getContext());
						this.addView(columnContainer);
					}
					columnContainer.addView(checkBox);
				}
				
				// Accumulated for every choice in both layouts.
				totalWidth += StringUtils.getViewWidth(checkBox);
				

				if (changeListener != null) {
					// set layout spacing
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) checkBox.getLayoutParams();
					final int top = (int) getContext().getResources().getDimension(R.dimen.select_button_padding_top);
					final int bottom = (int) getContext().getResources().getDimension(R.dimen.select_button_padding_bottom);
					if (prompt.isShadedHeading(getContext())) {

						params.topMargin = top;
						params.bottomMargin = bottom;

					} else if (i == 0) {
						params.topMargin = top;
						params.bottomMargin = bottom;
					} else if (i == choices.size() - 1) {
						params.topMargin = top;
						params.bottomMargin = bottom;

					} else {
						params.topMargin = top;
						params.bottomMargin = bottom;
					}

				}


				// Unlike useAcross, this test ignores the ignore flag and screen size, so
				// justification is skipped for any "across" question that has a listener.
				boolean isAcross = (changeListener != null) && "across".equalsIgnoreCase(prompt.mTreeElement.getChooseOneType());
				
			
						
				if (prompt.mTreeElement.hasJustification() && !isAcross) {
				
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) checkBox.getLayoutParams();
					
					params.width  = LayoutParams.WRAP_CONTENT;
					params.height = LayoutParams.WRAP_CONTENT;


					// answer justification: 0 = left, 1 = center, 2 = right
					if (prompt.mTreeElement.getAnswerJustification() == 0) {
						params.gravity = Gravity.LEFT;
					} else if (prompt.mTreeElement.getAnswerJustification() == 1) {
						
						// Center and right stretch the box to the full width so that its gravity
						// and text alignment can move the content.
						params.width = LayoutParams.MATCH_PARENT;
						params.gravity = Gravity.CENTER;
						checkBox.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
						checkBox.setGravity(Gravity.CENTER);
					} else if (prompt.mTreeElement.getAnswerJustification() == 2) {
					
						params.width  = LayoutParams.MATCH_PARENT;
						params.gravity = Gravity.RIGHT;
						checkBox.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
						checkBox.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					}

				}
				
			}

		}

		// Marks the end of building; the flag starts true at construction.
		initializing = false;

	}
	
	/**
	 * Resolves a choice image and attaches it to the box. A found bitmap may be widened for center
	 * or right justification, may be tinted, and is set as the top drawable with the caption, or
	 * without it as the top or right drawable. A missing bitmap either starts a download or falls
	 * back to the caption.
	 */
	public final void setCheckBoxBitmap(final CheckBox checkBox, String bitmapLink, boolean hasIconColor, int iconColor,
			String title, boolean allowDownloadImage, boolean showAnswerText) {

		// The same hashed key is used for the memory cache and for StringUtils.loadBitmap.
		String link = HintImageView.md5Hex(bitmapLink);

		Bitmap bmp = bitmapCache.get(link);
		if (bmp == null) {
			bmp = StringUtils.loadBitmap(getContext(), link);
			if (bmp != null) {
				// Re-checked before storing so that an entry already present is not overwritten.
				if (bitmapCache.get(link) == null) {
					bitmapCache.put(link, bmp);
				}
			}
		}
		Log.i("SelectMultiWidget", "setCheckBoxBitmap "+link+", link: "+bitmapLink+", bmp:"+bmp);
		if (bmp != null) {
			
			int image_w = bmp.getWidth();
			int image_h = bmp.getHeight();

			// Widening applies only with a caption shown and a justification other than left.
			if(showAnswerText && formEntryPrompt.mTreeElement.hasJustification() && formEntryPrompt.mTreeElement.getAnswerJustification() != 0){
				int justification = formEntryPrompt.mTreeElement.getAnswerJustification();

				final Resources resources = getResources();
				int padding_left = (int)resources.getDimension(R.dimen.inside_widget_container_padding_left);
				int padding_right = (int)resources.getDimension(R.dimen.inside_widget_container_padding_right);
				int padding_left_container = (int)resources.getDimension(R.dimen.question_container_padding_left);
				int padding_right_container = (int)resources.getDimension(R.dimen.question_container_padding_left);
				int padding = padding_left + padding_right + padding_left_container + padding_right_container;

				Activity activity = (Activity) getContext();
				int widget_width = activity.getWindowManager().getDefaultDisplay().getWidth();

				TextView dumbView = new TextView(getContext());
				dumbView.setText(title);
				dumbView.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
				dumbView.measure(0, 0);
				dumbView.getMeasuredWidth();

				// Example: with a 1080 screen, a summed padding of 60 and a 200-wide image, center
				// gives (1080 - 120) / 2 + 100 = 580 and draws the image at 190; right gives 960
				// and draws it at 760.
				if (justification == 1) {
					// re-init bitmap
					widget_width = (widget_width - padding * 2)/2+image_w/2;
				}
				else if (justification == 2) {
					widget_width -= padding * 2;
				}
				
				Bitmap bmp_j = Bitmap.createBitmap(widget_width, image_h, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bmp_j);
				Paint paint = new Paint();
				
					if (justification == 1) {
						canvas.drawBitmap(bmp, widget_width/2-image_w/2, 0, paint);
						bmp = bmp_j;
					}
					else if(justification == 2){
						canvas.drawBitmap(bmp, widget_width-image_w, 0, paint);
						bmp = bmp_j;
					}
				
							
			}
			
			Drawable image = new BitmapDrawable(getResources(), bmp);
		
			
			// The tinted drawable replaces the plain one, wrapped in a selector that uses the same
			// drawable for the pressed and default states.
			if (hasIconColor) {
				Drawable imgColor = new BitmapDrawable(getResources(), bmp);
				imgColor.clearColorFilter();

				imgColor.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);

				// a StateListDrawable avoids image duplication when using the Drawable directly
				StateListDrawable selector = new StateListDrawable();
				selector.addState(new int[] { android.R.attr.state_pressed }, imgColor);
				selector.addState(new int[] {}, imgColor);
				image = selector;
			}

			
			if(image != null) {
				
				int height = image.getIntrinsicHeight();
				int width1 = image.getIntrinsicWidth();
				
				// setCompoundDrawables uses the drawable's own bounds, so they must be set to the
				// intrinsic size first.
				image.setBounds(0, 0, width1, height);
				
				com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoPair("setCheckBoxBitmap w:", width1, height, ", h:", "SelectMultiWidget");
			}
			
			if (showAnswerText) {
				checkBox.setText(title);
				
				// The tag type depends on justification. It holds the Drawable when justification
				// is left or absent, and the Bitmap for center or right. setCheckboxBitmapWidth
				// reads it back as a Bitmap, and onSizeChanged uses it when it is a BitmapDrawable.
				checkBox.setTag(image); // because we lose the original, keep track of it
				
				// With center or right justification the tag is replaced by the widened Bitmap,
				// which setCheckboxBitmapWidth casts back.
				if(formEntryPrompt.mTreeElement.hasJustification() && formEntryPrompt.mTreeElement.getAnswerJustification() != 0){
					checkBox.setTag(bmp);
				}
				
				checkBox.setCompoundDrawables(null, image, null, null);
		
				checkBox.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.shading_half_padding));
				// Centered by default; left or right justification shifts the content
				// horizontally.
				int gravity = Gravity.CENTER;
				if (formEntryPrompt.mTreeElement.hasJustification()) {
					
					if (formEntryPrompt.mTreeElement.getAnswerJustification() == 0) {
						gravity = Gravity.LEFT|Gravity.CENTER;
					}
					else if (formEntryPrompt.mTreeElement.getAnswerJustification() == 2) {
						gravity = Gravity.RIGHT|Gravity.CENTER;
					}
					
				}
				checkBox.setGravity(gravity);
			} else {		
				// Without a caption, center justification puts the image on top; otherwise it goes
				// on the right, the slot that setCheckboxBitmapWidth scales down and the
				// shaded-heading listener swaps.
				if(formEntryPrompt.mTreeElement.getAnswerJustification() == 1){
					checkBox.setCompoundDrawables(null,image,null,null);
				}
				else{
					checkBox.setCompoundDrawables(null,null,image,null);
				}
			}
			
		} else {
			// The download path is taken only when the caller allows it; otherwise the caption is
			// shown as text.
			if (allowDownloadImage) {
				DownloadTask dt = new DownloadTask(checkBox, title, showAnswerText, hasIconColor, iconColor);
				dt.execute(bitmapLink);
			} else {
				checkBox.setText(title);
			}
		}
	}


	// get the selected answer.
	@Override
	public IAnswerData getAnswer() {
		Vector<Selection> vc = new Vector<Selection>();
		for (int i = 0; i < choices.size(); ++i) {
			CheckBox c = (CheckBox) findViewById(100 + i);
			if (c.isChecked()) {
				Selection s = new Selection(choices.get(i).getValue());
				vc.add(s);
			}
		}

		if (vc.size() == 0) {
			return null;
		} else {
			return new SelectMultiData(vc);
		}
	}

	@Override
	public void setAnswer(FormEntryPrompt prompt) {
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("setAnswer isSettingAnswer: "), isSettingAnswer, "SelectMultiWidget");
		if (prompt != null && !isSettingAnswer) {
			isSettingAnswer = true;
			choices = prompt.getSelectChoices();
			Vector<Selection> ve = new Vector<Selection>();
			if (prompt.getAnswerValue() != null) {
				ve = (Vector<Selection>) prompt.getAnswerValue().getValue();
			}
			for (int i = 0; i < getWidgetCount(); i++) {
				CompoundButton button = (CheckBox) getWidget(i);
				button.setChecked(false);
				for (int vi = 0; vi < ve.size(); vi++) {
					// match choice's value with selected value
					if (choices.get(i).getValue().equals(ve.elementAt(vi).getValue())) {
						button.setChecked(true);
						break;
					}
				}
			}
			isSettingAnswer = false;
		}
	}

	@Override
	public void setReadOnly(boolean isReadOnly) {
	}

	@Override
	public void setFocus(Context context) {
		// Hide the soft keyboard if it's showing.
		InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Focusing this widget hides any soft keyboard attached to its window.
		inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
	}

	@Override
	public int getMinimumWidth() {
		return (int) getResources().getDimension(R.dimen.image_widget_min_width);
	}

	@Override
	public QuestionView getQuesionView() {
		return questionView;
	}

	/**
	 * True from construction until setPrompt finishes.
	 */
	public boolean initializing = true;

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		Log.i("SelectMultiWidget", "onConfigurationChanged");
		if (changeListener == null) {
			final Resources resources = getResources();
			int padding_left = (int)resources.getDimension(R.dimen.inside_widget_container_padding_left);
			int padding_right = (int)resources.getDimension(R.dimen.inside_widget_container_padding_right);
			int padding = padding_left + padding_right;

			Activity activity = (Activity) getContext();
			int width = activity.getWindowManager().getDefaultDisplay().getWidth();
			int widget_width = width - padding;
			setCheckboxBitmapWidth(widget_width);
		}
	}

	@Override
	public final void onSizeChanged(int w, int h, int oldw, int oldh) {

		int leftPadding = getPaddingLeft();
		int rightPadding = getPaddingRight();
		int width = w - (leftPadding + rightPadding);

		TextView dumbView = new TextView(getContext());
		dumbView.setText("dp");
		dumbView.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
		dumbView.measure(0, 0);
		Drawable buttonDrawable = null;
		int textHeight = dumbView.getMeasuredHeight();

		for (int i = 0; i < getWidgetCount(); i++) {

			CheckBox checkbox = (CheckBox) getWidget(i);

			// Tinted images are StateListDrawables, so they are not rebuilt here.
			if ((checkbox.getCompoundDrawables()[1] instanceof BitmapDrawable)) {

				if (buttonDrawable == null) {
					// A single button drawable is created only to read the intrinsic width that
					// the check mark takes from each row.
					buttonDrawable = new SelectButtonDrawable(getContext(), checkbox, textHeight);
				}

				Log.i("SelectMultiWidget", "onSizeChanged " + width + " resize to measure w:" + (width - buttonDrawable.getIntrinsicWidth()));
				// Uses the drawable saved in the tag when it is one (left or no justification);
				// otherwise uses the current top drawable.
				BitmapDrawable image = checkbox.getTag() instanceof BitmapDrawable ? (BitmapDrawable) checkbox.getTag()
						: (BitmapDrawable) checkbox.getCompoundDrawables()[1];

				Paint paint = new Paint(); 
				float textWidth = width - buttonDrawable.getIntrinsicWidth();
				paint.setTextSize(checkbox.getTextSize()); 
				float textwidth2 = paint.measureText(checkbox.getText().toString());
				
				float text_width = Math.min(textWidth, textwidth2);
				
				Log.i("SelectMultiWidget","getCompounDrawable textWidth:"+text_width+", width:"+textWidth+", image.w:"+image.getIntrinsicWidth());
				
				// Example: inner width 600 and a 48-wide button leave 552; a 300-wide caption
				// gives text_width 300; a 120-wide image is drawn at 0 for left or 180 for right.
				if(text_width>image.getIntrinsicWidth() && formEntryPrompt.mTreeElement.getAnswerJustification() != 1 && formEntryPrompt.mTreeElement.hasJustification()){
					Bitmap j_bitmap = Bitmap.createBitmap((int)text_width, image.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
					Paint bitmap_paint = new Paint();
					Canvas canvas = new Canvas(j_bitmap);
					
					
					if (formEntryPrompt.mTreeElement.getAnswerJustification() == 0) {
						canvas.drawBitmap(image.getBitmap(), (float)0, (float)0, bitmap_paint);
					}
					else if (formEntryPrompt.mTreeElement.getAnswerJustification() == 2) {
						canvas.drawBitmap(image.getBitmap(), text_width-image.getIntrinsicWidth(), (float)0, bitmap_paint);
					}
					
					image = new BitmapDrawable(getContext().getResources(),j_bitmap );
					int height = image.getIntrinsicHeight();
					int width1 = image.getIntrinsicWidth();
					
					image.setBounds(0, 0, width1, height);
				}
				
				checkbox.setCompoundDrawables(null, image, null, null);
			}
		}

		// Set preferred columns
		if (columnContainer != null && width > 0) {
			// compute the number of columns to support this
			final int count = getWidgetCount();
			final int averageElementWidth = totalWidth / count;
			int columns = width / averageElementWidth;
			
			if (columns <= 0) {
				columns = 1;
			} else if (columns > count) {
				columns = count;
			}

			columnContainer.setColumns(columns);
			columnContainer.setMaximumWidth(width);

		} else {
			// The superclass is given the inner width, not w.
			super.onSizeChanged(width, h, oldw, oldh);
		}
	}

	/**
	 * Fetches a choice image off the UI thread and applies it to the captured check box in
	 * onPostExecute, which runs on the UI thread. Its caption, tint and show settings are fixed
	 * when the task is created.
	 */
	class DownloadTask extends AsyncTask<String, Void, Bitmap> {

		private String title;
		private CheckBox checkBox;
		private boolean show = false;
		private boolean hasIconColor;
		private int iconColor;

		public DownloadTask(CheckBox checkBox, String title, boolean show, boolean hasIconColor, int iconColor) {
			this.title = title;
			this.checkBox = checkBox;
			this.show = show;
			this.hasIconColor = hasIconColor;
			this.iconColor = iconColor;
		}

		// Download the image in background.
		@Override
		protected Bitmap doInBackground(String... params) {

			String url = params[0].trim();
			Bitmap b = null;
			// Links starting with "https:" pass true to the download helper and all other links
			// pass false.
			if (url.startsWith("https:")) {
				b = IOHelper.downloadFileBitmap(url, true, 0);
			} else {
				b = IOHelper.downloadFileBitmap(url, false, 0);
			}
			return b;
		}

		// Once complete, set the bitmap on the check box.
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				int smallSize = (int) getContext().getResources().getDimension(R.dimen.small_buttons);
				// The height keeps the aspect ratio. For example, a 100x300
				// bitmap with smallSize 48 scales to 48x144.
				int largeSize = Math.max(1, (int) (smallSize * ((float) bitmap.getHeight() / bitmap.getWidth())));
				// createScaledBitmap rejects a zero height, hence the floor of one above; a 1000x2
				// bitmap at width 48 would otherwise give 0.
				bitmap = Bitmap.createScaledBitmap(bitmap, smallSize, largeSize, true);

				Drawable image = new BitmapDrawable(getResources(), bitmap);

				if (hasIconColor) {

					image = new BitmapDrawable(getResources(), bitmap);
					image.clearColorFilter();
					image.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);

					// a StateListDrawable avoids image duplication when using the Drawable directly
					StateListDrawable selector = new StateListDrawable();
					selector.addState(new int[] { android.R.attr.state_pressed }, image);
					selector.addState(new int[] {}, image);
					image = selector;

				}
				image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
				// With a caption, the image goes on top, the bitmap is kept in the tag and wide
				// images cap the box width; without a caption it goes on the right.
				if (show) {
					checkBox.setCompoundDrawablePadding((int) getResources().getDimension(
							R.dimen.shading_half_padding));
					checkBox.setText(title);
					
					checkBox.setTag(bitmap);

					checkBox.setCompoundDrawables(null, image, null, null);
					int max_width = (int) getResources().getDimension(R.dimen.max_downloable_image);
					if (bitmap.getWidth() > max_width) {
						checkBox.setMaxWidth(max_width);
					}
				} else {
					checkBox.setCompoundDrawables(null, null, image, null);
				}

			} else {
				// A failed download leaves the box with its caption only.
				checkBox.setText(title);
			}
		}
	}

	/**
	 * Fits images into widget_width minus the box's left compound padding and twice the shading
	 * padding. Right-hand images wider than that are scaled down, keeping their aspect ratio. Top
	 * images with a non-left justification and a tag are redrawn from the tag bitmap onto a canvas
	 * of the available width.
	 */
	public void setCheckboxBitmapWidth(int widget_width) {
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(widget_width, "setCheckboxBitmapWidth :", "SelectMultiWidget");
		
		// re-init bitmap
		for (int i = 0; i < getWidgetCount(); i++) {
			CheckBox checkbox = (CheckBox) getWidget(i);
			int shaded_size = (int) (getContext().getResources().getDimension(R.dimen.shading_padding) * 2);
			int padding = checkbox.getCompoundPaddingLeft() + shaded_size;
			int width2 = widget_width - padding;
			Drawable[] images = checkbox.getCompoundDrawables();
			if (images[2] != null) {

				Drawable image = images[2];
				
				int height = image.getIntrinsicHeight();
				int width = image.getIntrinsicWidth();

				// Example: 400 px available and an 800x300 image give a ratio of 0.5 and bounds of
				// 400x150.
				if (width > width2) {

					float ratio = ((float) (width2)) / ((float) (width));
					
					StringBuilder builder = android.device.StringHelpers.newPairBuilder("setCheckboxBitmapWidth width2:", width2, width, ", w:", "->");
					width = (int) (width * ratio);
					android.device.StringHelpers.appendPair(width, height, ", h:", "->", builder);
					height = (int) (height * ratio);
					com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(height, "SelectMultiWidget", builder);

					image.setBounds(0, 0, width, height);

					checkbox.setCompoundDrawables(null, null, image, null);
				}
			} else if (images[1] != null && images[1] instanceof Drawable) {
				if (checkbox.getText() != null
						&& formEntryPrompt.mTreeElement.getAnswerJustification() != 0
						&& checkbox.getTag() != null) {
					
					Drawable image = images[1];
					int height = image.getIntrinsicHeight();
					int width = image.getIntrinsicWidth();
					
					if(width > width2){
						Bitmap bitmap = Bitmap.createBitmap(width2, height, Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bitmap);
						Paint paint = new Paint();
						Bitmap bmp = null;
						// The tag must hold a Bitmap here, which setCheckBoxBitmap and
						// DownloadTask store for center or right justification.
						bmp = (Bitmap) checkbox.getTag();
					
						if (formEntryPrompt.mTreeElement.getAnswerJustification() == 1) {
							canvas.drawBitmap(bmp, (width2/2 - bmp.getWidth()/2) ,0, paint);
						}
						else if(formEntryPrompt.mTreeElement.getAnswerJustification() == 2){
							canvas.drawBitmap(bmp, width2-bmp.getWidth(), 0, paint);
						}
						
						Drawable new_image = new BitmapDrawable(getResources(), bitmap);

						// Reads the tint from choice i, relying on widget index i matching choice
						// index i.
						if(choices.get(i).hasIconColor()){
	
							image = new BitmapDrawable(getResources(), bitmap);
							image.clearColorFilter();
							image.setColorFilter(choices.get(i).getIconColor(), PorterDuff.Mode.SRC_ATOP);
	
							// a StateListDrawable avoids image duplication when using the Drawable directly
							StateListDrawable selector = new StateListDrawable();
							selector.addState(new int[] { android.R.attr.state_pressed }, image);
							selector.addState(new int[] {}, image);
							new_image = selector;
						}
						new_image.setBounds(0, 0,new_image.getIntrinsicWidth(),height);
						
						checkbox.setCompoundDrawables(null, new_image, null, null);
					}
					else{
						// An image that already fits is reset to its intrinsic size.
						image.setBounds(0, 0, width, height);
						checkbox.setCompoundDrawables(null, image, null, null);
					}
				}

			}

		}
		
	}

	@Override
	public void setShadedTextColor(ColorStateList list) {
		Log.i("SelectMultiWidget", "setShadedTextColor :" + getWidgetCount());
		for (int i = 0; i < getWidgetCount(); i++) {
			((CheckBox) getWidget(i)).setTextColor(list);
		}
	}

}
