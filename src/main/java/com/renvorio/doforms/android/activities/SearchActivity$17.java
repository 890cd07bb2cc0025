package com.renvorio.doforms.android.activities;

import android.text.method.DigitsKeyListener;

/**
 * Digit filter whose reported input type is fixed.
 */
class SearchActivity$17 extends DigitsKeyListener {
    final SearchActivity this$0;

    public SearchActivity$17(SearchActivity activity, boolean sign, boolean decimal) {
        super(sign, decimal);
        this.this$0 = activity;
    }

    @Override
    public int getInputType() {
        // 4098 is InputType.TYPE_CLASS_NUMBER combined with TYPE_NUMBER_FLAG_SIGNED. The keyboard
        // shows a signed numeric layout whatever sign and decimal were passed in.
        return 4098;
    }
}
