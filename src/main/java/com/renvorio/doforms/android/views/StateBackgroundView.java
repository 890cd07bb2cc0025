/*
 * Abstract view whose constructor calls initStates, so subclasses build stateDrawable during
 * construction, before their own field initializers have run.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;

public abstract class StateBackgroundView extends View {
	public StateListDrawable stateDrawable;

	public abstract void initStates();

	public StateBackgroundView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initStates();
	}
}
