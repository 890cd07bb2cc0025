/*
 * Builds one row of a form hierarchy list from a HierarchyElement, choosing a layout by element
 * type. Type 1 is a question row showing the prompt and its answer, type 2 is a repeat header
 * numbered by instance, and type 3 is either an "add new" row or a repeat question row with its
 * text hidden. Each builder inflates its layout into this RelativeLayout and sizes the text area
 * to the screen width minus the left and right padding dimensions. It then indents the row with
 * StringUtils.applyOffset, based on the depth of the element's form index. The context must be an
 * Activity, because the width is read from its window manager.
 */
package org.raltalor.collect.android.views;

import com.renvorio.doforms.android.utilities.StringUtils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;

import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.logic.HierarchyElement;

/**
 * An android view for use with the hierarchy view.
 * 
 */
public class HierarchyElementView extends RelativeLayout {

    private static final String t = "HierarchyElementView";

    LinearLayout mQuestionIntact = null;

    private HierarchyElement mIt;

	private FormEntryModel mFormEntryModel;

    public HierarchyElementView(Context context, HierarchyElement e) {

        super(context);

		// Both fields must be set before the switch, because the builders read them.
		mFormEntryModel = e.getFormEntryModel();
        mIt = e;

        // element types: 1 question, 2 repeat section header, 3 repeat question / add new
        switch (e.getType()) {
            case 1:
                buildView(e.getmEntryPrompt(), context, e);
                break;
            case 2:
                buildRepeatViewSection(context);
                break;
            case 3:
                buildRepeatViewSection2(context);
                break;
            // Any other type leaves the view empty and only logs the type.
            default:
                Log.d(t, "HierarchyElementView - Type " + e.getType());
                break;
        }
	}
	
	public void setColor(int color){
		setBackgroundColor(color);
	}

    public void buildView(FormEntryPrompt fep, Context context, HierarchyElement e) {
        LayoutInflater inflater =
            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.question_view, this, true);

        // setting text
        // data type 17: no question or answer text shown
        if (fep.getControlType() == 17) {
            findViewById(R.id.question_text).setVisibility(View.GONE);
            findViewById(R.id.value_text).setVisibility(View.GONE);
            findViewById(R.id.question_intact).setBackgroundDrawable(null);

            // question/answer
        } else {
            TextView questionText = (TextView) findViewById(R.id.question_text);
            questionText.setHorizontallyScrolling(false);
			String primaryText = AppUtils.getInstance().processSpecialChars(e.getPrimaryText());
			// red asterisk (*) marks a mandatory question
			if (fep.isRequired()){
				// The marker is HTML and only renders in red because toSpanned converts the text
				// below.
				primaryText = primaryText + " <font color=\"red\">*</font>";
			}
			questionText.setText(AppUtils.getInstance().toSpanned(primaryText));

			TextView valueText = (TextView) findViewById(R.id.value_text);
			valueText.setHorizontallyScrolling(false);
			// Blank or whitespace-only secondary text hides the answer line; otherwise the text is
			// shown with a trailing space.
			if (e.getSecondaryText() == null || e.getSecondaryText().trim().equals("")) {
				valueText.setVisibility(View.GONE);
			} else {
				// something in secondary text
				valueText.setText(e.getSecondaryText() + " ");
			}
		}
	
		int questionDepth = 0;	
		questionDepth = mIt.getFormIndex().getDepth();
		final int xpadding	= (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left);
		final int xpadding2 = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
		// Control type 15 gets full-width question text and fixed paddings given in raw pixels.
		if (fep.getControlType() == 15){
			TextView question = (TextView) findViewById(R.id.question_text); 
			question.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			question.setPadding(10, 5, 10, 5);
			TextView answer = (TextView) findViewById(R.id.value_text); 
			answer.setPadding(10, 5, 10, 5);
			LinearLayout container = (LinearLayout)findViewById(R.id.question_container);
			container.setPadding(2, 2, 2, 2);
		}

		FrameLayout questionView = (FrameLayout) findViewById(R.id.question_view_frame);
		int margin = xpadding + xpadding2;
		
		Activity act = ((Activity)context);
		// Example: a 480-pixel display with 16 pixels of padding on each side gives a 448-pixel
		// frame.
		int width = act.getWindowManager().getDefaultDisplay().getWidth() - margin;
		LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);

		questionView.setLayoutParams(fl);
		
		LinearLayout offsetContainer = (LinearLayout) findViewById(R.id.offset_container);
		// Depth-1 rows are not indented; deeper rows are indented by depth minus one, using offset
		// style 2.
		if (questionDepth > 1){
			StringUtils.applyOffset(getContext(), offsetContainer, 2, (questionDepth - 1));
		}
	}

    private void buildRepeatViewSection(Context context) {
        LayoutInflater inflater =
            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.repeat_section_view, this, true);

        // The caption for this index supplies both the header label and the zero-based instance
        // number.
        FormEntryCaption fec = mFormEntryModel.getElement(mIt.getFormIndex());

        int questionDepth = 0;
        
    	questionDepth = mIt.getFormIndex().getDepth();
    	

        TextView tlp = (TextView) findViewById(R.id.question_text);
        final int xpadding	= (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left);
		final int xpadding2 = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
		
		Activity act = ((Activity)context);
		int width = act.getWindowManager().getDefaultDisplay().getWidth()-(xpadding+xpadding2);
		tlp.setWidth(width);

        StringBuilder headerText = new StringBuilder();
        // The instance number is zero-based, so the first instance shows as "Label (1)".
        int multiplicity = fec.getMultiplicity() + 1;
        headerText.append(fec.getLongText() + " (" + multiplicity + ")");

        tlp.setText(headerText.toString());
		
		LinearLayout offsetContainer = (LinearLayout) findViewById(R.id.offset_container);
		// The first instance uses offset style 3 and later ones use style 1, both at the full
		// depth rather than depth minus one.
		if (multiplicity == 1){
			StringUtils.applyOffset(getContext(), offsetContainer, 3, questionDepth);
		} else{
        	StringUtils.applyOffset(getContext(), offsetContainer, 1, questionDepth);
		}
    }

    private void buildRepeatViewSection2(Context context) {
        LayoutInflater inflater =
            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int questionDepth = 0;
        
        questionDepth = mIt.getFormIndex().getDepth();

        TextView tlp = null;
        // The element at the end of a repeatable section becomes the "add new" row. Any other
        // element gets the repeat question layout, with its text hidden but still sized.
        if (mIt.IsEndOfRepeatableSection()) {
            inflater.inflate(R.layout.repeat_add_new_view, this, true);
            tlp = (TextView) findViewById(R.id.add_new_text);
        } else {
            inflater.inflate(R.layout.repeat_question_view, this, true);
            tlp = (TextView) findViewById(R.id.question_text);
            tlp.setVisibility(View.GONE);
        }
        
        final int xpadding	= (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left);
		final int xpadding2 = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
		
		Activity act = ((Activity)context);
		int width = act.getWindowManager().getDefaultDisplay().getWidth()-(xpadding+xpadding2);
		tlp.setWidth(width);
        
		LinearLayout offsetContainer = (LinearLayout) findViewById(R.id.offset_container);
		// Both branches apply the same offset; only the end-of-section row gets a click listener.
		if (mIt.IsEndOfRepeatableSection()){
			StringUtils.applyOffset(getContext(), offsetContainer, 4, (questionDepth-1));
			
			setNewRepeatOnClickListener(mIt.getNewRepeatOnClickListener());
		} else{
        	StringUtils.applyOffset(getContext(), offsetContainer, 4, (questionDepth-1));
		}

    }
    
    /**
     * A null listener makes the add-new view invisible while it keeps its space. Rows without an
     * add_new_text view are left unchanged.
     */
    public void setNewRepeatOnClickListener(OnClickListener listener) {
        // Applies only to the add-new-repeat view
        View view = findViewById(R.id.add_new_text);
        if (view != null) {
            if (listener != null) {
                view.setVisibility(View.VISIBLE);
                view.setClickable(true);
                view.setFocusable(true);
                view.setOnClickListener(listener);
            }else {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }
    
}
