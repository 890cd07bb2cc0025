package com.renvorio.doforms.android.activities;

import android.widget.CompoundButton;

import com.renvorio.doforms.android.R;

/**
 * "From" checkbox for the second question.
 */
class SearchActivity$6 implements CompoundButton.OnCheckedChangeListener {
    final SearchActivity this$0;

    public SearchActivity$6(SearchActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Same rule as for the first question. Range fields are visible only when "from" is
        // checked and "equals" is unchecked.
        if (isChecked && !this.this$0.equalsCheckBoxes[this.this$0.secondIndex].isChecked()) {
            this.this$0.findViewById(R.id.search_answer_from_container21).setVisibility(0);
            this.this$0.findViewById(R.id.search_answer_to_container21).setVisibility(0);
            this.this$0.findViewById(R.id.search_answer_to_container22).setVisibility(0);
        } else {
            this.this$0.findViewById(R.id.search_answer_from_container21).setVisibility(8);
            this.this$0.findViewById(R.id.search_answer_to_container21).setVisibility(8);
            this.this$0.findViewById(R.id.search_answer_to_container22).setVisibility(8);
        }

        this.this$0.focusAnswerInput(this.this$0.secondIndex);
    }
}
