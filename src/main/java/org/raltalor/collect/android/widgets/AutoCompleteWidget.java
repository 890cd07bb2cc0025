package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.widget.AutoCompleteTextView;

/**
 * Prompt that displays an auto complete text box.
 */

public abstract class AutoCompleteWidget extends AutoCompleteTextView implements FormWidget 
{
    
    /**
     * Hands the subclass's context to AutoCompleteTextView, which reads its styled attributes from it.
     */
    protected AutoCompleteWidget(Context context)
    {
        super(context);
    }
}
