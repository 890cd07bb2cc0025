/*
 * A drop-down text view that a LookupWidget links to through setLookupWidget. Showing and
 * dismissing the drop-down log and swallow any exception. Showing is also suppressed while
 * bAllowFilterComplete is false, and before it shows, the linked widget's listener resizes the
 * drop-down height. performFiltering loads the lookup data on demand when no adapter is set yet.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AutoCompleteTextView;

public class doFormsAutoCompleteTextView extends AutoCompleteTextView {

    /**
     * When false, showDropDown logs and returns without showing; filtering itself does not check
     * this flag.
     */
    public boolean bAllowFilterComplete = true;
    public LookupWidget lookupWidget = null;

    public doFormsAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void dismissDropDown() {
        try {
            super.dismissDropDown();
        } catch (Exception e) {
            Log.e("doFormsAutoCompleteTextView", "dismissDropDown Exception: " + e.getClass().getName());
        }
    }
    @Override
    public final void showDropDown() {
        try {
            if (bAllowFilterComplete) {
                if (null != lookupWidget) {
                    // Each link in the chain may be null, so each one is checked before the
                    // resize.
                    if (null != lookupWidget.questionViewListener) {
                        lookupWidget.questionViewListener.resizeDropDownHeight(lookupWidget.autoCompleteView);
                    }
                }
                super.showDropDown();
            } else {
                Log.e("doFormsAutoCompleteTextView", "showDropDown NOT SHOW due to bAllowFilterComplete = false");
            }
        } catch (Exception e) {
            Log.e("doFormsAutoCompleteTextView", "showDropDown Exception: " + e.getClass().getName());
        }

    }

    /**
     * Runs the filter on the current text, as typing would, so the matching choices drop down. A
     * tablet lookup loads its list when first used (its widget skips it while the page is built).
     */
    public void performFiltering() {
        // Loading happens only when there is no adapter and both the widget and its prompt are
        // present.
        if (getAdapter() == null && lookupWidget != null && lookupWidget.formPrompt != null) {
            lookupWidget.addLookupData(lookupWidget.formPrompt);
        }
        // Checked again because loading may still leave no adapter; the key code 0 passes no
        // triggering key, and the filter uses the whole current text.
        if (getAdapter() != null) {
            performFiltering(getText(), 0);
        }
    }

    public LookupWidget getLookupWidget() {
        return lookupWidget;
    }

    public void setLookupWidget(LookupWidget lookupWidget) {
        this.lookupWidget = lookupWidget;
    }
}
