package com.renvorio.doforms.android.activities;

import android.widget.CompoundButton;

import com.renvorio.doforms.android.R;

/**
 * "From" checkbox for the first question.
 */
class SearchActivity$5 implements CompoundButton.OnCheckedChangeListener {
    final SearchActivity this$0;

    public SearchActivity$5(SearchActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Range fields are visible only when "from" is checked and "equals" is not. Every other
        // combination hides them.
        if (isChecked) {
            if (!this.this$0.equalsCheckBoxes[0].isChecked()) {
                this.this$0.findViewById(R.id.search_answer_from_container).setVisibility(0);
                this.this$0.findViewById(R.id.search_answer_to_container).setVisibility(0);
                this.this$0.findViewById(R.id.search_answer_to_container2).setVisibility(0);
            } else {
                this.this$0.findViewById(R.id.search_answer_from_container).setVisibility(8);
                this.this$0.findViewById(R.id.search_answer_to_container).setVisibility(8);
                this.this$0.findViewById(R.id.search_answer_to_container2).setVisibility(8);
            }
        } else {
            this.this$0.findViewById(R.id.search_answer_from_container).setVisibility(8);
            this.this$0.findViewById(R.id.search_answer_to_container).setVisibility(8);
            this.this$0.findViewById(R.id.search_answer_to_container2).setVisibility(8);
        }

        this.this$0.focusAnswerInput(0);
    }
}
