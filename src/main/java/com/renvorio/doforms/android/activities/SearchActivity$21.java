package com.renvorio.doforms.android.activities;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.renvorio.doforms.android.R;

/**
 * Couples the three date-range checkboxes.
 */
class SearchActivity$21 implements CompoundButton.OnCheckedChangeListener {
    final SearchActivity this$0;

    public SearchActivity$21(SearchActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        CheckBox equalsCheckBox = (CheckBox)this.this$0.findViewById(R.id.search_daterange_equals_check);
        CheckBox fromCheckBox = (CheckBox)this.this$0.findViewById(R.id.search_daterange_from_check);
        CheckBox toCheckBox = (CheckBox)this.this$0.findViewById(R.id.search_daterange_to_check);
        // Checking "equals" clears both range boxes. Unchecking it leaves them as they are.
        if (buttonView == equalsCheckBox && isChecked) {
            fromCheckBox.setChecked(false);
            toCheckBox.setChecked(false);
        } else if (buttonView == fromCheckBox) {
            toCheckBox.setChecked(isChecked);
        } else if (buttonView == toCheckBox) {
            fromCheckBox.setChecked(isChecked);
        }

        this.this$0.updateDateRangeFields();
    }
}
