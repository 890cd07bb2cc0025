/*
 * Abstract SignupBaseFragment base that passes 0 to the superclass and makes each subclass
 * implement onNextClick(View).
 */
package com.renvorio.doforms.android.fragments;

import android.view.View;

public abstract class AbstractViewStepFragment extends SignupBaseFragment {
    @Override
    public abstract void onNextClick(View view);

    protected AbstractViewStepFragment() {
        super(0);
    }
}
