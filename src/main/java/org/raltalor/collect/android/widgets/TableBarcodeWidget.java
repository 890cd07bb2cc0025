/*
 * Adapts the barcode widget for a table cell: the constructor drops the text background, applies
 * the tablet text style and table padding, and enlarges the text by the prompt's table text size
 * factor. applySummaryTableStyle then makes it read-only for summary tables.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import com.renvorio.doforms.android.R;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

public class TableBarcodeWidget extends BarcodeWidget implements IRepeatableSummaryTable{
	
	private static final String TAG = TableBarcodeWidget.class.getSimpleName();
	
	public TableBarcodeWidget(Context context, FormEntryPrompt prompt,
			QuestionView qv, QuestionView.OnQuestionViewChangeListener listener) {
		super(context, prompt, qv, listener, R.layout.table_barcode_widget, true);
		barcodeValue.setBackgroundDrawable(null);
		barcodeValue.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
		// The new size is size × (1 + factor) in pixels, since getTextSize returns pixels; for
		// example 20px with a factor of 0.5 becomes 30px.
		barcodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				barcodeValue.getTextSize() + barcodeValue.getTextSize()*prompt.getTableTextSize());
		StringWidget.setTablePadding(getContext(), barcodeValue);
	}

	@Override
	public void applySummaryTableStyle() {
		// The value can no longer be focused or clicked, and the scan and OCR buttons are disabled
		// and hidden, so the cell only displays its answer.
		Log.d(TAG, "apply IRepeatableSummaryTable");
		barcodeValue.setBackgroundDrawable(null);
		barcodeValue.setFocusable(false);
		barcodeValue.setClickable(false);
		Button b1 = (Button) findViewById(R.id.mBarcodeButton);
		b1.setEnabled(false);
		b1.setVisibility(View.GONE);
		Button b2 = (Button) findViewById(R.id.mOCRButton);
		b2.setEnabled(false);
		b2.setVisibility(View.GONE);
	}
}
