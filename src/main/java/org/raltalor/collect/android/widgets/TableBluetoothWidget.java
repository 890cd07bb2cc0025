/*
 * Restyles a BluetoothWidget to sit inside a table grid cell. Only the four-argument prompt
 * constructor does the restyling: it strips the autocomplete field's background, applies the table
 * text style, enlarges the text by the prompt's table text factor, pads the field and hides the
 * caption container. Every other constructor only passes its arguments to the parent. The dropdown
 * override picks table row layouts for the lookup adapter.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.adapters.DbLookupAdapter;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;

/**
 * a bluetooth widget laid out for a table grid cell
 */
public class TableBluetoothWidget extends BluetoothWidget {

	public TableBluetoothWidget(Context context, int bluetoothType) {
	    super(context, bluetoothType);
	}

	public TableBluetoothWidget(Context context) {
		super(context);
	}

	public TableBluetoothWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TableBluetoothWidget(Context context, FormEntryPrompt fep,
			QuestionView mQuesionView,OnQuestionViewChangeListener l) {
		super(context, fep, mQuesionView, l);

		autoCompleteView.setBackground(null);
		autoCompleteView.setTextAppearance(R.style.TabletStringWidgetText);
		float textSize = autoCompleteView.getTextSize();
		// The scale is added to the current size, so the table factor is a fraction of extra
		// growth. For example, 20px with a factor of 0.5 gives 20 + 10 = 30px, and a factor of 0
		// leaves 20px.
		float scale = ((textSize * fep.getTableTextSize())) ;
		autoCompleteView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				textSize + scale);
		
		// All four sides read the same dimension, and each is truncated to whole pixels by the int
		// cast.
		int left = (int)context.getResources().getDimension(R.dimen.table_edit_text_padding);
		int right = (int)context.getResources().getDimension(R.dimen.table_edit_text_padding);
		int top = (int)context.getResources().getDimension(R.dimen.table_edit_text_padding);
		int bottom =(int) context.getResources().getDimension(R.dimen.table_edit_text_padding);
		autoCompleteView.setPadding(left, top, right, bottom);
		StringWidget.setTablePadding(this.getContext(), autoCompleteView);
		
		// The lookup is done in this widget's inflated view tree, and the null check lets layouts
		// without a caption container pass untouched.
		View dispBtn = findViewById(R.id.caption_container);
		if (dispBtn != null) {
			dispBtn.setVisibility(View.GONE);
		}
	}

	public TableBluetoothWidget(Context context, FormEntryPrompt fep,
			QuestionView mQuesionView,OnQuestionViewChangeListener l,int bluetoothType) {
		super(context, fep, mQuesionView, l,bluetoothType);
	}

	@Override
	public void setDropDownLayoutAndTextSize(FormEntryPrompt fep){
		// The cast requires any adapter that is set to be a DbLookupAdapter. With no adapter yet,
		// nothing changes. Prompts that wrap text get the multiline row layout, and all others get
		// the single-line one.
		DbLookupAdapter adt = (DbLookupAdapter) autoCompleteView.getAdapter();
		if (adt != null) {
			if(fep.isWrapText()){
				adt.setDropDrowResId(R.layout.table_lookup_multiline_dropdown_item);
			}else{
				adt.setDropDrowResId(R.layout.table_lookup_dropdown_item);
			}
			adt.setDropDownTextSize(fep.getTextSize());
		}
	} 
}
