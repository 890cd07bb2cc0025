package com.renvorio.doforms.android.activities;

import android.widget.CompoundButton;

import com.renvorio.doforms.android.R;

/**
 * Same toggle as the first question's, applied to the second question's containers at secondIndex.
 */
class SearchActivity$4 implements CompoundButton.OnCheckedChangeListener {
    final SearchActivity this$0;

    public SearchActivity$4(SearchActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Checked shows only equals_container4 and hides every second-question range container
            // (0 is VISIBLE, 8 is GONE).
            this.this$0.findViewById(R.id.search_answer_equals_container4).setVisibility(0);
            this.this$0.findViewById(R.id.search_answer_from_container21).setVisibility(8);
            this.this$0.findViewById(R.id.search_answer_from_container22).setVisibility(8);
            this.this$0.findViewById(R.id.search_answer_to_container21).setVisibility(8);
            this.this$0.findViewById(R.id.search_answer_to_container22).setVisibility(8);
        } else {
            this.this$0.findViewById(R.id.search_answer_equals_container4).setVisibility(8);
            // from_container22 always reappears. The other range containers return only when the
            // second question's "from" box is checked.
            this.this$0.findViewById(R.id.search_answer_from_container22).setVisibility(0);
            if (this.this$0.fromCheckBoxes[this.this$0.secondIndex].isChecked()) {
                this.this$0.findViewById(R.id.search_answer_from_container21).setVisibility(0);
                this.this$0.findViewById(R.id.search_answer_to_container21).setVisibility(0);
                this.this$0.findViewById(R.id.search_answer_to_container22).setVisibility(0);
            }
        }

        this.this$0.focusAnswerInput(this.this$0.secondIndex);
    }
}
