/*
 * Abstract sign-up page base that passes 0 to SignupBaseFragment's constructor.
 */
package com.renvorio.doforms.android.fragments;

public abstract class ProcessFragmentBase extends SignupBaseFragment {
  protected ProcessFragmentBase() {
    super(0);
  }
}
