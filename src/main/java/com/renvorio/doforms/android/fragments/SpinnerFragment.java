/*
 * Abstract submit fragment for spinner choices: subclasses select the item at a position, give
 * each position's text and handle Google API connection failures.
 */
package com.renvorio.doforms.android.fragments;

import android.widget.Spinner;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class SpinnerFragment extends SignupAbstractSubmitFragment
        implements GoogleApiClient.OnConnectionFailedListener
{
    public abstract void selectItem(final Spinner spinner, final int pos);

    public abstract String getItemText(int pos);
}
