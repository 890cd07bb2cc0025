/*
 * Restyles an IntegerWidget for a table cell with shading support, built the same way as the table
 * decimal field. It also turns off the keyboard's full-screen extract editor. The prompt
 * constructor takes its arguments in a different order from the parent and reorders them in the
 * super call.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;

import com.renvorio.doforms.android.R;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;

public class TableIntegerWidget extends IntegerWidget implements ShadedWidget {
    private static final String TAG = "TableIntegerWidget";

	public TableIntegerWidget(Context context) {
		super(context);
	}

	public TableIntegerWidget(Context context, FormEntryPrompt fep, QuestionView mQuesionView, OnQuestionViewChangeListener l,String s) {
		super(context, s, fep, l, mQuesionView);
		setBackgroundDrawable(null);
		setTextAppearance(this.getContext(),R.style.TabletStringWidgetText);
		// As an example, 16px with a factor of 0.5 gives 16 + 8 = 24px, and a factor of 0 keeps
		// the styled size.
		float scale = ((getTextSize() * fep.getTableTextSize())) ;
		setTextSize(TypedValue.COMPLEX_UNIT_PX,getTextSize()+scale);
		// Right alignment stays unless the prompt's justification is 0, 1 or 2.
		setGravity(Gravity.RIGHT);
		int left = (int)context.getResources().getDimension(R.dimen.table_edit_text_padding);
		int right = (int)context.getResources().getDimension(R.dimen.table_edit_text_padding);
		int top = (int)context.getResources().getDimension(R.dimen.table_edit_text_padding);
		int bottom =(int) context.getResources().getDimension(R.dimen.table_edit_text_padding);
		setPadding(left, top, right, bottom);
		StringWidget.setTablePadding(this.getContext(), this);
		// This stops the keyboard from opening a full-screen extract editor, so entry stays in the
		// cell in landscape. The call replaces any IME options set earlier.
		setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI );
		// answer justification: 0 = left, 1 = center, 2 = right
		if(fep.hasJustification()){
			if(fep.getAnswerJustification()==0){
				setGravity(Gravity.LEFT);
			}else if(fep.getAnswerJustification()==1){
				setGravity(Gravity.CENTER_HORIZONTAL);
			}else if(fep.getAnswerJustification()==2){
				setGravity(Gravity.RIGHT);
			}
		}
	}

	@Override
	public void setShadedTextColor(ColorStateList color) {
		setTextColor(color);
	}

}
