package com.renvorio.doforms.android.utilities;

import java.util.Comparator;

/** Orders user variables by their Index, as the server lists them. */
public final class UserVariablesComparator implements Comparator<CustomLayoutUtils.UserVariables> {

    public final CustomLayoutUtils owner;

    public UserVariablesComparator(CustomLayoutUtils owner) {
        this.owner = owner;
    }

    @Override
    public int compare(CustomLayoutUtils.UserVariables a, CustomLayoutUtils.UserVariables b) {
        return Integer.compare(a.Index, b.Index);
    }
}
