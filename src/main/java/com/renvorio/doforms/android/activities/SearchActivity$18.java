package com.renvorio.doforms.android.activities;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.views.FormInstanceSpinner;

import com.renvorio.doforms.android.listeners.ItemChangeListener;

/**
 * Keeps a dropdown from staying on the "-" entry.
 */
class SearchActivity$18 implements ItemChangeListener {
    final SearchActivity this$0;
    final int val$pos;

    public SearchActivity$18(SearchActivity activity, int pos) {
        this.this$0 = activity;
        this.val$pos = pos;
    }

    @Override
    public void OnChange(Object item) {
        FormInstanceSpinner dropdown = (FormInstanceSpinner)this.this$0.findViewById(R.id.search_answer_dropdown);
        // A pos equal to secondIndex uses the second dropdown. Every other pos uses the first.
        if (this.val$pos == this.this$0.secondIndex) {
            dropdown = (FormInstanceSpinner)this.this$0.findViewById(R.id.search_answer_dropdown2);
        }

        // A selection whose value is "-" is moved back to index 0.
        if (dropdown.getSelectedItem().value.equals("-")) {
            dropdown.setSelectedIndex(0);
        }

    }
}
