package org.raltalor.collect.android.widgets;

import android.widget.AutoCompleteTextView;

/**
 * Prompt that displays an auto complete text box.
 */

public abstract class AutoCompleteWidget extends AutoCompleteTextView implements FormWidget 
{
    
    /**
     * Hands a null context to AutoCompleteTextView; subclasses get no Context here.
     */
    protected AutoCompleteWidget()
    {
        super(null);
    }
}
