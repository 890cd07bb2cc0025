package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A widget that can be placed in the form view; inFormView is set while it is shown there.
 */
public abstract class FormViewWidget extends LinearLayout implements FormWidget {
	public boolean inFormView;

	public FormViewWidget(Context context) {
		super(context);
	}
}
