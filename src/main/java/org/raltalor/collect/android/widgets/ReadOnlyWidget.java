/*
 * Turns the barcode widget into a non-interactive display of its value. The constructor builds the
 * full barcode widget. reset() then clears the question view's background, makes it neither
 * focusable nor clickable, and hides the barcode and OCR buttons. Any caller that resets through
 * the Resettable interface gets this locked-down state.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.Log;
import android.widget.Button;

import com.renvorio.doforms.android.R;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;

public final class ReadOnlyWidget extends BarcodeWidget implements Resettable{
    /**
     * Buttons are looked up by id in this widget's own view tree. Each is both disabled and set to
     * GONE, so it cannot be triggered and takes no layout space.
     */
    @Override
    public final void reset() {
        Log.d("S","apply IRepeatableSummaryTable");
        questionView.setBackgroundDrawable(null);
        questionView.setFocusable(false);
        questionView.setClickable(false);
        Button but = (Button) findViewById(R.id.mBarcodeButton);
        but.setEnabled(false);
        but.setVisibility(GONE);
        but = (Button) findViewById(R.id.mOCRButton);
        but.setEnabled(false);
        but.setVisibility(GONE);


    }

    /**
     * Passes every argument unchanged to BarcodeWidget, so this widget lays out exactly like a
     * barcode widget until reset() runs.
     */
    public ReadOnlyWidget(Context context, FormEntryPrompt p, QuestionView questionView, OnQuestionViewChangeListener questionViewListener, int beginIndex, boolean hasImage) {
        super(context,p,questionView,questionViewListener,beginIndex,hasImage);
    }
}
