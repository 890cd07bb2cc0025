/*
 * Parcelable saved state for a spinner view, holding the current index on top of the base view
 * state.
 */
package com.renvorio.doforms.android.views;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class doFormsSpinner$SavedState extends View.BaseSavedState {
    /**
     * Android looks up this static CREATOR to rebuild the state from a Parcel when a view restores
     * its saved instance state.
     */
    public static final Parcelable.Creator<doFormsSpinner$SavedState> CREATOR;
    public final int mCurrentIdx;

    static {
        CREATOR = new Parcelable.Creator<doFormsSpinner$SavedState>() {
            @Override
            public doFormsSpinner$SavedState createFromParcel(Parcel in) {
                return new doFormsSpinner$SavedState(in);
            }

            @Override
            public doFormsSpinner$SavedState[] newArray(int size) {
                return new doFormsSpinner$SavedState[size];
            }
        };
    }

    private doFormsSpinner$SavedState(Parcelable superState, int p) {
        super(superState);
        this.mCurrentIdx = p;
    }

    /**
     * Reads the base state first and then the index, matching the write order in writeToParcel;
     * changing one order without the other misreads the parcel.
     */
    private doFormsSpinner$SavedState(Parcel in) {
        super(in);
        this.mCurrentIdx = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.mCurrentIdx);
    }
}
