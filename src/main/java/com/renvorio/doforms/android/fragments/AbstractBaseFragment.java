/*
 * Empty abstract subclass of SignupAbstractSubmitFragment that adds no members or behaviour.
 */
package com.renvorio.doforms.android.fragments;

public abstract class AbstractBaseFragment extends SignupAbstractSubmitFragment {
}
