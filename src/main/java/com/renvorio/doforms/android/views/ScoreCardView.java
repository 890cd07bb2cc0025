/*
 * Builds one horizontal score card row for a select-one question (control type 2) or a
 * select-multi question (control type 3), followed by an optional comment cell. In tablet mode the
 * row holds only header cells showing each choice's caption or image. Otherwise it holds one radio
 * button or check box per choice, in choice order. getAnswer reads the checked widgets back into
 * answer data. setAnswer re-applies a stored answer while settingAnswer is raised, so the nested
 * listeners stay quiet. Those listeners keep checkedIndex up to date, forward choice changes to
 * the listener collection and send comment events to commentChangeListener.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.util.ArrayList;
import java.util.Vector;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.helper.Selection;

public final class ScoreCardView extends RadioGroup {
    /**
     * Single listener for the comment cell; each set call replaces the previous one, unlike the
     * choice listeners, which are collected.
     */
    public OnScoreCardChangeListener commentChangeListener;
    public final OnScoreCardChangeListenerCollection scoreCardChangeListeners;
    public final int textColor;
    /**
     * SelectChoice items of the prompt; position i matches radio button id i and check box id i +
     * 100.
     */
    public Vector choices;
    public static androidx.collection.LruCache bitmapCache;
    public doFormsEditText commentEditText;
    public FormIndex formIndex;
    /**
     * Prompt control type: 2 builds a select-one row and 3 a select-multi row; any other value
     * builds no choice cells, and getAnswer then returns null.
     */
    public int answerType;
    /**
     * Position of the checked radio button, or -1 when none is checked; clicked ids are compared
     * with it to detect a repeat click.
     */
    public int checkedIndex;
    public int itemMinSize;
    public TextView selectedText;
    /**
     * True while setAnswer runs, so the check-change listeners do not report programmatic changes
     * as user edits.
     */
    public boolean settingAnswer;
    /**
     * Stays false during construction and takes the constructor argument only at the end; the
     * build steps read the argument directly.
     */
    public boolean tabletMode;

	public void setItemMinSize(int minSize) {
		this.itemMinSize = minSize;
	}

	public int getItemMinSize() {
		return itemMinSize;
	}

    /**
     * prompt supplies the choices and the stored answer; commentPrompt may be null, and then no
     * comment cell is added.
     */
    public ScoreCardView(Context context, org.elrovex.form.api.FormEntryPrompt prompt, org.elrovex.form.api.FormEntryPrompt commentPrompt, int textColor, boolean tabletMode) {
        super(context);
        checkedIndex = -1;
        answerType = 0;
        itemMinSize = 50;
        formIndex = null;
        commentEditText = null;
        this.tabletMode = false;
        settingAnswer = false;
        this.textColor = textColor;
        scoreCardChangeListeners = new OnScoreCardChangeListenerCollection(this);
        // The choices sit side by side in one row.
        setOrientation(HORIZONTAL);
        
        choices = prompt.getSelectChoices();
        formIndex = prompt.index;
        
        //Load choices
        RadioButton button = null;
        CheckBox checkBox = null;
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService("layout_inflater");
        answerType = prompt.getControlType();
        // With no choices the row stays empty apart from the fields set above, and tabletMode is
        // still stored at the end.
        if(prompt.getSelectChoices() != null) {
        if(answerType == 2){
            // Value of the stored single answer, or null when unanswered, in which case no button
            // matches and checkedIndex stays -1.
            String s = prompt.getAnswerValue() != null ? ((Selection)prompt.getAnswerValue().getValue()).getValue() : null;
            //case SELECT_ONE
            for(int i = 0; i < choices.size(); i++)
            {
            	// Tablet mode builds a header row with one caption cell per choice and no buttons,
            	// so getCheckedRadioButtonId later stays -1.
            	if (tabletMode)	{
            		TextView headerRadio = (TextView)inflater.inflate(R.layout.tablet_fixed_table_scorecard_cell_header, null, true);
            		headerRadio.setTextAppearance(getContext(), R.style.TabletQuestionText);
            		headerRadio.setTextColor(textColor);

            		headerRadio.setText(AppUtils.toDisplayText(((SelectChoice)choices.get(i)).getCaption()));
		            headerRadio.setGravity(Gravity.CENTER);
		            
		            // set header bitmaps if exist
		            
		            // get header image link 
		            
		            String imageLink = ((SelectChoice)choices.get(i)).getBitmapLink();
		            // A non-empty image link replaces the caption with an image cell, but only
		            // when a bitmap is already stored under the MD5 of the link.
		            if(imageLink != null && !imageLink.equals("")){
		            	
		            	ImageView headerImage = new ImageView(getContext());
		            	AppUtils.toDisplayText(((SelectChoice)choices.get(i)).getCaption()).toString();

						String hash = HintImageView.md5Hex(imageLink);
		            	Bitmap bmp = StringUtils.loadBitmap(getContext(), hash);
		            	
		            	// The block runs once; break lets the missing-bitmap case leave early
		            	// after adding the caption cell instead of the image.
		            	do {
		            	
		    				Log.i("ScoreCardView", "setHeaderBitmap " + hash + ", link: " + imageLink + ", bmp:" + bmp);
	
		    				// With no stored bitmap, a background download starts and the caption
		    				// is shown meanwhile; the task has no target view, so this row is not
		    				// updated when the download finishes.
		    				if(bmp==null){
		    					DownloadTask downloader = new DownloadTask(this, null);
		    					downloader.execute(new String[]{imageLink});
		    					addView(headerRadio);
		    					break;
		    				}
		    				
			    			Drawable bmpDrawable = new BitmapDrawable(getResources(), bmp);
			    				
							int bmpWidth = bmpDrawable.getIntrinsicWidth();
							int bmpHeight = bmpDrawable.getIntrinsicHeight();
							
							// Bounds are set to the intrinsic size; CENTER_INSIDE below scales the
							// image down only when the cell is smaller than the image.
							bmpDrawable.setBounds(0, 0, bmpWidth, bmpHeight);
							
					        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoPair("setHeaderBitmap setBounds w:", bmpWidth, bmpHeight, ", h:", "ScoreCardView");
					        
							headerImage.setImageDrawable(bmpDrawable);
		    						
							int totalPadding = (int)getContext().getResources().getDimension(R.dimen.shading_half_padding);
							headerImage.setPadding(0, totalPadding, 0, totalPadding);
							headerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		            		addView(headerImage);
	            		} while (false);
	            		
		            }else{
		            	addView(headerRadio);
		            }
		            
            	} else {
                
					// The id equals the choice position, which getAnswer uses directly as an index
					// into choices; for example, the third choice gets id 2.
					button = new RadioButtonCenter(this, getContext(), null);
					button.setId(i);
					button.setEnabled(!prompt.isReadOnly());
					button.setFocusable(!prompt.isReadOnly());
					addView(button);
	                // Buttons are checked before the group's change listener is set below, so
	                // restoring the answer sends no change event.
	                if(((SelectChoice)choices.get(i)).getValue().equals(s))
	                {
	                    button.setChecked(true);
	                    checkedIndex = i;
	                }
	                button.setEnabled(!prompt.isReadOnly());
	                // Only rows that allow unchecking get the click listener that clears the row
	                // on a repeat click.
	                if (prompt.mTreeElement.isAllowUncheck())
	                    button.setOnClickListener(new UncheckClickListener(this));
					
            	}
        }
        // The comment cell is added after all choice cells, so child positions 0 to size-1 match
        // choice positions.
        addCommentRow(inflater, commentPrompt, tabletMode);
        setOnCheckedChangeListener(new ChoiceChangeListener(this, prompt));
        } else
        if(answerType == 3)
        {
            // Stays empty when there is no answer, so every box starts unchecked.
            Vector vector = new Vector();
            if(prompt.getAnswerValue() != null)
                vector = (Vector)prompt.getAnswerValue().getValue();
            for(int j = 0; j < choices.size(); j++)
            {
            	if (!tabletMode) {
					checkBox = new CheckBoxCenter(this, getContext(), null);
					// Ids are offset by 100, and getAnswer finds each box with the same offset;
					// for example, choice 0 gets id 100.
					checkBox.setId(j + 100);
					checkBox.setEnabled(!prompt.isReadOnly());

					checkBox.setGravity(Gravity.CENTER);

					for(int k = 0; k < vector.size(); k++)
						if(((SelectChoice)choices.get(j)).getValue().equals(((Selection)vector.elementAt(k)).getValue()))
						{
							checkBox.setChecked(true);
							break;
						}

					// The listener is attached after the initial check state is applied, so
					// restoring the answer does not notify anyone.
					checkBox.setOnCheckedChangeListener(new CheckBoxChangeListener(this));
					addView(checkBox);
            	} else {
            		TextView headerCheckBox = (TextView)inflater.inflate(R.layout.tablet_fixed_table_scorecard_cell_header, null, true);
            		headerCheckBox.setTextAppearance(getContext(), R.style.TabletQuestionText);
            		headerCheckBox.setTextColor(textColor);

            		headerCheckBox.setText(AppUtils.toDisplayText(((SelectChoice)choices.get(j)).getCaption()));
					headerCheckBox.setGravity(Gravity.CENTER);
					
		            addView(headerCheckBox);
            	}
			
            }
			
            addCommentRow(inflater, commentPrompt, tabletMode);
        }
        }
        this.tabletMode = tabletMode;
    }

    /**
     * Adds the comment cell at the end of the row: a caption header in tablet mode, otherwise an
     * editable cell bound to the comment question's index.
     */
    public final void addCommentRow(LayoutInflater inflater, org.elrovex.form.api.FormEntryPrompt commentPrompt, boolean tabletMode) {
    	if(commentPrompt == null) return;
    	if (tabletMode) {
    		TextView headerComment = (TextView)inflater.inflate(R.layout.tablet_fixed_table_scorecard_cell_header, null, true);
    		headerComment.setTextAppearance(getContext(), R.style.TabletQuestionText);
    		headerComment.setTextColor(textColor);

    		// The default caption comes from resources and is replaced by the comment question's
    		// long text when that text is non-empty.
    		headerComment.setText(getContext().getResources().getString(R.string.score_card_comment));
            
            String comment = commentPrompt.getLongText();
            if(comment != null && !comment.equals("")){
                headerComment.setText(AppUtils.toDisplayText(comment));
            }
                
    		headerComment.setGravity(Gravity.CENTER);
    		addView(headerComment);
    	} else {
    		commentEditText = (doFormsEditText)inflater.inflate(R.layout.tablet_fixed_table_edit_cell, null, true);
	    	commentEditText.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.tablet_scoretable_edit_text_cell_border));
	    	int padding = (int)getContext().getResources().getDimension(R.dimen.table_edit_text_padding);
	    	commentEditText.setPadding(padding, padding, padding, padding);
	    	commentEditText.setFormIndex(commentPrompt.index);
	    	commentEditText.setText(commentPrompt.getAnswerText());
	    	commentEditText.setOnFocusChangeListener(new CommentFocusListener(this));
	    	commentEditText.setOnClickListener(new CommentClickListener(this));
	    	commentEditText.setGravity(Gravity.LEFT);
	    	addView(commentEditText);
	    	// A read-only comment still shows its text, but it cannot be focused, clicked or
	    	// long-clicked.
	    	if(commentPrompt.isReadOnly()) {
		    	commentEditText.setClickable(false);
		    	commentEditText.setFocusable(false);
		    	commentEditText.setLongClickable(false);
	    	}
	    	
	    	commentEditText.setOnEditorActionListener(new CommentEditorActionListener(this));
	    	
	        // The single filter comes from StringUtils for the KXml serializer and applies to
	        // whatever the user types.
	        InputFilter[] filters = new InputFilter[1];
	    	filters[0] = StringUtils.getInputFilterForKXmlSerializer(getContext());
	        commentEditText.setFilters(filters);
        }
	}
    
    /**
     * Returns null when nothing is selected, so an unanswered row and an emptied multi-select both
     * read as no answer.
     */
    public IAnswerData getAnswer()
    {
    	switch (answerType) {
    	default:
    		return null;
    	case 2: //case SELECT_ONE
    		// The checked id is the choice position set in the constructor; -1 means nothing is
    		// checked.
    		int checkedId = getCheckedRadioButtonId();
    		if(checkedId == -1)
    			return null;
    		String s = ((SelectChoice)choices.elementAt(checkedId)).getValue();
    		return new SelectOneData(new Selection(s));

    	case 3: //case SELECT_MULTI
    		Vector vector = new Vector();
			// Looks up each box by its position plus 100; for example, with boxes 100 and 102
			// checked, the values of the first and third choices are returned, in choice order.
			for(int i = 0; i < choices.size(); i++) {
				if(((CheckBox)findViewById(i + 100)).isChecked())
					vector.add(new Selection(((SelectChoice)choices.get(i)).getValue()));
			}
    		
			if(vector.size() == 0)
				return null;
			else
				return new SelectMultiData(vector);
    	}
    }

    public doFormsEditText getCommentEditText() {
    	return commentEditText;
    }
    
    public FormIndex getFormIndex()
    {
        return formIndex;
    }

    /**
     * Measures a throwaway TextView in the tablet string style with no size limit, which gives the
     * natural height of one text line; the centered buttons use this height as their mark size.
     */
    public int getSelectButtonHeight() {
    	TextView temp = new TextView(getContext());
    	temp.setText("dp");
        temp.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
    	temp.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
    	return temp.getMeasuredHeight();
    }
    
    /**
     * Re-applies the prompt's stored answer to the existing widgets without rebuilding them;
     * settingAnswer stays raised for the whole update so that clearCheck and setChecked do not
     * reach the listeners.
     */
    public void setAnswer(org.elrovex.form.api.FormEntryPrompt prompt)
    {

        settingAnswer = true;
		choices = prompt.getSelectChoices();
		if(answerType == 2) {
			String s = prompt.getAnswerValue() != null ? ((Selection)prompt.getAnswerValue().getValue()).getValue() : null;
			checkedIndex = -1;
			// Clearing first means an unanswered prompt leaves every button unchecked.
			clearCheck();
			// Child i is used as choice i, which holds because the buttons were added first in
			// choice order and the comment cell, added last, is not a RadioButton.
			for(int i = 0; i < getChildCount(); i++)
				if(getChildAt(i) instanceof RadioButton) {
					RadioButton b = (RadioButton)getChildAt(i);
	                if(((SelectChoice)choices.get(i)).getValue().equals(s)) {
	                    b.setChecked(true);
	                    checkedIndex = i;
	                }
	            }
			
		} else if(answerType == 3)
		{
			Vector vector = new Vector();
			if(prompt.getAnswerValue() != null)
				vector = (Vector)prompt.getAnswerValue().getValue();
			for(int i = 0; i < getChildCount(); i++)
			{
				if(getChildAt(i) instanceof CheckBox) {
					CheckBox b = (CheckBox)getChildAt(i);
					// Each box is reset before matching, so values dropped from the answer end up
					// unchecked.
					b.setChecked(false);
					for(int j = 0; j < vector.size(); j++)
						if(((SelectChoice)choices.get(i)).getValue().equals(((Selection)vector.elementAt(j)).getValue())) {
							b.setChecked(true);
							break;
						}
				}
			}

		} 
		settingAnswer = false;
    }
    
    public void setFormIndex(FormIndex formIndex)
    {
        this.formIndex = formIndex;
    }
    
    /**
     * Click listeners set on the row itself are ignored; clicks reach listeners through
     * UncheckClickListener and the comment listeners instead.
     */
    @Override
    public void setOnClickListener(OnClickListener l)
    {
    }
    
    /**
     * Adds rather than replaces; the collection ignores null and any listener already added.
     */
    public void setOnScoreCardChangeListener(OnScoreCardChangeListener listener)
    {
        scoreCardChangeListeners.addScoreCardChangeListener(listener);
    }
    
    public void setOnScoreCardCommentChangeListener(OnScoreCardChangeListener listener)
    {
        commentChangeListener = listener;
    }
    
    /**
     * Mirrors the row's selected state onto the linked text view, if one was set.
     */
    @Override
    public void setSelected(boolean selected)
    {
        super.setSelected(selected);
        if(selectedText != null)
            selectedText.setSelected(selected);
    }
    
    public void setSelectedText(TextView text)
    {
        selectedText = text;
    }
    
    /** Told when a choice of the row is checked or unchecked, and about the comment cell. */
    public interface OnScoreCardChangeListener {
        /** A choice changed; returns true when the change was handled. */
        boolean onCheckedChanged(ScoreCardView view);

        /**
         * Called with the clicked radio button or the clicked comment cell.
         */
        void onClick(View v);

        /**
         * Called with the comment cell and whether it now has focus; the editor action key reports
         * false.
         */
        void onCommentChanged(doFormsEditText editTextComment, boolean hasFocus);
    }

    /** The change listeners of one row; each is told in the order it was added. */
    public static final class OnScoreCardChangeListenerCollection {
        final ScoreCardView view;
        final ArrayList<OnScoreCardChangeListener> listeners = new ArrayList<>();

        OnScoreCardChangeListenerCollection(ScoreCardView view) {
            this.view = view;
        }

        public void addScoreCardChangeListener(OnScoreCardChangeListener listener) {
            // Null and duplicate listeners are skipped, so each listener is told at most once per
            // event.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        /**
         * Every listener is called even after one returns true, because the |= operator does not
         * short-circuit; the result is true when any listener handled the change.
         */
        public boolean onCheckedChanged() {
            boolean handled = false;
            for (OnScoreCardChangeListener listener : listeners) {
                handled |= listener.onCheckedChanged(view);
            }
            return handled;
        }

        public void onClick(View v) {
            for (OnScoreCardChangeListener listener : listeners) {
                listener.onClick(v);
            }
        }
    }

    /** A radio button whose mark is drawn in the middle of its cell. */
    public static class RadioButtonCenter extends RadioButton {
        public RadioButtonCenter(ScoreCardView row, Context context, AttributeSet attrs) {
            super(context, attrs);
            setGravity(Gravity.CENTER);
            // The mark drawable is sized from the row's measured text height, so it follows the
            // text style.
            setButtonDrawable(new SelectButtonDrawable(context, this, row.getSelectButtonHeight()));
        }
    }

    /** A check box whose mark is drawn in the middle of its cell. */
    public static class CheckBoxCenter extends CheckBox {
        public CheckBoxCenter(ScoreCardView row, Context context, AttributeSet attrs) {
            super(context, attrs);
            setGravity(Gravity.CENTER);
            setButtonDrawable(new SelectButtonDrawable(context, this, row.getSelectButtonHeight()));
        }
    }

    /** Clicking the checked choice again clears it, when the question allows unchecking. */
    static final class UncheckClickListener implements OnClickListener {
        final ScoreCardView row;

        UncheckClickListener(ScoreCardView row) {
            this.row = row;
        }

        /**
         * A click on a radio button that is already checked leaves it checked, so a repeat click
         * is recognised here by comparing ids. For example, with checkedIndex 2, a click on id 2
         * clears the row, while a click on id 0 records 0.
         */
        @Override
        public void onClick(View v) {
            if (row.checkedIndex == v.getId()) {
                row.clearCheck();
                row.checkedIndex = -1;
                row.scoreCardChangeListeners.onCheckedChanged();
            } else {
                row.checkedIndex = v.getId();
            }
            row.scoreCardChangeListeners.onClick(v);
        }
    }

    /** Keeps checkedIndex and tells the listeners, except while a stored answer is re-applied. */
    static final class ChoiceChangeListener implements RadioGroup.OnCheckedChangeListener {
        final ScoreCardView row;
        final org.elrovex.form.api.FormEntryPrompt prompt;

        ChoiceChangeListener(ScoreCardView row, org.elrovex.form.api.FormEntryPrompt prompt) {
            this.row = row;
            this.prompt = prompt;
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Skips changes made by setAnswer; after clearCheck the group reports checkedId -1.
            if (row.settingAnswer) return;
            // When unchecking is allowed, the click listener keeps checkedIndex, since it needs the
            // previous selection to tell a repeat click from a new choice.
            if (!prompt.mTreeElement.isAllowUncheck())
                row.checkedIndex = checkedId;
            row.scoreCardChangeListeners.onCheckedChanged();
        }
    }

    /** A check box of a multi-select row changed. */
    static final class CheckBoxChangeListener implements CompoundButton.OnCheckedChangeListener {
        final ScoreCardView row;

        CheckBoxChangeListener(ScoreCardView row) {
            this.row = row;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Neither the changed box nor its new state is passed on; listeners receive only the
            // row.
            if (row.settingAnswer) return;
            row.scoreCardChangeListeners.onCheckedChanged();
        }
    }

    /** The comment cell gained or lost focus. */
    static final class CommentFocusListener implements OnFocusChangeListener {
        final ScoreCardView row;

        CommentFocusListener(ScoreCardView row) {
            this.row = row;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (row.commentChangeListener != null) {
                row.commentChangeListener.onCommentChanged(row.commentEditText, hasFocus);
            }
        }
    }

    /** The comment cell was clicked. */
    static final class CommentClickListener implements OnClickListener {
        final ScoreCardView row;

        CommentClickListener(ScoreCardView row) {
            this.row = row;
        }

        @Override
        public void onClick(View v) {
            if (row.commentChangeListener != null) {
                row.commentChangeListener.onClick(v);
            }
        }
    }

    /** The keyboard's action key ends the comment like leaving the cell does. */
    static final class CommentEditorActionListener implements TextView.OnEditorActionListener {
        final ScoreCardView row;

        CommentEditorActionListener(ScoreCardView row) {
            this.row = row;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (row.commentChangeListener != null) {
                row.commentChangeListener.onCommentChanged(row.commentEditText, false);
            }
            // Returning false leaves the action unconsumed, so the editor's default handling of
            // the action key still runs.
            return false;
        }
    }

    /**
     * Downloads a header image into the media folder under the MD5 of its link and registers it
     * as a hint image, so the next build of the row finds it.
     */
    static final class DownloadTask extends android.os.AsyncTask<String, Void, Boolean> {
        final ScoreCardView row;
        final ImageView target;

        DownloadTask(ScoreCardView row, ImageView target) {
            this.row = row;
            this.target = target;
        }

        @Override
        protected Boolean doInBackground(String... links) {
            String link = links[0];
            String hash = HintImageView.md5Hex(link);
            org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(paths.StoragePaths.mediasDir);
            // The file name is the MD5 of the link plus .jpg, the same hash the constructor used
            // to look the bitmap up.
            String imgFile = paths.StoragePaths.mediasDir + hash + ".jpg";
            try {
                // Any failure, whether thrown or reported as false, yields FALSE and registers
                // nothing.
                if (AppUtils.instance.downloadFileToTemp(link, imgFile, null, 60000)) {
                    HintImageView.setHintImage(row.getContext(), imgFile, hash);
                    return Boolean.TRUE;
                }
            } catch (Exception e) {
                Log.e("ScoreCardView", "DownloadTask failed for " + link, e);
            }
            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            Log.i("ScoreCardView", "DownloadTask done: " + ok);
            if (ok && target != null) {
                Bitmap bmp = HintImageView.getHintImage(row.getContext(), HintImageView.md5Hex((String) target.getTag()));
                if (bmp != null) target.setImageBitmap(bmp);
            }
        }
    }
}
