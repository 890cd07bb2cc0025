/*
 * Base for sign-up pages that pass 0 to SignupBaseFragment and must supply their own Next action.
 */
package com.renvorio.doforms.android.fragments;

import android.view.View;

public abstract class NextStepFragmentBase extends SignupBaseFragment {
  public static final int DEFAULT_VALUE = 0;
  protected NextStepFragmentBase() {
    super(0);
  }

  @Override public abstract void onNextClick(View view);

}
