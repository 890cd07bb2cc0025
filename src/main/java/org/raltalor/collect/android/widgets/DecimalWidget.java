/*
 * Edits a form question's decimal answer in a text field that accepts only signed decimal digits.
 * The full constructor stores the listener and runs setPrompt, which styles the field and sets
 * currencySymbol and the encrypted flag. It then wires focus and click handlers and runs
 * setAnswer, which reads both of those values. When unfocused, the text is formatted for display
 * with a currency prefix, thousands separators, or a percent value times 100 with a % sign. On
 * focus, stripFormatting reduces it to plain digits, and getAnswer parses that text back into a
 * BigDecimal, dividing percent answers by 100 so the stored value stays a fraction.
 */
package org.raltalor.collect.android.widgets;

import android.util.AttributeSet;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.R;

import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.FormEncryption;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;

/**
 * Displays a EditText widget that only accepts decimal numbers. Input is
 * verified as it is typed.
 * 
 */
public class DecimalWidget extends StringWidget {

    /**
     * Requires a non-null questionViewListener, because it is dereferenced when the editor action
     * is registered. The listener field is assigned before setPrompt, which chooses the text style
     * and the encrypted placeholder by whether it is null.
     */
    public DecimalWidget(Context context, String instancePath, FormEntryPrompt spf, OnQuestionViewChangeListener questionViewListener, QuestionView questionView) {
        super(context);
        mQuestionViewChangeListener = questionViewListener;
        this.instancePath = instancePath;
        setPrompt(spf);
        this.qView = questionView;
        this.qView.setFormEntryPrompt(spf);
        
        TreeElement treeData = spf.mTreeElement;
        if (treeData.isHideKeyboard()) {
        	setShowSoftInputOnFocus(false);
        }

        // On gaining focus, the formatted text is replaced by stripFormatting's result, so the
        // user edits the same plain form that getAnswer parses. On both gain and loss, the
        // negative-number styling is reapplied before the event is passed on.
        setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					setText(stripFormatting(getText().toString()));
				}
				applyNegativeNumberFormat(spf);
				// as a text question: the question gone into becomes current, the one left is saved
				focusChangeListener.onFocusChange(view, hasFocus);
			}
        	
        });
        
        
        mQuestionViewChangeListener.setOnEditorActionListener(this.qView, this);
        // Runs after setPrompt, because setAnswer relies on currencySymbol and encrypted, which
        // setPrompt sets.
        setAnswer(spf);

		// A tap is reported to the listener as a long click on this widget; without a listener
		// nothing happens.
		setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (questionViewListener != null) {
					questionViewListener.onLongClick(DecimalWidget.this);
				}				
			}
			
		});
    }
    
    @Override
    public void clearAnswer() {
        setText(null);
        // Also removes all compound drawables, including the encryption icon setPrompt may add.
        setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    @Override
    public IAnswerData getAnswer() {
        String s = getText().toString();
        if (s == null || s.equals("")) {
            return null;
        } else {
            try {
            	// Formatting is stripped, then the number is normalised through formatDecimal and
            	// parsed again, so the result carries whatever rounding formatDecimal applies.
            	s = stripFormatting(s);
                BigDecimal bd = new BigDecimal(s);
                s = AppUtils.instance.formatDecimal(bd);
            	bd = new BigDecimal(s);
            	if (AppConstants.isOffline) {
                	Log.i("DecimalWidget", "***** Input Data = " + AppUtils.instance.formatDecimal(bd));
                }
                // Percent fields hold the displayed percentage, so the value is divided by 100: a
                // normalised 50 is returned as 0.5. Without a prompt the value is returned
                // unchanged.
                return new BigDecimalData((formEntryPrompt==null || !formEntryPrompt.mTreeElement.isPercent()) ? bd : bd.divide(new BigDecimal(100)));
            } catch (Exception NumberFormatException) {
            }
        }
        // Reached only when parsing or formatting threw, so unparseable text counts as no answer
        // rather than an error.
        return null;
    }

    @Override
    public void cleanUp() {
        // After this, setPrompt takes its no-listener branch and uses the plain 23sp text size.
        mQuestionViewChangeListener = null;
    }

    @Override
    public void setPrompt(FormEntryPrompt spf) {
    	// getAnswer reads this prompt to decide whether to divide by 100.
    	this.formEntryPrompt = spf;
        if (mQuestionViewChangeListener == null) {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 23.0f);
        } else {
            setTextAppearance(getContext(), R.style.TabletStringWidgetText);
            setTextColor(spf.getAnswerTextColor(getContext(), getTextColors()));
        }
        StringWidget.setShadingBackground(getContext(), spf, this);
        StringWidget.setShadingPadding(getContext(), this);
        StringWidget.setMinHeight(getContext(), this);
        
        setHorizontallyScrolling(false);
        setSingleLine(false);
        // allows signed decimal numbers only
        setKeyListener(new DigitsKeyListener(true, true));
        // Caps input at 300 characters and replaces any filters set before.
        setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(300)
        });

        
        // Based on the returned answer type, create a big decimal from the
        // prompt's answer.
        BigDecimal d = null;
        // Only BigDecimal answers are displayed.
        if (spf.getAnswerValue() != null && spf.getAnswerValue().getValue() instanceof BigDecimal) {
            d = (BigDecimal) spf.getAnswerValue().getValue();
        }

        // build the NumberFormat to be used to show the number
        NumberFormat nf = NumberFormat.getNumberInstance();
        TreeElement treeData = spf.mTreeElement;
        if (!treeData.isDecPlaceNull()) {
            nf.setMaximumFractionDigits(treeData.decPlace);
            nf.setMinimumFractionDigits(treeData.isDecPlaceNull() ? 0 : treeData.decPlace);
        } else {
            nf.setMaximumFractionDigits(6);
        }
        nf.setGroupingUsed(false);

        // currencySymbol keeps its previous value when the flag is off, but it is read only when
        // the flag is on.
        if (treeData.bUseCurrentcySymbol) {
        	currencySymbol = treeData.currentcySymbol;
        }
        
        // if we have a question answer, then show it...
        if (d != null) {
        	if (!hasFocus()) {
        		// The unfocused pattern groups by three and shows two to six fraction digits, so
        		// 1234.5 shows as 1,234.50 in a locale using comma and dot.
        		DecimalFormat df = new DecimalFormat("#,###,##0.00####");
        		String output = df.format(d);
        		if (treeData.isShowComma()) {
                	output = AppUtils.instance.formatWithThousandsSeparators(output);
                }
        		// The currency branch wins over percent when both flags are set.
        		if (treeData.bUseCurrentcySymbol) {
        			setText(currencySymbol + output);
        		} else if (treeData.isPercent()) {
        			  // Stored fractions are shown as percentages: 0.125 becomes 12.500, goes
        			  // through formatDecimal, then gets a % suffix.
        			  BigDecimal d1 = d.multiply(new BigDecimal(100));
        			  String percent = AppUtils.instance.formatDecimal(d1);
        			  if (treeData.isShowComma()) {
                      		percent = AppUtils.instance.formatWithThousandsSeparators(percent);
                      	  }
        			  setText(percent + "%");
        		  } else {
        			setText(output);
        		  }
        	} else {
        		// While focused, the text is plain formatDecimal output, with percent values times
        		// 100 but no % sign, matching what getAnswer parses back.
        		if (treeData.isPercent()) {
          			  d = d.multiply(new BigDecimal(100));
          			setText(AppUtils.instance.formatDecimal(d));
          		} else {
          			setText(AppUtils.instance.formatDecimal(d));
          		}
        	}
        	applyNegativeNumberFormat(spf);
        }
        // disable the widget if this is a read-only field
        if (spf.isReadOnly()) {
        	setBackgroundDrawable(null);
        	setFocusable(false);
        	setClickable(false);
        	setLongClickable(false);
            setTextColor(getContext().getResources().getColor(R.color.readonly_text_color));
        }
        
        
        // finish complex layout
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        
        // Justification codes 0, 1 and 2 map to left, center and right; any other value leaves
        // gravity unchanged.
        if (treeData.hasJustification()) {
			if (treeData.getAnswerJustification() == 0) {
				setGravity(Gravity.LEFT);
			} else if (treeData.getAnswerJustification() == 1) {
				setGravity(Gravity.CENTER);
			} else if (treeData.getAnswerJustification() == 2) {
				setGravity(Gravity.RIGHT);
			}
		}
        
        if (treeData.isGrayCaption()) {
			setHint(spf.getLongText());
			setHintTextColor(Color.GRAY);
		}
        
        if (treeData.isEncrypt()) {
			FormEncryption encryption = FormEncryption.instance;
			if (encryption.isFieldEncryption(getContext(), AppUtils.getMdtAccount(getContext()))) {
				// The icon is a square as tall as a table row minus the vertical padding: a 48 px
				// row with 8 px top and bottom padding gives a 32 px icon.
				int tableRowMinHeight = (int)getResources().getDimension(R.dimen.table_row_min_height);
				int iconSize = tableRowMinHeight - (getPaddingTop() + getPaddingBottom());
				Drawable d1 = getResources().getDrawable(R.drawable.encrypt_icon);
				d1.setBounds(0, 0, iconSize, iconSize);
				setCompoundDrawables(null, null, d1, null);
			}
		}
        
		if (treeData.isEncrypt()) {
			if (spf.getAnswerValue() != null) {
				FormEncryption.instance.encrypt(spf.getAnswerValue().getDisplayText());
			}

		}
        
        // setAnswer also reads this flag. An existing answer is masked with asterisks when a
        // listener exists, or shown as empty text otherwise, overriding the text set above.
        encrypted = isEncrypted(spf);
        if (encrypted) {
        	if (spf.getAnswerValue() != null) {
        		if (mQuestionViewChangeListener != null) {
        			Log.i("DecimalWidget", "buildView set encryption text:******");
        			setText("******");
        		} else {
        			Log.i("DecimalWidget", "buildView set empty text due to QV");
        			setText("");        			
        		}
        	}
        }
    }

    @Override
    public QuestionView getQuesionView() {
    	return qView;
    	
    }

	@Override
	public void setAnswer(FormEntryPrompt spf) {
		// Based on the returned answer type, create a big decimal from the
        // prompt's answer.
        BigDecimal d = null;
        // Non-BigDecimal answers are only logged, which leaves d null so the field is emptied
        // below.
        if (spf.getAnswerValue() != null) {
        	if (spf.getAnswerValue().getValue() instanceof BigDecimal) {
        		d = (BigDecimal) spf.getAnswerValue().getValue();
        	} else {
        		Log.i("DecimalWidget", "setAnswer NOT BigDecimal " + spf.getAnswerValue().getValue());
        	}
        }
        
		// build the NumberFormat to be used to show the number
		NumberFormat nf = NumberFormat.getNumberInstance();
		TreeElement treeData = spf.mTreeElement;
		// A set decimal-place count fixes both the minimum and maximum fraction digits, so 2
		// always shows two digits. When unset, up to six are allowed with no minimum.
		if (!treeData.isDecPlaceNull()) {
			nf.setMaximumFractionDigits(treeData.decPlace);
			nf.setMinimumFractionDigits(treeData.isDecPlaceNull() ? 0
					: treeData.decPlace);
		} else {
            nf.setMaximumFractionDigits(6);
        }
		nf.setGroupingUsed(false);

		// if we have a question answer, then show it...
		if (d != null) {
			if (treeData.isEncrypt()) {
				if (spf.getAnswerValue() != null) {
					FormEncryption.instance.encrypt(spf.getAnswerValue()
							.getDisplayText());
				}
			}
			// Unlike setPrompt, this masks encrypted answers whether or not a listener exists.
			if (encrypted) {
				setText("******");
			} else {
				if (AppConstants.isOffline) {
					Log.i("DecimalWidget", "setAnswer Number Format = " + AppUtils.instance.formatDecimal(d));
				}
				// Unfocused text uses formatNumber with the digit limits above, prefixed by the
				// currency symbol or scaled by 100 with a % suffix, and optionally given
				// separators.
				if (!hasFocus()) {
					if (treeData.bUseCurrentcySymbol) {
						String value = AppUtils.instance.formatNumber(
						nf.getMinimumFractionDigits(),
						nf.getMaximumFractionDigits(), d);

						if (treeData.isShowComma()) {
		            		value = AppUtils.instance.formatWithThousandsSeparators(value);
						}
						setText(currencySymbol + value);
					} else if (treeData.isPercent()) {
						BigDecimal d1 = d.multiply(new BigDecimal(100));
						
						String value = AppUtils.instance.formatNumber(
						nf.getMinimumFractionDigits(),
						nf.getMaximumFractionDigits(), d1);
						if (treeData.isShowComma()) {
		            		value = AppUtils.instance.formatWithThousandsSeparators(value);
						}
						setText(value + "%");
					} else {
						String value = AppUtils.instance.formatNumber(
						nf.getMinimumFractionDigits(),
						nf.getMaximumFractionDigits(), d);

						if (treeData.isShowComma()) {
		            		value = AppUtils.instance.formatWithThousandsSeparators(value);
						}
						setText(value);
					}
				} else {
					if (hasFocus() && treeData.isPercent()) {
						BigDecimal d1 = d.multiply(new BigDecimal(100));
						setText(AppUtils.instance.formatDecimal(d1));
					} else {
						setText(AppUtils.instance.formatNumber(
						nf.getMinimumFractionDigits(),
						nf.getMaximumFractionDigits(), d));
					}
				}
				// Negative styling is reapplied after the text changes, and the cursor moves to
				// the end so typing appends to the reformatted value.
				applyNegativeNumberFormat(spf);
				if (getText() != null && getText().length() > 0) {
					int ln = getText().length();
					if (AppConstants.isOffline) {
						Log.i("DecimalWidget", "setAnswer setSelection " + ln);
					}
					setSelection(ln, ln);
				}
			}
        } else {        	
        	// With no answer, the field may be widened to its parent's width before its text is
        	// cleared.
        	if (AppUtils.instance.needsFullWidth(this)) {
        		setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        	}
        	setText("");
        }
	}

    /**
     * These constructors only run the superclass constructor; setPrompt and setAnswer are not
     * called.
     */
    public DecimalWidget(Context context) {
        super(context);
    }

    public DecimalWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
