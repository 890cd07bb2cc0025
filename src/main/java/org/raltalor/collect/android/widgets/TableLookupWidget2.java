/*
 * Shows a lookup question as a table cell. applySummaryTableStyle reduces it for a summary table:
 * nothing takes clicks or focus, the scan and NFC buttons are hidden, and the field's side
 * drawables are removed. setDropDownLayoutAndTextSize replaces the inherited dropdown setup with
 * table row layouts sized by the element.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.adapters.DbLookupAdapter;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;

public final class TableLookupWidget2 extends LookupWidget implements IRepeatableSummaryTable {

    @Override
    public final void applySummaryTableStyle() {
        Log.d("TableLookupWidget", "apply IRepeatableSummaryTable");
        setFocusable(false);
        setClickable(false);
        doFormsAutoCompleteTextView autoCompleteView = this.autoCompleteView;
        autoCompleteView.setClickable(false);
        autoCompleteView.setFocusable(false);
        // In a summary table only the value shows: the scan and NFC buttons are hidden when the
        // layout has them.
        for (View button : new View[] {barcodeButton, nfcButton}) {
            if (button != null) {
                button.setVisibility(View.GONE);
            }
        }
        // Removing all four compound drawables leaves only the value text in the field.
        autoCompleteView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    public TableLookupWidget2(Context context, FormEntryPrompt prompt, QuestionView questionView, OnQuestionViewChangeListener changeListener, int repeatableIndex) {
        super(context, prompt, questionView, changeListener, repeatableIndex);
    }

    /**
     * With no adapter set, the method does nothing. Wrapped-text elements get the multi-line row
     * layout, and every row uses the element's text size.
     */
    @Override
    public void setDropDownLayoutAndTextSize(FormEntryPrompt p) {
        // table specific dropdown row layouts
        DbLookupAdapter adapter = ((DbLookupAdapter) autoCompleteView.getAdapter());
        if (adapter != null) {
            if (p.mTreeElement.isWrapText()) {
                adapter.dropDownResId = R.layout.table_lookup_multiline_dropdown_item;
            } else {
                adapter.dropDownResId = R.layout.table_lookup_dropdown_item;
            }
            adapter.setDropDownTextSize(p.mTreeElement.getTextSize());
        }
    }
}
