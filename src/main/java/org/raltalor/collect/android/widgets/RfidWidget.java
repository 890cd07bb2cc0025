package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.widget.Button;

import com.renvorio.doforms.android.R;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;

/**
 * Barcode question answered from the RFID reader (isUseRFID): its button starts or stops the
 * read through RfidClickListener, and FormEntryActivity hands each tag read to onValueChanged.
 */
public class RfidWidget extends BarcodeWidget {
    /** While false, the question view listener is not asked before a read starts. */
    public boolean listenerEnabled = true;

    public RfidWidget(Context context) {
        super(context);
    }

    public RfidWidget(Context context, FormEntryPrompt prompt, QuestionView questionView,
                      OnQuestionViewChangeListener changeListener) {
        super(context, prompt, questionView, changeListener);
        Button button = actionButton != null ? actionButton : captureButton;
        if (button != null) {
            actionButton = button;
            button.setText(context.getString(R.string.rfid_scan));
            button.setOnClickListener(new RfidClickListener(this));
            // The reader, not a barcode scanner, reads here: the scanner check of setPrompt
            // ("no media", button hidden) does not apply; a locked or disabled question stays so.
            if (button == captureButton && button.isEnabled()) {
                button.setVisibility(VISIBLE);
                barcodeValue.setText(prompt.getAnswerDisplayText());
            }
        }
    }

    /** A continuous read goes on after its first tag: the answered question keeps its button, which stops the read. */
    @Override
    public void setAnswer(FormEntryPrompt fep) {
        super.setAnswer(fep);
        if (getContext() instanceof FormEntryActivity && ((FormEntryActivity) getContext()).rfidWidget == this
                && ((FormEntryActivity) getContext()).isRfidRunning) {
            actionButton.setEnabled(true);
            actionButton.setVisibility(VISIBLE);
        }
    }
}
