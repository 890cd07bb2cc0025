/*
 * Restyles a DecimalWidget for a table cell and lets shading recolour its text. The full
 * constructor clears the background, applies the table text style and grows the text by the
 * prompt's table text factor. It then right-aligns and pads the field and finally lets the
 * prompt's justification replace that alignment.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import com.renvorio.doforms.android.R;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;

public class TableDecimalWidget extends DecimalWidget implements ShadedWidget {

    private static final String TAG = "TableDecimalWidget";

	public TableDecimalWidget(Context context) {
		super(context);
	}

	public TableDecimalWidget(Context context, AttributeSet attrs,
            int defStyle) {
	    super(context, attrs, defStyle);
    }

	public TableDecimalWidget(Context context, String s, FormEntryPrompt fep, OnQuestionViewChangeListener l, QuestionView mQuesionView) {
		super(context, s, fep, l, mQuesionView);
		setBackgroundDrawable(null);
		setTextAppearance(this.getContext(),R.style.TabletStringWidgetText);
		// The factor adds to the styled size, so 18px with a factor of 0.25 becomes 18 + 4.5 =
		// 22.5px.
		float scale = ((getTextSize() * fep.getTableTextSize())) ;
		setTextSize(TypedValue.COMPLEX_UNIT_PX,getTextSize()+scale);
		// Right alignment is the default. It stays when the prompt has no justification or gives a
		// value other than 0, 1 or 2.
		setGravity(Gravity.RIGHT);
		// All four sides use one dimension, truncated to whole pixels by the int cast.
		int left = (int)context.getResources().getDimension(R.dimen.table_edit_text_padding);
		int right = (int)context.getResources().getDimension(R.dimen.table_edit_text_padding);
		int top = (int)context.getResources().getDimension(R.dimen.table_edit_text_padding);
		int bottom =(int) context.getResources().getDimension(R.dimen.table_edit_text_padding);
		setPadding(left, top, right, bottom);
		StringWidget.setTablePadding(this.getContext(), this);
		// answer justification: 0 = left, 1 = center, 2 = right
		if(fep.hasJustification()){
			// Justification is checked after the padding steps, so it is the last gravity set in
			// the constructor.
			if(fep.getAnswerJustification()==0){
				setGravity(Gravity.LEFT);
			}else if(fep.getAnswerJustification()==1){
				setGravity(Gravity.CENTER_HORIZONTAL);
			}else if(fep.getAnswerJustification()==2){
				setGravity(Gravity.RIGHT);
			}
		}
	}

	/**
	 * The widget's own text takes the colour, because the alignment and padding above are all
	 * applied to this view itself.
	 */
	@Override
	public void setShadedTextColor(ColorStateList color) {
		setTextColor(color);
	}

}
