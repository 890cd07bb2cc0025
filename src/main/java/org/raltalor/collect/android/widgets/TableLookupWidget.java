/*
 * Specialises BluetoothWidget for table lookups by overriding how its autocomplete dropdown rows
 * look. When the autocomplete view has a DbLookupAdapter, the question's wrap-text flag picks a
 * multi-line or single-line row layout, and the question's text size is passed on. With no adapter
 * set, nothing changes.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.adapters.DbLookupAdapter;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;

public final class TableLookupWidget extends BluetoothWidget {
    @Override
    public void setDropDownLayoutAndTextSize(final FormEntryPrompt p) {
        DbLookupAdapter adapter = (DbLookupAdapter) autoCompleteView.getAdapter();
        if (adapter != null) {
            if (p.mTreeElement.isWrapText()) {
                adapter.dropDownResId = R.layout.table_lookup_multiline_dropdown_item;
            } else {
                adapter.dropDownResId = R.layout.table_lookup_dropdown_item;
            }
            adapter.setDropDownTextSize(p.mTreeElement.getTextSize());
        }

    }

    /**
     * Passes every argument unchanged to BluetoothWidget.
     */
    public TableLookupWidget(Context context, FormEntryPrompt p, QuestionView questionView, OnQuestionViewChangeListener questionViewListener)
    {
        super(context,p,questionView,questionViewListener);
    }


}
