package com.renvorio.doforms.android.activities;

import android.widget.CompoundButton;

import com.renvorio.doforms.android.R;

/**
 * Toggles the first question between an exact-match answer and a range answer.
 */
class SearchActivity$3 implements CompoundButton.OnCheckedChangeListener {
    final SearchActivity this$0;

    public SearchActivity$3(SearchActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Visibility 0 is VISIBLE and 8 is GONE. Checked shows only the equals container and hides
        // all range containers.
        if (isChecked) {
            this.this$0.findViewById(R.id.search_answer_equals_container).setVisibility(0);
            this.this$0.findViewById(R.id.search_answer_from_container).setVisibility(8);
            this.this$0.findViewById(R.id.search_answer_from_container2).setVisibility(8);
            this.this$0.findViewById(R.id.search_answer_to_container).setVisibility(8);
            this.this$0.findViewById(R.id.search_answer_to_container2).setVisibility(8);
        } else {
            this.this$0.findViewById(R.id.search_answer_equals_container).setVisibility(8);
            // from_container2 always reappears. The remaining range containers return only when
            // the first "from" box is checked.
            this.this$0.findViewById(R.id.search_answer_from_container2).setVisibility(0);
            if (this.this$0.fromCheckBoxes[0].isChecked()) {
                this.this$0.findViewById(R.id.search_answer_from_container).setVisibility(0);
                this.this$0.findViewById(R.id.search_answer_to_container).setVisibility(0);
                this.this$0.findViewById(R.id.search_answer_to_container2).setVisibility(0);
            }
        }

        this.this$0.focusAnswerInput(0);
    }
}
