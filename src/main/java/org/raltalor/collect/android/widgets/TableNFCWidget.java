/*
 * Builds an NfcWidget from the table NFC layout, then restyles its edit field to match other table
 * cells.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.TypedValue;

import com.renvorio.doforms.android.R;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;

public class TableNFCWidget extends NfcWidget {
	public TableNFCWidget(Context context, FormEntryPrompt fep, QuestionView mQuesionView, OnQuestionViewChangeListener l) {
		super(context, fep ,mQuesionView, l ,R.layout.table_nfc_widget,true);
		editText.setBackgroundDrawable(null);
		editText.setTextAppearance(this.getContext(),R.style.TabletStringWidgetText);
		float textSize = editText.getTextSize();
		// As with other table fields, the factor is added on top, so 20px with a factor of 0.5
		// becomes 30px.
		float scale = ((textSize * fep.getTableTextSize())) ;
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize+scale);
		StringWidget.setTablePadding(this.getContext(), editText);
	}
}
