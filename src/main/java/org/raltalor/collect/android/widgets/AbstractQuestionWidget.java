package org.raltalor.collect.android.widgets;

import android.widget.LinearLayout;

/**
 * Question widgets built on this are LinearLayouts usable wherever a FormWidget is expected.
 */
public abstract class AbstractQuestionWidget extends LinearLayout implements ValueListener, FormWidget, WidgetMarker {
    protected AbstractQuestionWidget() {
        super(null);
    }
}
