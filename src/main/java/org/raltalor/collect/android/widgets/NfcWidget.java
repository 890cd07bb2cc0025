/*
 * Presents an NFC question as a text field with a capture button or, in action-button mode, as an
 * action button or hint image. The full constructor inflates a layout, marks the widget built and
 * ends with setAnswer. The one-argument constructor leaves the views null, so setPrompt must run
 * first and builds them in code. Scan clicks go through NfcScanClickListener, which starts
 * NFCActivity, while onValueChanged sets the field from outside and reports it. When a question
 * forbids editing and already has a non-empty answer, its controls are locked or hidden; getAnswer
 * returns the trimmed text as StringData.
 */
package org.raltalor.collect.android.widgets;

import com.renvorio.doforms.android.activities.NFCActivity;
import android.widget.Toast;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.text.InputFilter;
import android.text.method.TextKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.HintImageView;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;

/**
 * A widget for entering text.
 */
@SuppressWarnings("ViewConstructor")
public class NfcWidget extends LinearLayout implements FormWidget, ValueListener, AnswerWidget, MinimumWidthProvider, HintSettable, ShadedWidget {
	/**
	 * Passed to every listener callback. setAnswer also hides its question_container when a locked
	 * action-mode question is not compact.
	 */
	public QuestionView questionView;
    /**
     * True once the inflating constructor has run. setPrompt, clearAnswer and onValueChanged
     * branch on it to tell an inflated layout from one built in code.
     */
    public boolean built = false;

    /**
     * Set by the full constructor and cleared by cleanUp. The click and focus listeners skip it
     * when it is null.
     */
    public OnQuestionViewChangeListener viewChangeListener;

    /**
     * When true, a locked action control is disabled but stays visible, and the action button
     * keeps its layout width.
     */
    public boolean compact = false;
    public ImageView actionImage = null;

    /**
     * The single NfcScanClickListener shared by the action button and the action image.
     */
    public View.OnClickListener clickListener;
    public Button captureButton;
	public EditText editText;
	public Button actionButton;

    /**
     * Leaves every view null. setPrompt must be called before any method that touches the field or
     * button, and because built stays false, it builds them in code.
     */
    public NfcWidget(Context context) {
        super(context);
    }

	public NfcWidget(Context context, FormEntryPrompt prompt, QuestionView questionView, OnQuestionViewChangeListener listener, int actionLayout, boolean compact) {
        super(context, null);
        clickListener = new NfcScanClickListener(this);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Action-button questions always use nfc_widget_use_action, and others use the caller's
        // layout. The lookups below expect these ids in the chosen layout and leave a field null
        // where one is missing.
        if (prompt.mTreeElement.isUseActionButton()) {
            inflater.inflate(R.layout.nfc_widget_use_action, this, true);
        } else {
            inflater.inflate(actionLayout, this, true);
        }

        captureButton = (Button) findViewById(R.id.mNFCButton);
        editText = (EditText) findViewById(R.id.mNFCValue);
        actionButton = (Button) findViewById(R.id.action_button);
        actionImage = (ImageView) findViewById(R.id.action_image);

        // Set before setPrompt runs further down, so setPrompt takes the inflated branch.
        built = true;
        this.compact = compact;
        this.questionView = questionView;
        viewChangeListener = listener;
        questionView.setFormEntryPrompt(prompt);

        TreeElement treeElement = prompt.mTreeElement;
        // check if widget uses action button
        if (treeElement.isUseActionButton()) {
            // One set of params, later given either to the button container or to the action
            // image.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL;

            if (!prompt.isUseImage()) {
                //set text for button
                actionButton.setText(prompt.getActionBtnText());

                //show/hide
                findViewById(R.id.action_button_cnt).setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.VISIBLE);
                actionImage.setVisibility(View.GONE);

                //style if have
                if (prompt.isShadedButton(getContext())) {
                    actionButton.setBackgroundDrawable(prompt.getShadedButtonDrawable(getContext()));
                    actionButton.setTextColor(prompt.getShadedButtonTextColor(getContext()));
                }

                DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                if( !compact) {
                    // A third of the screen height, e.g. 640 px on a 1920 px tall screen; the
                    // button fills it through weight 1.
                    lp.width = (dm.heightPixels / 3);
                    ((LinearLayout.LayoutParams)actionButton.getLayoutParams()).weight = 1;
                    findViewById(R.id.action_button_cnt).setLayoutParams(lp);
                }
            } else {
                //change layout as image
                findViewById(R.id.action_button_cnt).setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
                actionImage.setVisibility(View.VISIBLE);
                // The image takes the centred params, which the caption below copies.
                actionImage.setLayoutParams(lp);

                //set image text if have
                String imageText = prompt.getActionImgText();
                TextView imageTextView = (TextView) findViewById(R.id.image_text);
                if (imageText != null && !imageText.trim().equals("") && imageTextView != null) {
					// Gap placed above the caption.
					int halfPadding = (int)getContext().getResources().getDimension(R.dimen.shading_half_padding);

					imageTextView.setVisibility(View.VISIBLE);
					imageTextView.setText(AppUtils.toDisplayText(imageText));

					LayoutParams imageTextLp = (LayoutParams) imageTextView.getLayoutParams();
					imageTextLp.topMargin = halfPadding;
					// Copies the image's gravity, which is CENTER_HORIZONTAL from the params set
					// above.
					imageTextLp.gravity = ((LinearLayout.LayoutParams) actionImage.getLayoutParams()).gravity;

                    if (prompt.isShadedButton(getContext())) {
                        imageTextView.setTextColor(prompt.getShadedButtonTextColor(getContext()));
                    }
                }

                //set image as action button
                final String hintName = HintImageView.md5Hex(treeElement.hintLink);
                Bitmap bmp = null;
                if (treeElement.isFitToContainer()) {
                    bmp = HintImageView.getHintImage(getContext(), hintName);
                } else {
                    bmp = HintImageView.getOriginalHintImage(getContext(), hintName);
                }

                if (bmp != null) {
                    if (treeElement.isFitToContainer()) {
                        int dimensionPadding = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left);
                        dimensionPadding += (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);

                        int widgetWidth = dimensionPadding;
                        // Usable width is the display width less both container paddings. For
                        // example, a 1080 px display with 16 px on each side gives 1048, so a 1200
                        // px wide bitmap is resized with 1048 for both limits, and a 900 px one is
                        // shown as is.
                        widgetWidth = ((Activity)getContext()).getWindowManager().getDefaultDisplay().getWidth() - widgetWidth;

                        Log.i("NFCWidget", "buildView widgetWidth: " + widgetWidth + " bmp.getWidth():" + bmp.getWidth());
                        if (bmp.getWidth() > widgetWidth) {
                            Bitmap newBitmap = AppUtils.resizeBitmap(bmp, widgetWidth, widgetWidth);
                            actionImage.setImageBitmap(newBitmap);

                            // The source is recycled only when resizeBitmap returned a different
                            // bitmap. Recycling the one on screen would leave the view drawing a
                            // recycled bitmap.
                            if (bmp != newBitmap) {
                                bmp.recycle();
                            }
                        } else {
                            actionImage.setImageBitmap(bmp);
                        }
                    } else {
                        Log.i("NFCWidget", "buildView image-size bmp.getWidth():" + bmp.getWidth());
                        actionImage.setImageBitmap(bmp);
                    }

                    Log.i("NFCWidget", "buildView get image file: " + hintName + ".jpg");
                } else {
                    //download
                    HintImageUpdater handler = new HintImageUpdater(this, prompt, hintName);
                    HintImageView.loadHintImage(getContext(), prompt, handler);
                }
            }
            //set listener
            actionImage.setClickable(true);

            //NFC enabled
            try {
                // getDefaultAdapter returns null on a device without NFC. That case, and any Error
                // or Exception from the lookup, leaves both controls disabled instead of failing
                // the build.
                NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getContext());
                if (nfcAdapter != null) {
                    // With NFC present, the controls follow the question's read-only flag.
                    actionButton.setEnabled(!prompt.isReadOnly());
                    actionImage.setEnabled(!prompt.isReadOnly());
                } else {
                    actionButton.setEnabled(false);
                    actionImage.setEnabled(false);
                }
            } catch (Error e) {
                actionButton.setEnabled(false);
                actionImage.setEnabled(false);
                e.printStackTrace();
                Log.i("NFCWidget", e.toString());
            } catch (Exception e) {
                actionButton.setEnabled(false);
                actionImage.setEnabled(false);
                e.printStackTrace();
                Log.i("NFCWidget", e.toString());
            }
            actionButton.setOnClickListener(clickListener);
            actionImage.setOnClickListener(clickListener);

            //readonly
            boolean readOnly = false;
            // Lock rule: when editing is not allowed and an answer already exists, e.g. "04A1",
            // the question acts as read-only. An empty or null answer keeps the controls.
            if (!treeElement.isAllowEditOption()) {
                IAnswerData answer = prompt.getAnswerValue();
                if ((answer != null) && (answer.getValue() != null) && !answer.getValue().toString().equals("")) {
                    readOnly = true;
                }
            }
            // For a read-only or locked question, the controls and their caption are disabled and
            // removed from the layout.
            if (prompt.isReadOnly() || readOnly) {
                actionButton.setEnabled(false);
                actionImage.setEnabled(false);
                actionButton.setVisibility(View.GONE);
                actionImage.setVisibility(View.GONE);

                //image text
                if (findViewById(R.id.image_text) != null) {
                    findViewById(R.id.image_text).setVisibility(View.GONE);
                }
            }
        } else {
            // finish complex constructor
            this.setPrompt(prompt);
		
            // focus handling
            editText.setOnFocusChangeListener(new EditFocusListener(this));
            editText.setOnClickListener(new EditClickListener(this));

            // Lets the question view listener handle the keyboard's editor actions on this field.
            listener.setOnEditorActionListener(questionView, editText);
        }
        // Runs in both modes to load the saved answer and apply the lock again. In action mode it
        // can also hide the question containers.
        this.setAnswer(prompt);
    }
	
    /**
     * Sets the text and, once the widget is built, notifies the change listener.
     */
    @Override
    public final void onValueChanged(Object newAnswer, String originalAnswer) {
    	// newAnswer must be a String or null; any other type throws ClassCastException.
    	editText.setText((String) newAnswer);
    	// A built widget reports the change to its listener, while one built in code only drops
    	// focus from the field.
    	if (built) {
    		viewChangeListener.onEditTextChanged(questionView);
    	} else {
		    editText.clearFocus();
    	}
    }
    
    /**
     * Allow widget to clear it's own answer fields.
     */
    @Override
    public final void clearAnswer() {
        // Empties the field. The button label returns to scan_data for a non-compact inflated
        // widget and to get_nfc for one built in code, and is left as is when compact.
        editText.setText(null);
        if (built) {
            if (!compact)
                captureButton.setText(getContext().getString(R.string.scan_data));
        } else {
            captureButton.setText(getContext().getString(R.string.get_nfc));
        }
	}

    /**
     * Clicks the capture button again if it is enabled and shown.
     */
    @Override
    public final void refresh() {
        // The click runs the scan listener again, so refresh reopens the NFC scan. A hidden or
        // disabled button, as for a locked answer, does nothing.
        if (captureButton.isEnabled() && captureButton.isShown()) {
            captureButton.performClick();
        }
    }
	
    @Override
    public final void cleanUp() {
        // Call only when the widget is finished. A built widget dereferences this listener in
        // onValueChanged.
        viewChangeListener = null;    	
	}
    
	@Override
	public final View findFocus() {
		Log.i("NFCWidget", "findFocus return this");
		// Always returns the text field, whichever child holds focus.
		return editText;
	}

	@Override
	public final void setHint(String hint) {
		// The hint text is ignored. The call only hides whichever scan controls exist and leaves
		// the field.
		if (captureButton != null) {
			captureButton.setVisibility(View.GONE);
		}
		if (actionButton != null) {
			actionButton.setVisibility(View.GONE);
		}
		if (actionImage != null) {
			actionImage.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void setFocus(Context context) {
		// hide the soft keyboard
		InputMethodManager inputManager = (InputMethodManager) context
		.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Only hides the keyboard; focus is not moved to the field.
		inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
	}

	@Override
	public final void setPrompt(FormEntryPrompt prompt) {
        // Reached only for a widget made with the one-argument constructor. It creates the button
        // and field, which are added to the layout further down.
        if (!built) {
            // The button sits above the text field.
            this.setOrientation(LinearLayout.VERTICAL);

            captureButton = new Button(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(10, 35, 10, 0);
            captureButton.setLayoutParams(lp);
            captureButton.setPadding(20, 20, 20, 20);

            captureButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.new_style_blue_button));
            captureButton.setTypeface(null, Typeface.BOLD);
            captureButton.setTextColor(getResources().getColorStateList(R.drawable.button_text_color));
            captureButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);

            editText = new EditText(getContext());
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(10, 25, 10, 0);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            editText.setLayoutParams(lp);
	
            captureButton.setText(getContext().getString(R.string.get_nfc));
        } else {
            // An inflated widget gets the scan_data label, which image mode clears again below.
            captureButton.setText(getContext().getString(R.string.scan_data));
        }

        // Capitalizes the first letter of each sentence; false turns off auto-text correction.
        editText.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, false));
		// Sets the field's only input filter, replacing any filter set earlier.
		editText.setFilters(new InputFilter[] { StringUtils.getInputFilterForKXmlSerializer(getContext()) });

		// A new listener on each call, separate from the clickListener used by the action
		// controls.
		captureButton.setOnClickListener(new NfcScanClickListener(this));
		
        //NFC enabled
        try {
            // Same NFC check as the constructor, applied to the capture button: no adapter, or any
            // Error or Exception, disables it.
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getContext());
            if (nfcAdapter != null) {
                captureButton.setEnabled(!prompt.isReadOnly());
            } else {
                captureButton.setEnabled(false);
            }
        } catch (Error e) {
            captureButton.setEnabled(false);
            e.printStackTrace();
            Log.i("NFCWidget", e.toString());
        } catch (Exception e) {
            captureButton.setEnabled(false);
            e.printStackTrace();
            Log.i("NFCWidget", e.toString());
        }

        editText.setHorizontallyScrolling(false);
        editText.setSingleLine(false);
        if (!built) {
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
        } else {
            // setTextAppearance resets the text color, so the answer color is applied after it.
            editText.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
            editText.setTextColor(prompt.getAnswerTextColor(getContext(), editText.getTextColors()));
        }

        if (built) { // widget was inflated from a layout
            editText.setBackgroundDrawable(null);

            // StringWidget helpers apply shading padding and a minimum height to the field and
            // match its padding with the button.
            StringWidget.setShadingPadding(getContext(), editText);
            ViewGroup.LayoutParams lp = captureButton.getLayoutParams();
            // Changing the width in the button's existing params makes it only as wide as its
            // label.
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            StringWidget.setMinHeightAdjusted(getContext(), editText);
            StringWidget.matchHeightPadding(editText, captureButton);

            if (prompt.isShadedButton(getContext())) {
                captureButton.setBackgroundDrawable(prompt.getShadedButtonDrawable(getContext()));
                captureButton.setTextColor(prompt.getShadedButtonTextColor(getContext()));
            }

            //check if form designer requires to show image
            if (prompt.mTreeElement.isUseImage()) {
                // Image questions show the nfc drawable on the button instead of a label.
                captureButton.setText("");
                StringUtils.setButtonImage(getContext(), captureButton, R.drawable.nfc);
            }
        } else {
            // A field built in code gets a border background and minimum height instead.
            StringWidget.setBorderBackground(getContext(), editText);
            StringWidget.setMinHeight(getContext(), editText);
        }

        // finish complex layout

        //check if allow manual entry exists
		if (!prompt.mTreeElement.isAllowManualEntry()) {
            editText.setBackgroundDrawable(null);
			editText.setFocusable(false);
			editText.setClickable(false);
            // use readonly text color
            editText.setTextColor(getContext().getResources().getColor(R.color.readonly_text_color));
		}

		//check readonly element
        boolean readOnly = false;
		// Same lock rule as the constructor: an existing non-empty answer with editing disallowed
		// makes the question read-only.
		if (!prompt.mTreeElement.isAllowEditOption()) {
			IAnswerData answer = prompt.getAnswerValue();
            boolean isEmpty = (answer == null) || (answer.getValue() == null) || answer.getValue().toString().equals("");

            if (!isEmpty) {
                readOnly = true;
            }
        }

        //readonly
        if (prompt.isReadOnly() || readOnly) {
            editText.setBackgroundDrawable(null);
            editText.setFocusable(false);
            editText.setClickable(false);
            // use readonly text color
            editText.setTextColor(getContext().getResources().getColor(R.color.readonly_text_color));

            //disabled
            captureButton.setEnabled(false);
            captureButton.setVisibility(View.GONE);
        }

		//set text
        String displayText = prompt.getAnswerText();
        // A null answer text leaves whatever the field already holds.
        if (displayText != null) {
            editText.setText(displayText);
        }
		
		//view update
		editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        //build layout
        if (!built) {
            // Button first, then field, stacked by the vertical orientation set earlier.
            this.addView(captureButton);
            this.addView(editText);
        }

		
        //align text
		TreeElement element = prompt.mTreeElement;
        // Justification codes are 0 left, 1 centre and 2 right; any other code leaves the gravity
        // as it was.
        if (element.hasJustification()) {
            if (element.getAnswerJustification() == 0) {
                //left
                editText.setGravity(Gravity.LEFT);
            } else if (element.getAnswerJustification() == 1) {
                //center
                editText.setGravity(Gravity.CENTER_HORIZONTAL);
            } else if (element.getAnswerJustification() == 2) {
                //right
                editText.setGravity(Gravity.RIGHT);
            }
        }

        //check max len
        if (element.getMaxLen() > 0 && element.cannotExceedMaximum()) {
            final int max = element.getMaxLen();
            editText.addTextChangedListener(new MaxLengthWatcher(this, max));
        }
	}
	
	//return answer data
	@Override
	public IAnswerData getAnswer() {
		// Whitespace-only text counts as no answer and returns null, and " 04A1 " is stored as
		// "04A1".
		String s = editText.getText().toString().trim();

		if (s == null || s.equals("")) {
			return null;
		}

		return new StringData(s);
	}
	
	public EditText getEditText() {
		return editText;
	}
	public Button getCaptureButton() {
		return captureButton;
	}

	@Override
	public void setAnswer(FormEntryPrompt prompt) {
        // Unlike setPrompt, a null answer text clears the field.
        String displayText = prompt.getAnswerText();
        if (displayText != null) {
            editText.setText(displayText);
        } else {
            editText.setText("");
        }

        //check editable
		TreeElement element = prompt.mTreeElement;
        boolean readOnly = false;
        // Lock rule again; an unlocked question leaves the method without touching the controls.
        if (!element.isAllowEditOption()) {
            IAnswerData answer = prompt.getAnswerValue();
            if ((answer != null) && (answer.getValue() != null) && !answer.getValue().toString().equals("")) {
                readOnly = true;
            }

            if (readOnly) {
                // Text mode: the field becomes display-only and the capture button is removed.
                if (!element.isUseActionButton()) {
                    editText.setBackgroundDrawable(null);
                    editText.setFocusable(false);
                    editText.setClickable(false);
                    editText.setTextColor(getContext().getResources().getColor(R.color.readonly_text_color));

                    //disabled
                    captureButton.setEnabled(false);
                    captureButton.setVisibility(View.GONE);
                } else {
                    // Action mode: the controls are disabled, and when the widget is not compact
                    // they and the QuestionView's question_container are also hidden. This
                    // widget's own question containers are hidden in both cases.
                    if (!compact) {
                        //hide question container
                        if (questionView.findViewById(R.id.question_container) != null) {
                            questionView.findViewById(R.id.question_container).setVisibility(View.GONE);
                        }
                    }


                    //hide action button
                    actionButton.setEnabled(false);
                    actionImage.setEnabled(false);
                    if (findViewById(R.id.image_text) != null) {
                        findViewById(R.id.image_text).setEnabled(false);
                    }
                    if (!compact) {
                        actionButton.setVisibility(View.GONE);
                        actionImage.setVisibility(View.GONE);
                        if (findViewById(R.id.image_text) != null) {
                            findViewById(R.id.image_text).setVisibility(View.GONE);
                        }
                    }

                    if (findViewById(R.id.question_container) != null) {
                        findViewById(R.id.question_container).setVisibility(View.GONE);
                    }
                    if (findViewById(R.id.question_container2) != null) {
                        findViewById(R.id.question_container2).setVisibility(View.GONE);
                    }
                }


                return;
            }
        }
	}
	
	@Override
	public int getMinimumWidth() {
		return (int) getResources().getDimension(R.dimen.nfc_widget_min_width);
	}

	@Override
	public void setShadedTextColor(ColorStateList textColor) {
		if (editText != null) {
			editText.setTextColor(textColor);
		}
	}

    @Override
    public QuestionView getQuesionView() {
        return questionView;
    }

    @Override
    public void setReadOnly(boolean readonly) {

    }

    /**
     * Capture button, action button and action image: if the question view listener lets the
     * question take the click, NFCActivity is started for the tag (request code 9, as
     * PODWidget.startNfc does); the form screen puts the tag's text into the current question.
     */
    public static final class NfcScanClickListener implements View.OnClickListener {
        final NfcWidget widget;

        public NfcScanClickListener(NfcWidget widget) {
            this.widget = widget;
        }

        @Override
        public void onClick(View v) {
            // A listener that returns false from onButtonClicked cancels the scan. With no
            // listener, as after cleanUp, the scan starts anyway.
            if (widget.viewChangeListener != null && !widget.viewChangeListener.onButtonClicked(widget.questionView)) {
                return;
            }
            // The widget's context must be an Activity, since the result comes back to its
            // onActivityResult under NFC_CAPTURE.
            Intent i = new Intent(widget.getContext(), NFCActivity.class);
            try {
                ((Activity) widget.getContext()).startActivityForResult(i, FormEntryActivity.NFC_CAPTURE);
            } catch (ActivityNotFoundException e) {
                // When no activity can handle the intent, the user sees an error toast and nothing
                // starts.
                Toast.makeText(widget.getContext(), R.string.error_nfc_scan, Toast.LENGTH_LONG).show();
            }
        }
    }

    /** Losing focus reports the edited text; gaining it reports the focus. */
    public static final class EditFocusListener implements View.OnFocusChangeListener {
        final NfcWidget widget;

        public EditFocusListener(NfcWidget widget) {
            this.widget = widget;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Ignores focus changes once cleanUp has cleared the listener.
            if (widget.viewChangeListener == null) {
                return;
            }
            if (hasFocus) {
                widget.viewChangeListener.onFocusChanged(widget.questionView, true);
            } else {
                widget.viewChangeListener.onEditTextChanged(widget.questionView);
            }
        }
    }

    /** A tap on an editable field opens the keyboard for it. */
    public static final class EditClickListener implements View.OnClickListener {
        final NfcWidget widget;

        public EditClickListener(NfcWidget widget) {
            this.widget = widget;
        }

        @Override
        public void onClick(View v) {
            // Fields that are locked or lack manual entry are not focusable, so tapping them opens
            // no keyboard.
            if (widget.editText.isFocusable()) {
                widget.editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) widget.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(widget.editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /** Cuts the text back to max characters when the question cannot exceed its maximum. */
    public static final class MaxLengthWatcher implements android.text.TextWatcher {
        final NfcWidget widget;
        final int max;

        public MaxLengthWatcher(NfcWidget widget, int max) {
            this.widget = widget;
            this.max = max;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(android.text.Editable s) {
            // Deleting inside afterTextChanged fires it again with the length now equal to max, so
            // the trimming stops there.
            if (s.length() > max) {
                s.delete(max, s.length());
            }
        }
    }

    /** Shows the downloaded hint image on the action image. */
    public static final class HintImageUpdater implements HintImageView.ViewUpdater {
        final NfcWidget widget;
        final FormEntryPrompt prompt;
        final String hintName;

        public HintImageUpdater(NfcWidget widget, FormEntryPrompt prompt, String hintName) {
            this.widget = widget;
            this.prompt = prompt;
            this.hintName = hintName;
        }

        @Override
        public void onViewUpdateSuccess(Bitmap bitmap) {
            Log.i("NFCWidget", "hint image downloaded: " + hintName);
            // Skipped when the image view is absent or the download gave no bitmap.
            if (widget.actionImage != null && bitmap != null) {
                widget.actionImage.setImageBitmap(bitmap);
            }
        }

        @Override
        public void onViewUpdateFail() {
            // A failed download only logs, and the action image stays as it was.
            Log.i("NFCWidget", "hint image not downloaded: " + hintName);
        }
    }
}
