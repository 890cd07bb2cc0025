/*
 * Renders a single-choice form question in one of three forms chosen from the prompt's tree
 * element: a toggle switch with two labels, a dropdown fed by a string adapter, or radio buttons
 * laid out as a vertical RadioGroup or a multi-column CompoundGroup. setPrompt builds the views
 * and preselects the stored answer, setAnswer later re-syncs them from a prompt, and getAnswer
 * turns the current UI state back into a SelectOneData. User changes reach the change listener
 * through its loading executor. The settingAnswer flag suppresses those callbacks whenever the
 * code itself changes the selection. selectedIndex is the shared record of the choice and is
 * shifted by one when the dropdown offers a blank entry. Choice images come from a process-wide
 * LRU cache, then local storage, then a background download, and are resized when the
 * configuration or widget size changes.
 */
package org.raltalor.collect.android.widgets;

import paths.StoragePaths;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.collection.LruCache;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.LoadingTaskRunner;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.CompoundGroup;
import com.renvorio.doforms.android.views.CompoundGroup;
import com.renvorio.doforms.android.views.HintImageView;
import com.renvorio.doforms.android.views.SelectButtonDrawable;
import com.renvorio.doforms.android.views.Switch;

import java.util.Vector;

import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;

/**
 * SelectOneWidgets handles select-one fields using radio buttons.
 */
public class SelectOneWidget extends LinearLayout implements FormWidget, AnswerWidget,
		MinimumWidthProvider, ShadedWidget, Resettable {
	private final static String t = "SelectOneWidget";
	/**
	 * Shared by every instance and created by the first constructor call; keys are MD5 hex strings
	 * of image links, the same names the download task saves files under.
	 */
	public static LruCache<String, Bitmap> bitmapCache = null;

	public FormEntryPrompt mPrompt;
	public QuestionView questionView;
	/**
	 * When true and the widget is not a dropdown, setPrompt adds the shading paddings around the
	 * content.
	 */
	public boolean shaded = false;

	// set to true while loading data to avoid triggering
	// the change listener
	public boolean settingAnswer = false;

	/**
	 * Choices of the current prompt, refreshed by setPrompt and setAnswer; each radio button's id
	 * equals its index here.
	 */
	public Vector<SelectChoice> mChoices;
	public Switch toggleSwitch;

	public LinearLayout choiceGroup;
	public OnQuestionViewChangeListener changeListener;
	/**
	 * While every dropdown caption fits under defaultMinWidth, this holds the widest caption width
	 * plus padding; once any caption reaches the default it becomes -1, and getMinimumWidth then
	 * falls back to the default.
	 */
	public int minWidth = -1;
	public final int defaultMinWidth;
	/**
	 * Sum of the measured heights of the radio buttons; onSizeChanged divides it by the button
	 * count to estimate a column width.
	 */
	public int radioHeight;
	public boolean showAsDropdown = false;
	public boolean allowUncheck = false;
	/**
	 * Index of the chosen entry, or -1 for none. In a dropdown with allowUncheck it is the adapter
	 * position, one more than the index into mChoices.
	 */
	public int selectedIndex = -1; // dirty hack to index the children of the
									// radiogroup

	public SelectDropdown dropdown;

	@Override
	public final void cleanUp() {
		if (dropdown != null && dropdown.popupWindow != null) {
			dropdown.popupWindow.dismiss();
		}
	}

	public SelectOneWidget(Context context) {
		super(context);
		
		if (bitmapCache == null) {
			// The budget is one eighth of the maximum heap in kilobytes, e.g. a 256 MB heap gives
			// 262144 / 8 = 32768 KB.
			int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;	
			bitmapCache = new LruCache<String, Bitmap>(cacheSize) {			  
			  // sizeOf counts pixel bytes in kilobytes to match the budget unit; a 1000x500
			  // ARGB_8888 bitmap counts 4000 * 500 / 1024 = 1953.
			  @Override
			  public int sizeOf(String key, Bitmap bitmap) {
			    // The cache size will be measured in kilobytes rather than
			    // number of items.
			    return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			  }
			};
		}
		
		setOrientation(LinearLayout.VERTICAL);
		// defaultMinWidth is fixed per instance. minWidth starts at the same value so the dropdown
		// measurement in setPrompt can tell it has not been changed yet.
		defaultMinWidth = (int) getResources().getDimension(
				R.dimen.image_widget_min_width);
		minWidth = defaultMinWidth;
		
	}

    /**
     * Adapter for the dropdown items that gives each item view either a style-based or an explicit
     * text size, plus the question's answer justification.
     */
    class SelectOneSpinnerAdapter extends ArrayAdapter<String> {

		public SelectOneSpinnerAdapter(Context context, String[] objects) {
			super(context, android.R.layout.simple_spinner_item, android.R.id.text1, objects);
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);			
		}
		
		/**
		 * textSize and textSizeUnit stay 0 and -1 until set, and getView then falls back to 23sp.
		 * A non-zero textApperanceStyle takes precedence over both.
		 */
		public float textSize = 0;
		public int textSizeUnit = -1;
		public int textApperanceStyle = 0;
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			
			TextView textView = null;
			if (view instanceof TextView) {
				textView = (TextView)view;
				if (textApperanceStyle != 0) {
					// The style sets a base size, which is then grown by the prompt's table text
					// size factor, new = prev * (1 + factor); e.g. 30px with factor 0.2 becomes
					// 36px.
					textView.setTextAppearance(getContext(), textApperanceStyle);

					FormEntryPrompt p1 = questionView.getFormEntryPrompt();
					if (p1 != null) {
						float prevSize = textView.getTextSize();
						textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, prevSize + textView.getTextSize()*p1.getTableTextSize());
					}
					
					// Only when a change listener exists do items get the shared minimum height
					// and shading padding.
					if (changeListener != null) {
						StringWidget.setMinHeight(getContext(), textView);
						StringWidget.setShadingPadding(getContext(), textView);
					}
				} else {
					// fall back to the default size when no size was set
					if (textSize == 0 || textSizeUnit == -1) {
						textSizeUnit = TypedValue.COMPLEX_UNIT_SP;
						textSize = 23.0F;
					}

					textView.setTextSize(textSizeUnit, textSize);				
				}
				
				// Captions may wrap over several lines instead of being cut to one.
				textView.setSingleLine(false);
				
				if (questionView != null) {
					FormEntryPrompt p1 = questionView.getFormEntryPrompt();
					if (p1 != null) {
						TreeElement te = p1.mTreeElement;
						// Justification codes 0, 1 and 2 map to left, centre and right gravity;
						// any other code keeps the default gravity.
						if (te.hasJustification()) {
							if (te.getAnswerJustification() == 0) {
								textView.setGravity(Gravity.LEFT);
							} else if (te.getAnswerJustification() == 1) {
								textView.setGravity(Gravity.CENTER);
							} else if (te.getAnswerJustification() == 2) {
								textView.setGravity(Gravity.RIGHT);
							} 
						}					 
					}
				}
				
			}
			
			return view;
		}
    	
    }

	public SelectOneWidget(Context context, FormEntryPrompt prompt, QuestionView questionView, 
			OnQuestionViewChangeListener changeListener,
			boolean shaded) {

		// The basic constructor runs first, so the bitmap cache and minimum widths exist before
		// setPrompt builds views.
		this(context);

		this.shaded = shaded;
		//we don't need the loading here because we just need to set up the adapters
		settingAnswer = true;
		this.changeListener = changeListener;

		// settingAnswer is true while setPrompt runs, so checking the stored answer's radio button
		// does not notify the listener. questionView is still unset at this point; setPrompt only
		// reads it later, inside listeners.
		setPrompt(prompt);
		this.questionView = questionView;

        questionView.setFormEntryPrompt(prompt);
		settingAnswer = false;
		
	}

	/**
	 * Routes check changes from either group type to onChoiceChecked, passing the prompt captured
	 * at build time.
	 */
	private void setRadioCheckedChange(final FormEntryPrompt prompt) {
		if (choiceGroup instanceof CompoundGroup) {
			// Attach a response listener that updates the data object when the
			// button is selected
			((CompoundGroup) choiceGroup)
					.setOnCheckedChangeListener(new CompoundGroup.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundGroup group, int checkedId) {
							onChoiceChecked(SelectOneWidget.this, group,
									prompt);
						}
					});
			
		} else if (choiceGroup instanceof RadioGroup) {
			// Attach a response listener that updates the data object when the
			// button is selected
			((RadioGroup) choiceGroup)
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							onChoiceChecked(SelectOneWidget.this, group,
									prompt);

						}
					});
		}
	}
	
	/**
	 * Turns the widget read-only. The switch loses its click listener and is disabled, while the
	 * dropdown or every radio button is disabled and recoloured with the prompt's answer text
	 * colour.
	 */
	@Override
	public final void reset() {
		Log.d(t, "apply IRepeatableSummaryTable");
			
		if (mPrompt.mTreeElement.isShowAsSwitch()) {
			toggleSwitch.setOnClickListener(null);
			toggleSwitch.setEnabled(false);
		} else {			
			if (showAsDropdown) {
				if (dropdown != null) {
					dropdown.setEnabled(false);
					dropdown.setTextColor(mPrompt.getAnswerTextColor(getContext(), dropdown.getTextColors()));
					dropdown.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}

			} else {

				for (int i = 0; i < getRadioChildCount(); i++) {
					RadioButton btn = (RadioButton) getRadioChild(i);
					btn.setEnabled(false);
					btn.setTextColor(mPrompt.getAnswerTextColor(getContext(), btn.getTextColors()));
				}
				

			}
		}
	}
	
	@Override
	public final void clearAnswer() {
		
		// Switch questions keep their state. The other forms clear the visible selection and reset
		// selectedIndex to -1.
		if (!mPrompt.mTreeElement.isShowAsSwitch()) {
			if (showAsDropdown) {
				dropdown.setText("");
			} else if (choiceGroup instanceof RadioGroup) {
				((RadioGroup) choiceGroup).clearCheck();
			} else {
				((CompoundGroup) choiceGroup).uncheckAll();
			}
			selectedIndex = -1;
		}
	}

	@Override
	public final void refresh() {
		
	}

	/**
	 * Uses getWidget for a CompoundGroup and getChildAt for a RadioGroup; the index is the choice
	 * index.
	 */
	public final View getRadioChild(int i) {

		if (choiceGroup instanceof CompoundGroup) {
			return ((CompoundGroup) choiceGroup).getWidget(i);
		} else {
			return ((RadioGroup) choiceGroup).getChildAt(i);
		}
	}

	@Override
	public final void setPrompt(final FormEntryPrompt prompt) {
		
		// Each call rebuilds the content. Every child is removed before the views for the new
		// prompt are added.
		this.removeAllViews();

		mPrompt = prompt;

		TreeElement treeElement = prompt.mTreeElement;
		if (treeElement.isShowAsSwitch()) {

			toggleSwitch = new Switch(getContext(), prompt);
				
			// The stored value, whether a Selection or a plain String, turns the switch on only
			// when it equals the left label ignoring case. Any other value leaves it off, and with
			// no answer the switch keeps its default.
			String receivedValue = "";

			IAnswerData answer = prompt.getAnswerValue();
			if (answer != null) {

				if (answer.getValue() instanceof Selection) {
					Selection temp = (Selection) answer.getValue();
					receivedValue = temp.getValue();
				} else if (answer.getValue() instanceof String) {
					receivedValue = (String) answer.getValue();
				}

				if (receivedValue.equalsIgnoreCase(toggleSwitch.getTextLeft().toString())) {
					toggleSwitch.setChecked(true);
				} else {
					toggleSwitch.setChecked(false);
				}
			}

			// The listener work is posted to this thread's message queue and runs after the click
			// handler returns.
			toggleSwitch.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("onCheckedChanged isSettingAnswer: "), settingAnswer, t);
					// if we are in the process of setting answer, skip the change listener
					if (!settingAnswer && changeListener != null) {
		                new Handler().post(new Runnable(){
		                	public void run() {
		                		// settingAnswer blocks re-entry while the listener decides. If
		                		// onCheckedChanged refuses the change, the flag is dropped first
		                		// because setAnswer returns at once while it is set, and setAnswer
		                		// then restores the switch from the stored answer.
		                		settingAnswer = true;
		    					if (changeListener.onCheckedChanged(questionView)) {
                    				changeListener.onEditTextChanged(questionView);
                    			} else {
                    				settingAnswer = false;

                    				setAnswer(questionView.getFormEntryPrompt());
                    			}
		    					settingAnswer = false;
		                	}
		                });		                
					}
				}
			});
			addView(toggleSwitch);

		} else {

			mChoices = prompt.getSelectChoices();

			//Check if like to show option as a dropdown list
			showAsDropdown = treeElement.isShowAsDropdown();
			allowUncheck = treeElement.isAllowUncheck();
							
			// Looks for the choice whose value equals the stored answer exactly. With choices A,
			// B, C and answer B, selectedIndex becomes 1, or 2 in a dropdown with a blank first
			// entry. With no match it keeps its previous value.
			if (prompt.getAnswerValue() != null) {
				String receivedValue = "";
				IAnswerData answer = prompt.getAnswerValue();
				
				if (answer.getValue() instanceof Selection) {
					Selection temp = (Selection) answer.getValue();
					receivedValue = temp.getValue();
				} else if (answer.getValue() instanceof String) {
					Log.i(t, "initialize ?? ans instanceof String ??");
					receivedValue = (String) answer.getValue();
				}
				
				for (int i = 0; i < mChoices.size(); i++) {				
					if (mChoices.get(i).getValue().equals(receivedValue)) {
						selectedIndex = i;
						
						// The shift matches the blank entry added to items at 445. The read-only
						// branch builds no items array and undoes the shift when showing the caption.
						if (showAsDropdown && allowUncheck) {
							selectedIndex++;
						}
						
						break;
					}
				}

			}

			View dataView;
			if (showAsDropdown) {
				// The dropdown is created and styled once per widget. Later setPrompt calls reuse
				// it and only refresh its contents.
				if (dropdown == null) {
					dropdown = new SelectDropdown(getContext(), prompt);
					if (AppUtils.isDropdownReady(dropdown)) {
						dropdown.setLayoutParams(new LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT));
					}
									
					// Without a change listener a fixed 23sp size is used. With one, the style
					// size is grown by the table text size factor, as in the adapter.
					if (changeListener == null) {
						dropdown.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23.0F);
					} else {					
						dropdown.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
						float prevSize = dropdown.getTextSize();
						dropdown.setTextSize(TypedValue.COMPLEX_UNIT_PX, prevSize + dropdown.getTextSize()*prompt.getTableTextSize());
						dropdown.setTextColor(mPrompt.getAnswerTextColor(getContext(), dropdown.getTextColors()));
					}
									
					if (changeListener != null)  {
						StringWidget.setShadingBackground(getContext(), prompt, dropdown);
						StringWidget.setShadingPadding(getContext(), dropdown);
						
					} else {
						StringWidget.setBorderBackground(getContext(), dropdown);
					}
					// The dropdown starts with a single space rather than empty text, then
					// receives the shared minimum height.
					dropdown.setText(" ");
					StringWidget.setMinHeight(getContext(), dropdown);
				}
				// A read-only dropdown gets no adapter or listeners. It only shows the chosen
				// caption in the read-only colour, with the blank-entry offset undone, so with
				// allowUncheck a selectedIndex of 2 shows choice 1.
				if (prompt.isReadOnly()) {
					dropdown.setEnabled(false);								
					dropdown.setTextColor(getContext().getResources().getColor(R.color.readonly_text_color));					
					if (selectedIndex > -1) {					
						dropdown.setText(mChoices.get(allowUncheck ? selectedIndex - 1 : selectedIndex).getCaption());
					}
					dataView = dropdown;
					
				} else {
					// Horizontal padding and text size feed the caption width measurement below,
					// which decides minWidth.
					int paddingLRLeft = dropdown.getCompoundPaddingLeft() + dropdown.getCompoundPaddingRight();
					int paddingL = paddingLRLeft + dropdown.getPaddingLeft();
					float textSize = dropdown.getTextSize();
					
					
					int numItems = mChoices.size();
					String[] items = new String[numItems];
					for (int i = 0; i < numItems; i++) {
						items[i] = AppUtils.toDisplayText(mChoices.get(i).getCaption()).toString();
						
						Paint textPaint = new Paint();
						textPaint.setTextSize(textSize);								
						int textWidth = paddingL + (int) textPaint
								.measureText(items[i]);

						// With defaultMinWidth 200, caption widths 120 then 150 leave minWidth at
						// 150. One caption of 250 sets it to -1, and later captions cannot change
						// it again because minWidth is no longer positive.
						if (textWidth >= defaultMinWidth) {
							minWidth = -1;
						} else {
							if (minWidth == defaultMinWidth) {
								minWidth = textWidth;
							} else if (minWidth > 0) {
								if (minWidth < textWidth) {
									minWidth = textWidth;
								}
							}
						}
					}

					// The blank first item lets the user pick nothing. Every other position is
					// then one higher than its choice index, which selectedIndex and getAnswer
					// account for.
					if (allowUncheck) {
						String[] temp = new String[items.length + 1];
						temp[0] = "";
						for (int i = 0; i < items.length; i++) {
							temp[i + 1] = items[i];
						}
						items = temp;
					}

					SelectOneSpinnerAdapter spinnerAdapter = new SelectOneSpinnerAdapter(getContext(), items);
					
					dropdown.setAdapter(spinnerAdapter);
					// With a listener, the adapter is switched to the style-based branch of
					// getView.
					if (changeListener != null) {
						setDropDownTextApperance(R.style.TabletStringWidgetText);
					} 
					// selectedIndex already includes the blank-entry offset, so it indexes items
					// directly.
					if (selectedIndex >= 0) {
						dropdown.setText(items[selectedIndex]);
					}
					dropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, final long id) {
							
							Log.i(t, "onItemSelected isSettingAnswer: " + settingAnswer + ", position:" + position);
							// The adapter position is stored unchanged, so with allowUncheck
							// position 0 is the blank entry and getAnswer then yields null.
							selectedIndex = position;
                            // if we are in the process of setting answer, skip the change listener
							if (!settingAnswer && changeListener != null) {
								//need to get a thread to execute in the loading executor
								String prompt1 = (mPrompt != null) ? mPrompt.mTreeElement.getName() : "";
								// The listener callbacks run inside the listener's loading
								// executor, labelled with the question's name.
								LoadingTaskRunner executor = changeListener != null ?
	                                    changeListener.getLoadingExecutor() : new LoadingTaskRunner(getContext());
                                executor.runWithLoading(prompt1, () -> notifyItemSelected(), null);			
							}
							
						}
						
					});

					dropdown.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {							
							// When the listener refuses the change, the dropdown's cancelPopup
							// flag is set. Without a listener or question view the flag is left
							// alone.
							boolean isCheckChanged = true;
							if (changeListener != null && questionView != null) {
								isCheckChanged = changeListener.onCheckedChanged(questionView);
							}
							if (!isCheckChanged) {
								dropdown.cancelPopup = true;
							}
						}
					});
								
					dataView = dropdown;
				}
			} else {
				
				// Columns are used only with a change listener and the 'across' choose-one type.
				// The tree element can still cancel them when its ignore flag is set and its
				// across size exceeds the measured screen size.
				boolean isAcross = changeListener != null && 
						"across".equalsIgnoreCase(prompt.mTreeElement.getChooseOneType());			
				// The group type is decided once. Later setPrompt calls keep the existing group
				// and only replace its buttons.
				if (choiceGroup == null) {
					if (isAcross) {			
						boolean isIgnoreTooWide = treeElement.isIgnoreAcross();
						double maxWidth = treeElement.getAcrossScreenSize();
						double screenSize = AppUtils.getScreenSize((Activity) getContext());	
						Log.d(t, String.format("buildRadio - Check more condition for across ~ ignore:%s acrossSize:%f screenSize:%f", new Object[] {isIgnoreTooWide, maxWidth, screenSize}));
						if (isIgnoreTooWide && maxWidth > screenSize) {					
							isAcross = false;
						} else {
							isAcross = true;
						}
					}
				
					if (isAcross) {
						choiceGroup = new CompoundGroup(getContext());
					} else {
						choiceGroup = new RadioGroup(getContext());						
					}
				}

				choiceGroup.removeAllViews();
				
				// The listener is attached before any button exists. Checking the stored answer
				// below therefore reaches onChoiceChecked, which stays silent only while
				// settingAnswer is true.
				setRadioCheckedChange(prompt);

				// Layout holds the vertical list of buttons
				// Now add the choices
				if (prompt.getSelectChoices() != null) {
										
					// Reset here so only the new buttons' heights are summed.
					radioHeight = 0;
					for (int i = 0; i < mChoices.size(); i++) {
						RadioButton button = new RadioButton(getContext());

						Log.i(t, "buildRadio mListener: " + changeListener);
						if (changeListener == null) {
							button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23.0F);
						} else {
							// The style size grows by the table text size factor and the default
							// background is removed. The radio mark becomes a SelectButtonDrawable
							// sized to the height of a one-line sample in the same style.
							button.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
							float prevSize = button.getTextSize();
							button.setTextSize(TypedValue.COMPLEX_UNIT_PX, prevSize + button.getTextSize()*prompt.getTableTextSize());
							button.setIncludeFontPadding(false);
							button.setBackgroundDrawable(null);
							
							TextView tempTv = new TextView(getContext());
							tempTv.setText("dp");
							tempTv.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
							tempTv.measure(0,0);
							int width = tempTv.getMeasuredHeight();
							button.setButtonDrawable(new SelectButtonDrawable(getContext(), button, width));
						} 
					
						// With hide-answer set, buttons get no caption or image, only the radio
						// mark.
						if (!mPrompt.mTreeElement.isHideAnswer()) {
							String bitmapLnk = mChoices.get(i).getBitmapLink();
							
							
							// A choice with an image link shows the image, downloaded when neither
							// the cache nor storage has it. Other choices show the caption text.
							if (bitmapLnk != null && !bitmapLnk.equals("")) {
								setRadioBitmap(button, bitmapLnk, mChoices.get(i).hasIconColor(), 
										mChoices.get(i).getIconColor(), 
										mChoices.get(i).getCaption(), true, mChoices.get(i).isShowAnsweText());
							
								// Without a listener, images are rescaled right away to the
								// display width minus the container side paddings.
								if (changeListener == null) {
									//resize after loading image
									int padding = 0;
									padding += (int)getResources().getDimension(R.dimen.inside_widget_container_padding_left);
									padding += (int)getResources().getDimension(R.dimen.inside_widget_container_padding_right);
									int width1 = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth();
									setRadioBitmapWidth(width1 - padding);
								}
							} else {
								button.setText(AppUtils.toDisplayText(mChoices.get(i).getCaption()));
							}
						}
						// The button id equals the choice index; getSelectedId and onChoiceChecked
						// use it to map a checked button back to mChoices.
						button.setId(i);
						button.setEnabled(!prompt.isReadOnly());
						button.setFocusable(!prompt.isReadOnly());
					
						// when checked, uncheck it.
						if (treeElement.isAllowUncheck()) {
							// A tap on a RadioButton that is already checked leaves it checked, so
							// the checked id still equals selectedIndex and the group is cleared.
							// A tap on another button changes the checked id before this runs, and
							// that id is recorded.
							button.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {									
									Log.i(t, "onClick: " + selectedIndex + "-" + getSelectedId());
									if (selectedIndex == getSelectedId()) {
										if (choiceGroup instanceof CompoundGroup) {
											((CompoundGroup) choiceGroup).uncheckAll();
										} else {
											((RadioGroup) choiceGroup).clearCheck();
										}
										selectedIndex = -1;
									} else {										
										selectedIndex = getSelectedId();
									}									
								}
							});
						}

						if (prompt.isReadOnly()) {
							button.setTextColor(getContext().getResources().getColor(R.color.readonly_text_color));
						}
						choiceGroup.addView(button);	
						radioHeight += StringUtils.getViewHeight(button);
						
						// With a listener, each button gets top and bottom margins from the
						// select_button_padding dimensions; every branch applies the same pair.
						if (changeListener != null) {
							RadioGroup.LayoutParams vp = (RadioGroup.LayoutParams) button.getLayoutParams();

							int paddingTop = (int)getContext().getResources().getDimension(R.dimen.select_button_padding_top);
							int paddingBottom = (int)getContext().getResources().getDimension(R.dimen.select_button_padding_bottom);
							if (prompt.isShadedHeading(getContext())) {								
								vp.topMargin = paddingTop;
								vp.bottomMargin = paddingBottom;
                            }  else {
                            	if (i == 0) {
                            		vp.topMargin = paddingTop;  
                            		vp.bottomMargin = paddingBottom;
								} else if (i == mChoices.size()-1) {
									vp.topMargin = paddingTop;
	                        		vp.bottomMargin = paddingBottom;
								} else {
	                            	vp.topMargin = paddingTop;
	                        		vp.bottomMargin = paddingBottom;
	                            }
                            }
						}
						
						// Justification applies only to the vertical layout. Codes 1 and 2 stretch
						// the button to full width and align its content to the centre or the end;
						// otherwise buttons are centred vertically.
						if (treeElement.hasJustification() && !isAcross) {
							RadioGroup.LayoutParams vp = (RadioGroup.LayoutParams) button.getLayoutParams();

							if (treeElement.getAnswerJustification() == 0) {
								vp.gravity = Gravity.LEFT;
							} else if (treeElement.getAnswerJustification() == 1) { 
								vp.width = LayoutParams.MATCH_PARENT;
								vp.gravity = Gravity.CENTER;
								button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
								button.setGravity(Gravity.CENTER);
								
							} else if (treeElement.getAnswerJustification() == 2) {
								vp.width = LayoutParams.MATCH_PARENT;
								vp.gravity = Gravity.RIGHT;
								button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
								button.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
								
							}
						
						} else {
							RadioGroup.LayoutParams vp = (RadioGroup.LayoutParams) button.getLayoutParams();
							vp.gravity = Gravity.CENTER_VERTICAL;
						}

						// The stored choice is checked after its button is added, which goes
						// through the group's listener.
						if (i == selectedIndex) {
							button.setChecked(true);
						}
					}
				}
				
				dataView = choiceGroup;
			}
			
			addView(dataView);
		}
		
		// Dropdowns get no shading padding. Otherwise the left side gets the full shading padding
		// and the other three sides half of it.
		if (!showAsDropdown && shaded) {
			int leftPadding = (int)getContext().getResources().getDimension(R.dimen.shading_padding);
			int middlePadding = (int)getContext().getResources().getDimension(R.dimen.shading_half_padding);
			setPadding(leftPadding, middlePadding, middlePadding, middlePadding);
		}
		
	}
	
	/**
	 * Called for every check change in either group type. When the prompt is read-only and a
	 * choice existed, the previously selected button is checked again, which reverts the change
	 * shown on screen.
	 */
	public static void onChoiceChecked(SelectOneWidget widget, final LinearLayout choiceGroup, final FormEntryPrompt prompt) {   
		
		if (widget.selectedIndex != -1 && prompt.isReadOnly()) {
			// return the check
			if (choiceGroup instanceof RadioGroup) {
				((RadioGroup) choiceGroup).check(widget.selectedIndex);
			} else if (choiceGroup instanceof CompoundGroup) {
				View v = ((CompoundGroup)choiceGroup).findViewById(widget.selectedIndex);
				if (v != null && v instanceof CompoundButton) {
					((CompoundButton) v).setChecked(true);
				}
			}
		}
		
		// if we not in the process of setting the answer, notify listener the check changed
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("onCheckedChanged isSettingAnswer: "), widget.settingAnswer, t);
		// Unless settingAnswer is set, the listener work runs as a SelectOneRunnable through the
		// listener's loading executor.
		if (!widget.settingAnswer) {
			if (widget.changeListener != null) {
				String prompt1 = (widget.mPrompt != null) ? widget.mPrompt.mTreeElement.getName() : "";
				LoadingTaskRunner executor = widget.changeListener.getLoadingExecutor();
                executor.runWithLoading(prompt1, new SelectOneRunnable(widget, executor), null);
			  
			}
		}
		
	}
	
	/*
	 * Set any widget answer.
	 */
	@Override
	public void setAnswer(FormEntryPrompt questionView) {
		// Returns without change for a null prompt or while another update is in progress.
		// Otherwise settingAnswer is held for the whole update, so clearing and checking buttons
		// does not notify the listener.
		if (questionView == null) return;
		if (settingAnswer == true) return;		
		
		settingAnswer = true;
	
		mChoices = questionView.getSelectChoices();			
		
		TreeElement treeElement = questionView.mTreeElement;
		// Uses the same rule as setPrompt: the switch is checked only when the value equals the
		// left label ignoring case.
		if (treeElement.isShowAsSwitch()) {
			
			String receivedValue = null;

			IAnswerData answer = questionView.getAnswerValue();
			if (answer != null) {

				if (answer.getValue() instanceof Selection) {
					Selection temp = (Selection) answer.getValue();
					receivedValue = temp.getValue();
				} else if (answer.getValue() instanceof String) {
					receivedValue = (String) answer.getValue();
				}

				if (receivedValue.equalsIgnoreCase(toggleSwitch.getTextLeft().toString())) {
					toggleSwitch.setChecked(true);
				} else {
					toggleSwitch.setChecked(false);
				}
			}
		} else {
			String receivedValue = null;	
			if (questionView.getAnswerValue() != null) {
				
				IAnswerData answer = questionView.getAnswerValue();
				if (answer.getValue() instanceof Selection) {
					Selection temp = (Selection) answer.getValue();
					receivedValue = temp.getValue();
				} else if (answer.getValue() instanceof String) {
					receivedValue = (String) answer.getValue();
				}
				
				// For a dropdown, the matched caption replaces the value so it can be displayed.
				// selectedIndex gets the same blank-entry shift as in setPrompt.
				for (int i = 0; i < mChoices.size(); i++) {				
					if (mChoices.get(i).getValue().equals(receivedValue)) {
						if (showAsDropdown) {
							receivedValue = mChoices.get(i).getCaption();
						}
						selectedIndex = i;
						
						if (showAsDropdown && allowUncheck) {
							selectedIndex++;
						}
						
						break;
					}
				}
				
			} else if (showAsDropdown){
				dropdown.setText(null);
				selectedIndex = -1;
			}
			
			if (showAsDropdown) {
				if (selectedIndex != -1) {
					dropdown.setText(AppUtils.toDisplayText(receivedValue));
				}
				
			} else {			
				// All buttons are cleared first. Then every button whose choice value equals the
				// stored value is checked.
				if (choiceGroup instanceof CompoundGroup) {
					((CompoundGroup) choiceGroup).uncheckAll();
				} else {
					((RadioGroup) choiceGroup).clearCheck();
				}
				
				for (int i = 0; i < getRadioChildCount(); i++) {
					RadioButton btn = (RadioButton) getRadioChild(i);			
					if (mChoices.get(i).getValue().equals(receivedValue)) {
						btn.setChecked(true);
					}
				}
			}
		}
		
		StringBuilder builder = new StringBuilder("setAnswer isSettingAnswer:").append(settingAnswer).append(" checkedbox:");
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(selectedIndex, t, builder);
		settingAnswer = false;
		
	}

	/**
	 * Counts the choice buttons, using getWidgetCount for a CompoundGroup.
	 */
	public int getRadioChildCount() {
		if (choiceGroup instanceof RadioGroup) {
			return ((RadioGroup) choiceGroup).getChildCount();
		} else {
			return ((CompoundGroup) choiceGroup).getWidgetCount();
		}

	}

	/**
	 * Dropdowns report selectedIndex, which includes the blank-entry offset. Radio layouts report
	 * the checked button id, which equals the choice index.
	 */
	public int getSelectedId() {
		if (showAsDropdown) {
			return selectedIndex;
		}
		if (choiceGroup instanceof CompoundGroup) {
			return ((CompoundGroup) choiceGroup).getCheckedRadioButtonId();
		} else {
			return ((RadioGroup) choiceGroup).getCheckedRadioButtonId();
		}
	}

	@Override
	public IAnswerData getAnswer() {

		// The switch always yields an answer: the left label when checked and the right label
		// otherwise, matching how setPrompt and setAnswer read it back.
		if (mPrompt.mTreeElement.isShowAsSwitch()) {
			String choice = "";
			if (toggleSwitch.isChecked()) {
				choice = toggleSwitch.getTextLeft().toString();
			} else {
				choice = toggleSwitch.getTextRight().toString();
			}
			SelectOneData data = new SelectOneData(new Selection(choice));
			return data;
		} else {
			int id = getSelectedId();
			// Removes the blank-entry offset. With choices A, B, C and a blank first item,
			// position 2 maps to B and position 0 maps to -1, which gives null.
			if (showAsDropdown && allowUncheck) {
				id = id -1;
			}
			if (id < 0) {
				return null;
			} else {
				String i = mChoices.get(id).getValue();
				SelectOneData data = new SelectOneData(new Selection(i));
				return data;
			}
		}	
	}

	@Override
	public void setFocus(Context context) {
		// Hides the soft keyboard for this widget's window.
		InputMethodManager inputManager = (InputMethodManager) context.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(getWindowToken(), 0);		
		
	}
	
	@Override
    public final View findFocus(){
		
		if (AppConstants.isOffline) {
			Log.i(t, "findFocus return this");
		}
		// Returns the widget itself whatever child holds focus; the offline check only adds a log
		// line.
		return this; 
	}

	@Override
	public void setShadedTextColor(ColorStateList color) {
		

		// Switches keep their colours. The dropdown text or every radio button takes the given
		// colour.
		if (mPrompt.mTreeElement.isShowAsSwitch()) {
			
		} else {
			if (showAsDropdown) {
				if (dropdown != null) {
					dropdown.setTextColor(color);
				}
			} else {
				Log.i(t, "setShadedTextColor :" + getRadioChildCount());
				for (int i = 0; i < getRadioChildCount(); i++) {
					RadioButton btn = (RadioButton) getRadioChild(i);
					btn.setTextColor(color);
				}
			}	
		}
		
	}

	@Override
	public void setReadOnly(boolean enabled) {
		
	}

	@Override
	public QuestionView getQuesionView() {
		return questionView;
	}


	/**
	 * Meaningful only for an editable dropdown, whose adapter is a SelectOneSpinnerAdapter.
	 * Notifying the adapter's observers lets item views pick up the style when they are next
	 * built.
	 */
	public void setDropDownTextApperance(int textApperanceStyle) {
		if ( dropdown == null || !showAsDropdown) {
			Log.e(t, "Don't init widget????");
			return;
		}
		
		SelectOneSpinnerAdapter spinnerAdapter = (SelectOneSpinnerAdapter) dropdown.getAdapter();
		spinnerAdapter.textApperanceStyle = textApperanceStyle;
		spinnerAdapter.notifyDataSetInvalidated();
		
	}

	/**
	 * Downloads a choice image in the background. On completion it calls setRadioBitmap again with
	 * downloading turned off, so a second miss shows the caption text instead of starting another
	 * download.
	 */
	class DownloadTask extends AsyncTask<String, Void, Boolean> {
		RadioButton radioBtn;
		String bitmapLnk;
		String alterText;
		boolean bShowAnswerText;
		private int iconColor;
		private boolean hasIconColor;

		public DownloadTask(RadioButton radioBtn, String alterText, boolean showAnswerText, boolean hasIconColor, int iconColor) {
			this.radioBtn = radioBtn;
			this.alterText = alterText;
			bShowAnswerText = showAnswerText;
			
			this.iconColor = iconColor;
			this.hasIconColor = hasIconColor;
		}
		
		@Override
		protected Boolean doInBackground(String... arg0) {
			bitmapLnk = arg0[0];
			try
			{
				if (bitmapLnk != null && !bitmapLnk.trim().equals("")) {

					// The file name is the MD5 hex of the full link, the same key setRadioBitmap
					// uses for its cache and storage lookup.
					String fileName = HintImageView.md5Hex(bitmapLnk);
					FileUtils.ensureDirectory(StoragePaths.mediasDir);
					String saveFileName = StoragePaths.mediasDir + fileName + ".jpg";
					// Only the part of the link before '&fileName' is requested, with a timeout
					// argument of 60000. A link without that marker makes substring throw, and the
					// catch turns that into a false result.
					boolean isSuccess = AppUtils.instance.downloadFileToTemp(bitmapLnk.substring(0, bitmapLnk.indexOf("&fileName")) , saveFileName, null, 60000);
					if (isSuccess) {
						StringUtils.saveBitmap(getContext(), saveFileName, fileName);
						Log.i(t, "DownloadTask bitmap link successfully: " + saveFileName);
					} else {
						Log.e(t, "DownloadTask bitmap link failed");
					}
				}
			} catch (Exception ex) {
				Log.e(t, "DownloadTask error :");
				ex.printStackTrace();
				return false;
			}
			return true;
		}
		
		/**
		 * Runs on the main thread after the download, whether or not it succeeded, and applies the
		 * image to the button.
		 */
		@Override
		protected void onPostExecute(Boolean isSuccess) {
			try
			{
				setRadioBitmap(radioBtn, bitmapLnk, hasIconColor, iconColor, alterText, false, bShowAnswerText);
			} catch (Exception ex) {
				Log.e(t, "onPostExecute error :");
				ex.printStackTrace();					
			}
		}
	}
	
	/**
	 * Applies a choice image to a radio button. The bitmap comes from the shared cache, or else
	 * from storage under the same key, in which case it is then cached. With text shown, the image
	 * sits above the caption; without text it sits on the right, or on top when justified to the
	 * centre.
	 */
	@SuppressWarnings("deprecation")
	public final void setRadioBitmap(RadioButton view, String link, boolean hasIconColor, int iconColor, String alterText, boolean needDownload, boolean bShowAnswerText) {

		// cache key of the original image
		String cacheKey = HintImageView.md5Hex(link);
		Bitmap bmImg = null;
		bmImg = bitmapCache.get(cacheKey);
		if (bmImg == null) 
		{			
			bmImg = StringUtils.loadBitmap(getContext(), cacheKey);
			if (bmImg != null && bitmapCache.get(cacheKey) == null) {
				bitmapCache.put(cacheKey, bmImg);
			}
		}
		Log.i(t, "setRadioBitmap " + cacheKey + ", link: " + link + ", bmp:" + bmImg);

		if (bmImg != null) {
			
			// For centre or right justification with text, the image is drawn into a wider
			// transparent bitmap. With a 1080-pixel display, paddings summing to 40 and a
			// 200-pixel image, centre gives width (1080 - 80) / 2 + 100 = 600 with the image at x
			// = 200; right gives width 1000 with the image at x = 800.
			if (bShowAnswerText && mPrompt.mTreeElement.hasJustification() && mPrompt.mTreeElement.getAnswerJustification() != 0) {
				int justify = mPrompt.mTreeElement.getAnswerJustification();
				int padding = 0;
				padding += (int)getResources().getDimension(R.dimen.inside_widget_container_padding_left);
				padding += (int)getResources().getDimension(R.dimen.inside_widget_container_padding_right);
				padding += (int)getResources().getDimension(R.dimen.question_container_padding_left);
				padding += (int)getResources().getDimension(R.dimen.question_container_padding_left);
				int width1 = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth();;
				int textWidth = 0;									
									
				TextView tempTv = new TextView(getContext());
				tempTv.setText(alterText);
				tempTv.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
				tempTv.measure(0,0);
				textWidth = tempTv.getMeasuredWidth();
				
				if (justify == 1) {
					width1 = (width1-padding*2)/2 + bmImg.getWidth()/2;
				} else if (justify == 2) {
					width1 = width1 - padding*2;
				}
				
				Bitmap newBmImg = Bitmap.createBitmap(width1, bmImg.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(newBmImg);
				Paint transparentPaint = new Paint();
				
				if (justify == 1) {
					canvas.drawBitmap(bmImg, width1/2-bmImg.getWidth()/2, 0, transparentPaint);
					bmImg = newBmImg;
				} else if (justify == 2) {
					canvas.drawBitmap(bmImg, width1-bmImg.getWidth(), 0, transparentPaint);
					bmImg = newBmImg;
				}
				
			}
			
			Drawable d = new BitmapDrawable(getResources(), bmImg);
			// The tint is applied with SRC_ATOP and wrapped in a state list whose pressed and
			// default states use the same tinted drawable.
			if (hasIconColor) {
	        	Drawable dImg = new BitmapDrawable(getResources(), bmImg);
	        	dImg.clearColorFilter();
				dImg.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);

				//Create the Selector for the state of the view
                //---selected/pressed state---
				StateListDrawable sld = new StateListDrawable();
				sld.addState(new int[] { android.R.attr.state_pressed }, dImg);
				//---selected state---
				sld.addState(new int[] { }, dImg);

				d = sld;
			}

			
			// Here w holds the intrinsic height and h the intrinsic width, so the bounds are h
			// wide and w high, the drawable's natural size.
			int w = d.getIntrinsicHeight();
			int h = d.getIntrinsicWidth();
			
			d.setBounds(0, 0, h, w); 	
			com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoPair("setRadioBitmap w:", h, w, ", h:", t);
			if (bShowAnswerText) {
				view.setText(alterText);
				view.setTag(d);
				// The tag keeps the drawable, or the widened bitmap for a justified layout;
				// setRadioBitmapWidth reads it back as a Bitmap, and onSizeChanged uses it when it
				// is a BitmapDrawable.
				if (mPrompt.mTreeElement.hasJustification() && mPrompt.mTreeElement.getAnswerJustification() != 0) {
					view.setTag(bmImg);
				}
				view.setCompoundDrawables(null, d, null, null);
				view.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.shading_half_padding));
				
				// Text and image are centred unless the justification code is 0 (left) or 2
				// (right).
				int gravity = Gravity.CENTER;
				if (mPrompt.mTreeElement.hasJustification()) {
					if (mPrompt.mTreeElement.getAnswerJustification() == 0) {
						gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;					
					} else if (mPrompt.mTreeElement.getAnswerJustification() == 2) {
						gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
					} 
				}
				view.setGravity(gravity);
				
			} else {
				if (mPrompt.mTreeElement.getAnswerJustification() == 1) {
					view.setCompoundDrawables(null, d, null, null);
				} else {
					view.setCompoundDrawables(null, null, d, null);
				}
			}
	
		} else if (needDownload){
			
			DownloadTask task = new DownloadTask(view, alterText, bShowAnswerText, hasIconColor, iconColor);
			task.execute(link);
		} else {				
			view.setText(alterText);
		}
	
	}

	/**
	 * Shrinks choice images to fit the given available width; switch and dropdown layouts are left
	 * untouched. Each button's limit is that width minus its left compound padding and twice the
	 * shading padding.
	 */
	public void setRadioBitmapWidth(int padding) {
		
		if (mPrompt.mTreeElement.isShowAsSwitch() || showAsDropdown) {
			
		} else {
			com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(padding, "setRadioBitmapWidth :", t);
			for (int i = 0; i < getRadioChildCount(); i++) {
				RadioButton view = (RadioButton) getRadioChild(i);
				int paddingTemp = (int)(getContext().getResources().getDimension(R.dimen.shading_padding)*2);
				int paddingWidth = padding - (view.getCompoundPaddingLeft() + paddingTemp);
				Drawable d[] = view.getCompoundDrawables();
				// A right-side image wider than the limit is scaled down keeping its ratio: a
				// limit of 600 and an 800x400 image give ratio 0.75 and bounds 600x300. Narrower
				// images keep their natural size. As above, h is the width and w the height.
				if (d[2 /* right */] != null) {
					Drawable dImg = d[2];
					
					int w = dImg.getIntrinsicHeight();
					int h = dImg.getIntrinsicWidth();
					
					//resize the bitmap if it is too wide for its parent view
					//where padding is the max width that can keep the image centered
					if (h > paddingWidth) {

						float prevH = paddingWidth;
						float prevW = h; 
						
						float ratio = prevH/prevW;				
						StringBuilder logBuilder = android.device.StringHelpers.newPairBuilder("setRadioBitmapWidth width2:", paddingWidth, h, ", w:", "->");
						
						int newW = (int)(prevW*ratio);
						android.device.StringHelpers.appendPair(newW, w, ", h:", "->", logBuilder);
						int newH = (int)(w*ratio);
						
						com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(newH, t, logBuilder);
						dImg.setBounds(0, 0, newW, newH); 	
					} else {
						dImg.setBounds(0, 0, h, w); 	
						
					}
					view.setCompoundDrawables(null, null, dImg, null); 					
					
				} else {
					// Top images of justified, captioned buttons with a tag are redrawn from the
					// tagged bitmap into a canvas exactly as wide as the limit, centred or
					// right-aligned. They are tinted again if the choice has an icon colour.
					if (d[1 /* middle */] != null && d[1] instanceof Drawable && view.getText() != null 
							&& mPrompt.mTreeElement.getAnswerJustification() != 0 && view.getTag() != null) {
						Drawable dImg = d[1];
						
						int w = dImg.getIntrinsicHeight();
						int h = dImg.getIntrinsicWidth();
						
						//resize the bitmap if it is too wide for its parent view
						//where padding is the max width that can keep the image centered
						if (h > paddingWidth) {
							Bitmap newBmImg = Bitmap.createBitmap(paddingWidth, w, Bitmap.Config.ARGB_8888);
							
							Canvas canvas = new Canvas(newBmImg);
							
							Paint transparentPaint = new Paint();
							Bitmap bmImg = (Bitmap) view.getTag();
							if (mPrompt.mTreeElement.getAnswerJustification() == 1) {
								canvas.drawBitmap(bmImg, paddingWidth/2-bmImg.getWidth()/2, 0, transparentPaint);
							} else if (mPrompt.mTreeElement.getAnswerJustification() == 2) {
								canvas.drawBitmap(bmImg, paddingWidth-bmImg.getWidth(), 0, transparentPaint);
							} 
							
							Drawable resizedDrawable = new BitmapDrawable(getResources(), newBmImg);
							if (mChoices.get(i).hasIconColor()) {
								Drawable dImg2 = new BitmapDrawable(getResources(), newBmImg);
				            	dImg2.clearColorFilter();
				            	dImg2.setColorFilter(mChoices.get(i).getIconColor(), PorterDuff.Mode.SRC_ATOP);

								//Create the Selector for the state of the view
				                //---selected/pressed state---
								StateListDrawable sld = new StateListDrawable();
								sld.addState(new int[] { android.R.attr.state_pressed }, dImg2);
								//---selected state---
								sld.addState(new int[] { }, dImg2);

								resizedDrawable = sld;
							}
							
							resizedDrawable.setBounds(0, 0, resizedDrawable.getIntrinsicWidth(), w); 									
							view.setCompoundDrawables(null, resizedDrawable, null, null); 
							
							
						} else {
							dImg.setBounds(0, 0, h, w); 	
							view.setCompoundDrawables(null, dImg, null, null); 
						}					
					}
					
				}
			}
		}
	}

	/**
	 * Reports a dropdown pick to the listener; the item click handler calls this through the
	 * loading executor.
	 */
	private void notifyItemSelected() {
		changeListener.onCheckedChanged(questionView);
		changeListener.onEditTextChanged(questionView);
	}

	/**
	 * Returns the measured caption width while it is positive, otherwise defaultMinWidth.
	 */
	@Override
	public int getMinimumWidth() {
		Log.d(t, String.format("getMinimumWidth - minWidth:%d defaultMin:%d", new Object[] {minWidth, defaultMinWidth}));
		if (minWidth > 0) {
			return minWidth;
		} else {
			return defaultMinWidth;
		}
	}
	
	/**
	 * Only the layout without a listener rescales images here, against the new display width minus
	 * the container side paddings.
	 */
	@Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        Log.i(t, "onConfigurationChanged");
        if (changeListener == null) {
			int padding = 0;
			padding += (int)getResources().getDimension(R.dimen.inside_widget_container_padding_left);
			padding += (int)getResources().getDimension(R.dimen.inside_widget_container_padding_right);
			int width1 = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth();;
			setRadioBitmapWidth(width1 - padding);
		}
    }
	
	/**
	 * Aligns captioned top images with their text and, for a CompoundGroup, picks a column count;
	 * switches go straight to the superclass. The width used is the new width minus this view's
	 * horizontal padding.
	 */
	@Override
	public final void onSizeChanged(int w1, int h, int oldw, int oldh) {
		if (mPrompt.mTreeElement.isShowAsSwitch()) {
			super.onSizeChanged(w1, h, oldw, oldh);
			return;
		}
		if (choiceGroup != null) {
			int paddingLeft = getPaddingLeft();
			w1 = w1 - (paddingLeft + getPaddingRight());
					
			Drawable buttonDrawable = null;
			int width = 0;
			TextView tempTv = new TextView(getContext());
			tempTv.setText("dp");
			tempTv.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
			tempTv.measure(0,0);
			// The button mark is sized from the height of a one-line sample in the style, as when
			// the buttons are built, and its width is subtracted from the space left for text.
			width = tempTv.getMeasuredHeight();
			for (int i = 0; i < getRadioChildCount(); i++) {
				RadioButton view = (RadioButton) getRadioChild(i);
				Drawable d[] = view.getCompoundDrawables();
				if (d[1 /* middle */] != null && d[1] instanceof BitmapDrawable) {
					if (buttonDrawable  == null) {
						buttonDrawable = new SelectButtonDrawable(getContext(), view, width);
					}
					
					Log.i(t, "onSizeChanged " + w1 + " resize to measure w:" + (w1-buttonDrawable.getIntrinsicWidth()));
					Object tag = view.getTag();
					// A BitmapDrawable kept in the tag is preferred over the current top drawable,
					// so repeated resizes start from the unwidened image.
					BitmapDrawable dImg = tag instanceof BitmapDrawable ? (BitmapDrawable) tag : (BitmapDrawable) d[1];
					float availableWidth = w1-buttonDrawable.getIntrinsicWidth();
					Paint textPaint = new Paint();
					textPaint.setTextSize(view.getTextSize());						
					float textWidth = Math.min(availableWidth, textPaint.measureText(view.getText().toString()));
 
					Log.i(t, "getCompounDrawable textWidth:" + textWidth + ", width:" + availableWidth + ", image.w:" + dImg.getIntrinsicWidth());
					// When the text width, capped at the available width, exceeds the image width
					// and a justification other than 1 is set, the image is padded with
					// transparency to the text width. Code 0 draws it at the left edge and code 2
					// draws it flush right.
					if (textWidth > dImg.getIntrinsicWidth()) {						
						if (mPrompt.mTreeElement.getAnswerJustification() != 1 
								&& mPrompt.mTreeElement.hasJustification() 
								) {
							Bitmap newBmImg = Bitmap.createBitmap((int)textWidth, dImg.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
							Paint transparentPaint = new Paint();
							Canvas canvas = new Canvas(newBmImg);
						
							if (mPrompt.mTreeElement.getAnswerJustification() == 0) {
								canvas.drawBitmap(dImg.getBitmap(), 0, 0, transparentPaint);
							} else if (mPrompt.mTreeElement.getAnswerJustification() == 2) {
								canvas.drawBitmap(dImg.getBitmap(), textWidth-dImg.getIntrinsicWidth(), 0, transparentPaint);
							}
							
							dImg = new BitmapDrawable(getContext().getResources(), newBmImg);
			                int h1 = dImg.getIntrinsicHeight();
							
							dImg.setBounds(0, 0, dImg.getIntrinsicWidth(), h1); 	
						}
					}
					view.setCompoundDrawables(null, dImg, null, null); 					
				}

			}
			
		}
	
		// The column count treats the average button height as a column width. A radioHeight of
		// 300 over 5 buttons gives 60, so a width of 400 allows 6 columns, capped at 5; a zero
		// count, height or quotient falls back to one column.
		if (choiceGroup != null && choiceGroup instanceof CompoundGroup) {
			CompoundGroup group = (CompoundGroup) choiceGroup;
			int totalCount = group.getWidgetCount(); 
			int radioRow = totalCount > 0 ? radioHeight/totalCount : 0;
			int xAllColumns = radioRow > 0 ? w1/radioRow : 0;
			
			if (xAllColumns > 0) {
				
				if (xAllColumns > totalCount) {
					xAllColumns = totalCount;
				}
				
			} else {
				xAllColumns = 1;
			}
			group.setColumns(xAllColumns);
			
			group.setMaximumWidth(w1);
			// The CompoundGroup path returns here without calling the superclass.
			return;
		}
		
		super.onSizeChanged(w1, h, oldw, oldh);
	}

}
