/*
 * A BarcodeWidget variant whose reset turns the enclosing question view inert, clearing its
 * background, focus and clickability, and disables and hides the barcode and OCR buttons.
 * Construction passes every argument to BarcodeWidget unchanged.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.renvorio.doforms.android.R;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;

public final class BarcodeOcrWidget extends BarcodeWidget implements Resettable {

	public BarcodeOcrWidget(Context context, FormEntryPrompt formEntryPrompt, QuestionView questionView, OnQuestionViewChangeListener changeListener, int val, boolean readOnlyOverride) {
		super(context, formEntryPrompt, questionView, changeListener, val, readOnlyOverride);
	}

	@Override
	public final void reset() {
		Log.d("b0", "apply IRepeatableSummaryTable");

		// reset requires questionView to be non-null and both button ids to exist in the inflated
		// layout, because the lookups are used without null checks.
		this.questionView.setBackgroundDrawable(null);
		this.questionView.setFocusable(false);
		this.questionView.setClickable(false);
		Button button = (Button) findViewById(R.id.mBarcodeButton);
		button.setEnabled(false);
		button.setVisibility(View.GONE);
		button = (Button) findViewById(R.id.mOCRButton);
		button.setEnabled(false);
		button.setVisibility(View.GONE);
	}
}
