package com.renvorio.doforms.android.activities;

import android.view.View;
import android.widget.Button;

import com.renvorio.doforms.android.R;

/**
 * The button's label acts as its state.
 */
class SearchActivity$7 implements View.OnClickListener {
    final SearchActivity this$0;

    public SearchActivity$7(SearchActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public void onClick(View view) {
        Button button = (Button)view;
        String SELECT_EDIT_TEXT = this.this$0.getResources().getString(R.string.retrieve_select);
        // A label equal to the retrieve_select string means range editing is not active, so it
        // starts. Any other label ends it.
        if (button.getText().equals(SELECT_EDIT_TEXT)) {
            this.this$0.startRangeEdit(button);
        } else {
            this.this$0.exitRangeEdit(button);
        }

    }
}
